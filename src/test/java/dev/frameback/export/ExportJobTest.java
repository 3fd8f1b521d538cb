package dev.frameback.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frameback.FramebackConfig;
import dev.frameback.clip.ClipMeta;
import dev.frameback.clip.ClipWriter;
import dev.frameback.record.ClipData;
import dev.frameback.record.Keyframe;
import dev.frameback.record.PacketIds;
import dev.frameback.record.SelfTrack;
import dev.frameback.replay.ClipReader;
import dev.frameback.replay.ReplaySession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export now on a clip: the job replays it through the session's own connection, the game's frame
 * loop (the client's tasks, then a render, whose hooks drive the replay and the job) hands each frame
 * to ffmpeg, and the MP4 lands in the exports folder.
 */
class ExportJobTest {
    @TempDir
    Path dir;

    private final FramebackConfig cfg = FramebackConfig.get();
    private final String folder = cfg.clipsFolder;
    private final FramebackConfig.Resolution resolution = cfg.exportResolution;
    private final int fps = cfg.exportFps;

    @AfterEach
    void restore() {
        cfg.clipsFolder = folder;
        cfg.exportResolution = resolution;
        cfg.exportFps = fps;
    }

    @Test
    void exportNowWritesAnMp4OfTheClipsLength() throws Exception {
        cfg.clipsFolder = dir.toString();
        cfg.exportResolution = FramebackConfig.Resolution.P720;
        cfg.exportFps = 30;
        // The keyframe carries the play login, so the replay enters its world at once.
        ClipData data = new ClipData("test", List.of(), new Keyframe(0, List.of(new byte[] {(byte) PacketIds.GAME_LOGIN})),
                List.of(), new SelfTrack(), 0, 1000);
        ClipMeta meta = new ClipMeta();
        meta.durationMs = 1000;
        Path clip = ClipWriter.writeAsync(data, meta).get();

        ExportJob.start(ClipReader.read(clip), new TitleScreen());
        Minecraft mc = Minecraft.getInstance();
        for (long end = System.currentTimeMillis() + 30_000; (ExportJob.current() != null || ReplaySession.active())
                && System.currentTimeMillis() < end; ) {
            mc.runTasks();
            mc.gameRenderer.render(mc.getDeltaTracker(), true);
            Thread.sleep(2);
        }
        Path mp4 = Exports.output(clip, cfg.exportSize);
        assertTrue(Files.exists(mp4), "no export: " + Exports.dir());
        assertEquals(1.0, Compressor.duration(FfmpegEncoder.find(), mp4), 0.1);
    }
}
