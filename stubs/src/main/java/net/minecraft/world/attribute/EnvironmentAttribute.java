// Stand-in for the host (Minecraft): an environment property, such as the sky colour, with its default.
package net.minecraft.world.attribute;

public class EnvironmentAttribute<V> {
    private final V defaultValue;

    public EnvironmentAttribute(V defaultValue) {
        this.defaultValue = defaultValue;
    }

    public V defaultValue() {
        return defaultValue;
    }
}
