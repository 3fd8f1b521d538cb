/*
 * Pairs a time in milliseconds with frames; joinStart builds one holding an empty immutable list.
 */
package dev.frameback.record;

import java.util.List;

public record Keyframe(long timeMs, List<byte[]> frames) {
    static Keyframe joinStart(long timeMs) {
        return new Keyframe(timeMs, List.of());
    }
}
