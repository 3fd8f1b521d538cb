package dev.frameback.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frameback.FramebackConfig;
import dev.frameback.edit.Montage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The join, run as MontageExport runs it once every part is rendered. The parts here are made with
 * ffmpeg, named as next() names them (ExportJobTest renders through the job itself).
 */
class MontageExportTest {
    @TempDir
    Path dir;
    private String folder;

    @BeforeEach
    void pointClipsHere() {
        folder = FramebackConfig.get().clipsFolder;
        FramebackConfig.get().clipsFolder = dir.resolve("clips").toString();
    }

    @AfterEach
    void restore() {
        FramebackConfig.get().clipsFolder = folder;
    }

    @Test
    void joinsPartsWithoutEffects() throws Exception {
        Montage m = montage("Plain", "64x36");
        Path out = join(m);
        assertEquals(m.length() / 1000.0, Compressor.duration(FfmpegEncoder.find(), out), 0.1);
        // The rendered parts and the concat list are gone.
        try (var left = Files.list(Exports.dir())) {
            assertEquals(List.of(out), left.toList());
        }
    }

    /** Parts come at the export size, which the gap's black clip and the text's image are made at too. */
    @Test
    void joinsPartsWithEffectsAndAGap() throws Exception {
        FramebackConfig cfg = FramebackConfig.get();
        FramebackConfig.Resolution resolution = cfg.exportResolution;
        int fps = cfg.exportFps;
        cfg.exportResolution = FramebackConfig.Resolution.P720;
        cfg.exportFps = 30;
        try {
            Montage m = montage("Styled", "1280x720");
            m.parts.get(1).gapBefore = 500;
            m.effects.add(new Montage.Fx("flash", 300, Montage.defaultLength("flash")));
            m.effects.add(new Montage.Fx("vignette", 800, 500));
            m.texts.add(new Montage.Text("GG WP", 200, 600));
            m.look = "vivid";
            m.parts.get(0).fadeIn = 200;
            Path out = join(m);
            assertEquals(m.length() / 1000.0, Compressor.duration(FfmpegEncoder.find(), out), 0.1);
            assertTrue(Compressor.hasAudio(FfmpegEncoder.find(), out));
        } finally {
            cfg.exportResolution = resolution;
            cfg.exportFps = fps;
        }
    }

    /** Parts without sound take the song as the montage's only sound. */
    @Test
    void carriesTheSongUnderSilentParts() throws Exception {
        Montage m = montage("Song", "64x36", false);
        Path song = dir.resolve("song.mp3");
        Process f = new ProcessBuilder(FfmpegEncoder.find().toString(), "-hide_banner", "-loglevel", "error",
                "-f", "lavfi", "-i", "sine=d=3", song.toString()).inheritIO().start();
        assertEquals(0, f.waitFor());
        m.music = song.toString();
        Path out = join(m);
        assertTrue(Compressor.hasAudio(FfmpegEncoder.find(), out));
        assertEquals(m.length() / 1000.0, Compressor.duration(FfmpegEncoder.find(), out), 0.1);
    }

    /** Two 1 s parts of the montage, rendered as MP4s with sound. */
    private Montage montage(String name, String size) throws Exception {
        return montage(name, size, true);
    }

    /** Two 1 s parts of the montage, rendered as MP4s with or without sound. */
    private Montage montage(String name, String size, boolean sound) throws Exception {
        Montage m = new Montage();
        m.name = name;
        Files.createDirectories(Exports.dir());
        for (int i = 0; i < 2; i++) {
            Montage.Part p = new Montage.Part();
            p.clip = "c" + i + ".fbclip";
            p.min = 0;
            p.max = 1000;
            p.rows.add(new double[] {0, 1000, 1});
            m.parts.add(p);
            Path part = Exports.dir().resolve(".montage-part-" + i + ".mp4");
            Process f = new ProcessBuilder(FfmpegEncoder.find().toString(), "-hide_banner", "-loglevel", "error",
                    "-f", "lavfi", "-i", "testsrc=s=" + size + ":r=30:d=1", "-f", "lavfi", "-i", "sine=d=1",
                    "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac",
                    // -an leaves the sound out; -sn (no subtitles, there are none) leaves it in.
                    sound ? "-sn" : "-an", part.toString()).inheritIO().start();
            assertEquals(0, f.waitFor());
        }
        return m;
    }

    /** Hands the parts to the join and runs the client's tasks until the export has finished. */
    private static Path join(Montage m) throws Exception {
        set("montage", m);
        set("size", FramebackConfig.SizeTarget.QUALITY);
        @SuppressWarnings("unchecked")
        List<Path> done = (List<Path>) field("done").get(null);
        for (int i = 0; i < m.parts.size(); i++) done.add(Exports.dir().resolve(".montage-part-" + i + ".mp4"));
        Method join = MontageExport.class.getDeclaredMethod("join");
        join.setAccessible(true);
        join.invoke(null);
        long until = System.currentTimeMillis() + 60_000;
        while (MontageExport.running() && System.currentTimeMillis() < until) {
            Minecraft.getInstance().runTasks();
            Thread.sleep(20);
        }
        assertFalse(MontageExport.running());
        assertEquals(null, FramebackConfig.get().lastExportError);
        Path out = Exports.dir().resolve(m.name + ".mp4");
        assertTrue(Files.size(out) > 0);
        return out;
    }

    private static Field field(String name) throws Exception {
        Field f = MontageExport.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }
}
