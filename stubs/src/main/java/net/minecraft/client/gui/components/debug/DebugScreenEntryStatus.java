// Stand-in for the host (Minecraft): when a debug entry is shown.
package net.minecraft.client.gui.components.debug;

public enum DebugScreenEntryStatus {
    ALWAYS_ON,
    NEVER
}
