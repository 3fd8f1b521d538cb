package dev.frameback.record;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;

import net.minecraft.client.Minecraft;

public final class Recorder {
    private Recorder() {}

    /**
     * volatile so other threads see the latest session. Methods copy it into a local once, so a
     * concurrent end() cannot null it between the check and the use.
     */
    private static volatile RecordingSession current;
    // MANUAL only: whether the buffer is filling.
    private static volatile boolean manualOn;
    // Other modes: the pause toggle. Never persisted.
    private static volatile boolean paused;

    static boolean shouldRecord(boolean singleplayer) {
        // Nothing is recorded without a working encoder.
        if (!FramebackClient.encoderReady()) return false;
        FramebackConfig cfg = FramebackConfig.get();
        return switch (cfg.bufferMode) {
            // MANUAL still opens a session; whether it fills is decided by capturing().
            case WHILE_PLAYING, MANUAL -> true;
            case SERVERS_ONLY -> !singleplayer;
        };
    }

    /** The effective capture state for the current mode. */
    private static boolean capturing() {
        boolean manual = FramebackConfig.get().bufferMode ==
            FramebackConfig.BufferMode.MANUAL;
        // A pause always wins; MANUAL additionally needs manualOn. Unpaused non-manual modes
        // always capture.
        return !paused && (!manual || manualOn);
    }

    /**
     * Re-applies the capture state to the live session, so a changed setting
     * takes effect at once instead of waiting for a reconnect.
     */
    public static void sync() {
        RecordingSession s = current;
        if (s != null) s.setCapturing(capturing());
    }

    /** Whether a live session exists but is not capturing. */
    public static boolean switchedOff() {
        RecordingSession s = current;
        return s != null && !s.capturing();
    }

    /**
     * The hotkey action: flips the buffer state under the current mode
     * and returns the NEW state. MANUAL toggles capture on and off; the
     * other modes toggle the pause.
     */
    public static boolean toggleBuffering() {
        boolean on;
        if (FramebackConfig.get().bufferMode ==
            FramebackConfig.BufferMode.MANUAL) {
            // Turning on clears a pause left from another mode, so capture follows what is returned.
            on = (manualOn = !manualOn);
            if (on) paused = false;
        }
        else {
            paused = !paused;
            on = !paused;
        }
        RecordingSession s = current;
        if (s != null) s.setCapturing(capturing());
        return on;
    }

    /**
     * Clears the pause and turns manual capture on. Without a live session
     * the mode is reset to WHILE_PLAYING, saved, and {@code false} returned.
     */
    public static boolean resume() {
        FramebackConfig cfg = FramebackConfig.get();
        paused = false;
        manualOn = true;
        // With no live session the mode is forced to WHILE_PLAYING and saved, so recording starts
        // with the next session.
        if (current == null) {
            cfg.bufferMode = FramebackConfig.BufferMode.WHILE_PLAYING;
            cfg.save();
            return false;
        }
        else {
            sync();
            return true;
        }
    }

    // Whether capture is paused.
    public static boolean paused() {
        return paused;
    }

    public static RecordingSession current() {
        // A session that is not capturing still exists but is hidden here.
        RecordingSession s = current;
        // LongRecording.running() depends on this returning null for a session that is not
        // capturing.
        return s != null && s.capturing() ? s : null;
    }

    /** Bytes buffered for the current connection (0 when idle). */
    public static long bufferBytes() {
        RecordingSession s = current;
        return s == null ? 0 : s.bufferBytes();
    }

    /**
     * Replaces current without ending a previous session.
     */
    static RecordingSession begin(String serverName) {
        RecordingSession session = new RecordingSession(serverName);
        // The capture state is set before the session is published, so it is never seen with a
        // stale state.
        session.setCapturing(capturing());
        current = session;
        return session;
    }

    static void end(RecordingSession session) {
        // A long recording still running on this session is cut and saved.
        ClipData recording = LongRecording.sessionEnded(session);

        // Saving is queued on the client thread, since end may be called from another thread.
        if (recording != null) Minecraft.getInstance().execute(() -> FramebackClient.saveRecording(recording));

        // Only clears the field if it still holds this session, so ending an older session never
        // drops a newer one.
        if (current == session) current = null;
    }
}
