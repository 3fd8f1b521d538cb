// Stand-in for the host (Minecraft): follows how far the world being joined has loaded.
package net.minecraft.client.multiplayer;

public class LevelLoadTracker {
}
