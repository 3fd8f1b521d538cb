package dev.frameback.record;

import java.util.ArrayList;
import java.util.List;

/**
 * One rotation slot: a span that opens with a {@link Keyframe} and holds the frames received until the next opener.
 */
final class Segment {
    /**
     * Milliseconds on the session's now() clock.
     */
    final long startMs;
    /**
     * Guarded by the session's lock.
     */
    final List<Frame> frames = new ArrayList<>();
    /**
     * Built on the client thread after the segment opens, null until then; the join-time opener has
     * one from the start. Volatile because it is set on the client thread and read by the session.
     */
    volatile Keyframe keyframe;

    Segment(long startMs, Keyframe keyframe) {
        this.startMs = startMs;
        this.keyframe = keyframe;
    }
}
