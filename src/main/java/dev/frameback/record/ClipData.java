/*
 * Holds one clip: server name, config frames, keyframe, frames, self track, offset and duration in
 * milliseconds.
 */
package dev.frameback.record;

import java.util.List;

public record ClipData(String serverName, List<byte[]> config, Keyframe keyframe,
                       List<Frame> frames, SelfTrack self,
                       long startOffsetMs, long durationMs) {
}
