package dev.frameback.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frameback.FramebackConfig;
import dev.frameback.FramebackConfig.SizeTarget;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The export queue kept in the config, and where exports land. */
class ExportsTest {
    @TempDir
    Path dir;

    @BeforeEach
    void pointClipsHere() {
        FramebackConfig.get().clipsFolder = dir.toString();
        Exports.clearQueue();
    }

    @AfterEach
    void restore() {
        Exports.clearQueue();
        FramebackConfig.get().exportSizes.clear();
        FramebackConfig.get().clipsFolder = "";
        FramebackConfig.get().save();
    }

    /** A request queues the clip once, in order, and remembers the size it was asked at. */
    @Test
    void requestQueuesOnceWithItsSize() {
        Path a = dir.resolve("a.fbclip"), b = dir.resolve("b.fbclip");
        Exports.request(a, null, SizeTarget.DISCORD_10MB);
        Exports.request(b, null);
        Exports.request(a, null, SizeTarget.DISCORD_10MB);
        assertEquals(List.of(a.toString(), b.toString()), FramebackConfig.get().exportQueue);
        assertEquals(SizeTarget.DISCORD_10MB, FramebackConfig.get().exportSizes.get(a.toString()));
        assertEquals(dir.resolve("exports").resolve("a-discord.mp4"), Exports.output(a, SizeTarget.DISCORD_10MB));
    }

    /**
     * renderAll takes the first clip that exists (dropping moved ones); the next is taken ten
     * ticks after the last one ended, and the batch ends when the queue is empty. The clips here
     * can't be read, so each ends as it starts.
     */
    @Test
    void renderAllTakesTheNextTenTicksAfterTheLastEnds() throws Exception {
        Path gone = dir.resolve("gone.fbclip"), a = dir.resolve("a.fbclip"), b = dir.resolve("b.fbclip");
        Files.writeString(a, "not a clip");
        Files.writeString(b, "not a clip");
        Exports.requestAll(List.of(gone, a, b));
        Exports.renderAll(null);
        assertEquals(List.of(b.toString()), FramebackConfig.get().exportQueue);
        assertTrue(Exports.rendering());
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < 9; i++) Exports.tick(mc);
        assertTrue(Exports.isQueued(b));
        Exports.tick(mc);
        assertFalse(Exports.isQueued(b));
        for (int i = 0; i < 10; i++) Exports.tick(mc);
        assertFalse(Exports.rendering());
    }

    /** Cancelling during a batch stops it and gives the interrupted clip back, at the end. */
    @Test
    void stopBatchGivesTheClipBack() throws Exception {
        Path a = dir.resolve("a.fbclip"), b = dir.resolve("b.fbclip");
        Files.writeString(a, "not a clip");
        Exports.requestAll(List.of(a, b));
        Exports.renderAll(null);
        Exports.stopBatch(a);
        assertFalse(Exports.rendering());
        assertEquals(List.of(b.toString(), a.toString()), FramebackConfig.get().exportQueue);
    }

    /** cancel drops one clip; clearQueue empties the rest. */
    @Test
    void cancelAndClear() {
        Path a = dir.resolve("a.fbclip"), b = dir.resolve("b.fbclip");
        Exports.requestAll(List.of(a, b));
        Exports.cancel(a);
        assertEquals(1, Exports.queued());
        assertFalse(Exports.isQueued(a));
        Exports.clearQueue();
        assertEquals(0, Exports.queued());
    }

    /** MP4s in the clips root move into exports; files in flight and names taken there stay. */
    @Test
    void moveOldExports() throws Exception {
        Path exports = Files.createDirectories(dir.resolve("exports"));
        Files.writeString(dir.resolve("old.mp4"), "old");
        Files.writeString(dir.resolve("x.mp4.tmp.mp4"), "in flight");
        Files.writeString(dir.resolve("taken.mp4"), "root");
        Files.writeString(exports.resolve("taken.mp4"), "exports");
        Exports.moveOldExports();
        assertEquals("old", Files.readString(exports.resolve("old.mp4")));
        assertFalse(Files.exists(dir.resolve("old.mp4")));
        assertTrue(Files.exists(dir.resolve("x.mp4.tmp.mp4")));
        assertEquals("exports", Files.readString(exports.resolve("taken.mp4")));
        assertTrue(Files.exists(dir.resolve("taken.mp4")));
    }
}
