// Stand-in for the host (Minecraft): the set of registries a connection or world uses.
package net.minecraft.core;

public class RegistryAccess {
    public static final RegistryAccess EMPTY = new RegistryAccess();
}
