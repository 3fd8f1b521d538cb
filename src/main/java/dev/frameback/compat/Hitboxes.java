package dev.frameback.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;

/**
 * The game's own debug entity-hitbox overlay, through the debug-screen entry registry.
 */
public final class Hitboxes {
    private Hitboxes() {
    }

    /**
     * Whether the hitbox overlay is currently drawn.
     */
    public static boolean shown() {
        Minecraft mc = Minecraft.getInstance();
        // Reads the entry's current status, so a change made through the debug screen shows here
        // too.
        return mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES);
    }

    /** Show or hide the hitbox overlay. */
    public static void show(boolean on) {
        Minecraft mc = Minecraft.getInstance();
        // Sets a fixed status and doesn't keep the previous one. To restore the overlay later,
        // read shown() before calling this.
        mc.debugEntries.setStatus(
                DebugScreenEntries.ENTITY_HITBOXES,
                on ? DebugScreenEntryStatus.ALWAYS_ON : DebugScreenEntryStatus.NEVER
        );
    }
}
