// Stand-in for the host (Minecraft): a reference to a registry value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    /** A holder around a value that is not looked up in any registry. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }
}
