package dev.frameback.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frameback.FramebackConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The encoder through the real ffmpeg on the PATH, checked with ffprobe. */
class FfmpegEncoderTest {
    @TempDir
    Path dir;

    /** 30 raw RGBA frames at 30 fps become a 64x36 H.264 MP4 of 30 frames and one second. */
    @Test
    void encodesFramesIntoMp4() throws Exception {
        Path mp4 = encode(dir.resolve("video.mp4"));
        String v = probe(mp4, "v:0", "stream=codec_name,width,height,nb_read_frames");
        assertTrue(v.contains("codec_name=h264") && v.contains("width=64") && v.contains("height=36")
                && v.contains("nb_read_frames=30"), v);
        assertEquals(1.0, Double.parseDouble(probe(mp4, null, "format=duration").split("=")[1]), 0.05);
    }

    /** One second of 48 kHz stereo PCM is muxed in as an AAC track beside the video. */
    @Test
    void muxesPcmAudio() throws Exception {
        FfmpegEncoder enc = FfmpegEncoder.create(new FramebackConfig(), FramebackConfig.SizeTarget.QUALITY);
        Path video = dir.resolve("video.mp4");
        start(enc, video);
        Path pcm = dir.resolve("audio.pcm");
        ByteBuffer b = ByteBuffer.allocate(48_000 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 48_000; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48_000.0));
            b.putShort(s).putShort(s);
        }
        Files.write(pcm, b.array());
        Path out = dir.resolve("out.mp4");
        enc.mux(video, pcm, out);
        String a = probe(out, "a:0", "stream=codec_name,sample_rate,channels,duration");
        assertTrue(a.contains("codec_name=aac") && a.contains("sample_rate=48000") && a.contains("channels=2"), a);
        assertEquals(1.0, Double.parseDouble(a.replaceAll("(?s).*duration=([0-9.]+).*", "$1")), 0.1);
        assertTrue(probe(out, "v:0", "stream=width,height").contains("width=64"));
    }

    private static Path encode(Path out) throws IOException {
        start(FfmpegEncoder.create(new FramebackConfig(), FramebackConfig.SizeTarget.QUALITY), out);
        return out;
    }

    /** Encodes one second of a grey ramp into out with the given encoder. */
    private static void start(FfmpegEncoder enc, Path out) throws IOException {
        enc.start(out, 64, 36, 30, 1.0);
        for (int f = 0; f < 30; f++) {
            byte[] rgba = new byte[64 * 36 * 4];
            java.util.Arrays.fill(rgba, (byte) (f * 8));
            enc.frame(rgba);
        }
        enc.finish();
    }

    /** ffprobe's key=value lines for the entries of one stream (or of the file when null). */
    static String probe(Path file, String stream, String entries) throws IOException, InterruptedException {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
                "ffprobe", "-v", "error", "-count_frames", "-show_entries", entries, "-of", "default=nw=1"));
        if (stream != null) cmd.addAll(java.util.List.of("-select_streams", stream));
        cmd.add(file.toString());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).strip();
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
