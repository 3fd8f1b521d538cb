// Stand-in for the host (Minecraft): the environment colour attributes, as packed RGB.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Integer> SKY_COLOR = new EnvironmentAttribute<>(0x78A7FF);
    public static final EnvironmentAttribute<Integer> CLOUD_COLOR = new EnvironmentAttribute<>(0xFFFFFF);
    public static final EnvironmentAttribute<Integer> FOG_COLOR = new EnvironmentAttribute<>(0xC0D8FF);

    private EnvironmentAttributes() {}
}
