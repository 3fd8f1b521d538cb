// Stand-in for the host (Minecraft): the screen shown while a world is being loaded.
package net.minecraft.client.gui.screens;

import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    private final LevelLoadTracker tracker;
    private final Reason reason;

    public LevelLoadingScreen(LevelLoadTracker tracker, Reason reason) {
        super(Component.literal(""));
        this.tracker = tracker;
        this.reason = reason;
    }

    /** Why the world is being loaded. */
    public enum Reason {
        OTHER
    }
}
