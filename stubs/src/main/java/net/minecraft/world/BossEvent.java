// Stand-in for the host (Minecraft): a boss bar.
package net.minecraft.world;

public class BossEvent {
}
