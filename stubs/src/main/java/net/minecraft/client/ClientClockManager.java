// Stand-in for the host (Minecraft): the client's world clock.
package net.minecraft.client;

public class ClientClockManager {
    /** Ticks of world time so far; no world runs in the stand-in. */
    public long getTotalTicks() {
        return 0L;
    }
}
