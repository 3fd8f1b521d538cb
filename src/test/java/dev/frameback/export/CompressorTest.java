package dev.frameback.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frameback.FramebackConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompressorTest {
    @TempDir
    Path dir;

    /**
     * A lossless second of noise well over 10 MB is shrunk under the 10 MB target, keeps its
     * length, and (asked to) drops the original and leaves no attempt file behind.
     */
    @Test
    void shrinksUnderTheSizeTarget() throws Exception {
        Path big = dir.resolve("big.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-s", "640x360", "-r", "20", "-i", "/dev/urandom",
                "-frames:v", "20", "-c:v", "libx264", "-preset", "ultrafast", "-qp", "0", big.toString())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        assertTrue(Files.size(big) > 10_000_000, "source is " + Files.size(big) + " bytes");

        Path out = dir.resolve("big-discord.mp4");
        Compressor.shrink(big, out, FramebackConfig.SizeTarget.DISCORD_10MB, true);
        // The source is deleted once the background shrink is over.
        for (int i = 0; i < 1200 && Files.exists(big); i++) Thread.sleep(100);
        assertFalse(Files.exists(big), "the shrink didn't finish in 2 minutes");

        assertTrue(Files.exists(out));
        long size = Files.size(out);
        assertTrue(size <= 10_000_000 && size > 0, "shrunk to " + size + " bytes");
        assertFalse(Files.exists(out.resolveSibling(out.getFileName() + ".tmp.mp4")));
        assertEquals(1.0, Double.parseDouble(FfmpegEncoderTest.probe(out, null, "format=duration").split("=")[1]), 0.05);
    }
}
