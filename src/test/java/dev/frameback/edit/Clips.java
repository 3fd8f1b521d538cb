package dev.frameback.edit;

import dev.frameback.FramebackConfig;
import dev.frameback.clip.ClipMeta;
import dev.frameback.clip.ClipWriter;
import dev.frameback.record.ClipData;
import dev.frameback.record.Keyframe;
import dev.frameback.record.SelfTrack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Points the clips folder into a temp dir for one test and saves clips there as the recorder does. */
final class Clips implements AutoCloseable {
    private final String before;

    Clips(Path dir) {
        before = FramebackConfig.get().clipsFolder;
        FramebackConfig.get().clipsFolder = dir.resolve("clips").toString();
    }

    /** An empty clip named {@code name}.fbclip, running from {@code start} to {@code duration} ms. */
    Path write(String name, long start, long duration) throws Exception {
        return write(name, start, duration, new SelfTrack());
    }

    /** The same, with the player's own track. */
    Path write(String name, long start, long duration, SelfTrack self) throws Exception {
        ClipMeta meta = new ClipMeta();
        meta.startOffsetMs = start;
        meta.durationMs = duration;
        ClipData data = new ClipData("test", List.of(), new Keyframe(0, List.of()), List.of(),
                self, start, duration);
        Path saved = ClipWriter.writeAsync(data, meta).get();
        // Saves are named by the second; each test clip gets its own name.
        return Files.move(saved, saved.resolveSibling(name + ".fbclip"));
    }

    @Override
    public void close() {
        FramebackConfig.get().clipsFolder = before;
    }
}
