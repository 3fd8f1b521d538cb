// Stand-in for the host (Minecraft): when the frame rate is lowered for an inactive window.
package net.minecraft.client;

public enum InactivityFpsLimit {
    MINIMIZED,
    AFK
}
