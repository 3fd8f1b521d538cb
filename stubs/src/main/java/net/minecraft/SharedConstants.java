// Stand-in for the host (Minecraft): game-wide constants such as the running version.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    private static final GameVersion CURRENT = new GameVersion("stand-in");

    public static GameVersion getCurrentVersion() {
        return CURRENT;
    }

    /** The running game version. */
    public record GameVersion(String name) {
    }
}
