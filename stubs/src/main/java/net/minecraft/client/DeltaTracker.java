// Stand-in for the host (Minecraft): frame timing; how far the game is between two ticks.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The timer the client advances each frame, at 20 ticks per second. */
    class Timer implements DeltaTracker {
        private static final float MS_PER_TICK = 50.0f;
        private long lastMillis = -1;
        private float partialTick;

        /** Advances by the time since the last call; returns the whole ticks that passed. */
        public int advanceGameTime(long millis) {
            if (lastMillis < 0) lastMillis = millis;
            partialTick += (millis - lastMillis) / MS_PER_TICK;
            lastMillis = millis;
            int ticks = (int) partialTick;
            partialTick -= ticks;
            return ticks;
        }

        public void advanceRealTime(long millis) {
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
