package dev.frameback.replay;

import dev.frameback.clip.ClipMeta;

import java.nio.file.Path;
import java.util.List;

/**
 * A playable clip: the {@link #meta} sidecar plus the recorded tracks.
 */
public record Clip(
		Path file,
		ClipMeta meta,
		List<byte[]> config,
		List<byte[]> keyframe,
		long[] frameTimes,
		List<byte[]> frames,
		SelfPlayback self) {
}
