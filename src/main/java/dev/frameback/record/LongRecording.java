/*
 * Keeps one long recording in static state on top of the live RecordingSession. start() stores the
 * session's clock value and a nanoTime stamp, then asks the session to hold data from that point.
 * stop() cuts a clip of the elapsed whole seconds and releases the hold through clear(). running()
 * also requires the stored session to still be what Recorder.current() returns, and that is null
 * while capture is off.
 */
package dev.frameback.record;

import dev.frameback.FramebackConfig;

import net.minecraft.client.Minecraft;

public final class LongRecording {
    private static final long KEEP_FREE_BYTES = 384L * 1024 * 1024;
    private static RecordingSession session;
    private static long startedAt = -1;
    private static long startedNanos;

    private LongRecording() {}

    public static boolean running() {
        return startedAt >= 0 && session != null && session == Recorder.current();
    }

    public static long seconds() {
        return running() ? (System.nanoTime() - startedNanos) / 1_000_000_000L : 0L;
    }

    private static long freeMemory() {
        var rt = Runtime.getRuntime();
        // Heap still available to grow into: the maximum heap minus what is currently in use.
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    public static boolean start() {
        RecordingSession s = Recorder.current();
        if (s == null || !s.capturing() || !s.isPlaying()) return false;
        session = s;
        startedAt = s.now();
        startedNanos = System.nanoTime();
        s.holdFrom(startedAt);
        return true;
    }

    public static ClipData stop() {
        RecordingSession s = session;
        if (startedAt < 0 || s == null) {
            clear();
            return null;
        }
        // Rounds up to whole seconds: an elapsed 1500 gives (1500 + 999) / 1000 = 2, and an
        // elapsed 0 still gives 1.
        int seconds = (int) Math.max(1L, (s.now() - startedAt + 999L) / 1_000L);
        ClipData clip = s.cut(seconds);
        clear();
        return clip;
    }

    /** A disconnect while something is being held must not strand the hold. */
    static ClipData sessionEnded(RecordingSession s) {
        return startedAt >= 0 && session == s ? stop() : null;
    }

    public static void clear() {
        if (session != null) session.holdFrom(-1);
        session = null;
        startedAt = -1;
    }

    public static boolean mustStop() {
        if (!running()) return false;
        if (seconds() >= FramebackConfig.get().recordingMaxMinutes * 60L) return true;
        if (Minecraft.getInstance().level != null && freeMemory() < KEEP_FREE_BYTES) {
            long now = System.nanoTime();
            // Low memory triggers System.gc() at most once per 30 seconds; inside that window the
            // answer is false even while memory stays low.
            if (now - lastGc < 30_000_000_000L) return false;
            lastGc = now;
            System.gc();
            return freeMemory() < KEEP_FREE_BYTES;
        }
        return false;
    }

    private static long lastGc = -30_000_000_000L;
}
