// Stand-in for the host (Minecraft): the world border.
package net.minecraft.world.level.border;

public class WorldBorder {
}
