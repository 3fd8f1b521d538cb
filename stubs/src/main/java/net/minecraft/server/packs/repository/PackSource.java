// Stand-in for the host (Minecraft): where a resource pack came from.
package net.minecraft.server.packs.repository;

public enum PackSource {
    DEFAULT,
    BUILT_IN,
    WORLD,
    SERVER
}
