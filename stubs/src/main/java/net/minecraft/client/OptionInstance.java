// Stand-in for the host (Minecraft): one option value that can be read and set.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
