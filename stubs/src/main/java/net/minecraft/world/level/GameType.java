// Stand-in for the host (Minecraft): a game mode.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    SPECTATOR;

    public int getId() {
        return ordinal();
    }
}
