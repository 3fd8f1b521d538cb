package dev.frameback.edit;

import dev.frameback.FramebackClient;
import dev.frameback.export.FfmpegEncoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Makes the song playable inside the preview. The song is decoded once with ffmpeg to a wav, and
 * the loudest point of every 50 ms is kept, which leaves a waveform to draw and a timing to cut on.
 */
final class MusicPreview {
    private MusicPreview() {}

    private static String song; //the song these were made from
    private static volatile Path wav;
    private static Clip clip;
    private static volatile double lengthMs;
    private static volatile float[] peaks;
    static final int PEAK_MS = 50;

    /** Get the song ready for the preview; the decoding runs in the background and repeated calls for the same song do nothing. */
    static void prepare(String music) {
        // Null-safe comparison: the same song, or null twice, returns without redoing any work.
        if (music == null ? song == null : music.equals(song)) return;
        // Old state is cleared before the decode starts, so the preview never shows the last
        // song's waveform or plays its clip.
        close();
        synchronized (MusicPreview.class) {
            song = music;
            wav = null;
            lengthMs = 0;
            peaks = null;
        }
        if (music == null) return;
        CompletableFuture.runAsync(() -> {
            try {
                Path ffmpeg = FfmpegEncoder.find();
                if (ffmpeg == null) return;
                Path out = FabricLoader.getInstance().getGameDir().resolve("frameback")
                    .resolve("cache").resolve(Integer.toHexString(music.hashCode()) + ".wav");
                Files.createDirectories(out.getParent());
                if (!Files.exists(out)) {
                    Path part = out.resolveSibling(out.getFileName() + ".part.wav");
                    Process p = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y", "-i", music,
                        "-ac", "2", "-ar", "44100", "-sample_fmt", "s16", part.toString()).redirectErrorStream(true).start();
                    // The output is drained before waitFor so a full pipe can't keep ffmpeg from
                    // finishing.
                    p.getInputStream().readAllBytes();
                    if (p.waitFor() != 0) {
                        Files.deleteIfExists(part);
                        return;
                    }
                    Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
                }
                // Another song may have been picked while this one decoded; this result is then
                // dropped.
                synchronized (MusicPreview.class) {
                    if (!music.equals(song)) return;
                    readPeaks(out);
                    wav = out; //last, so play() only turns on once the peaks are there too
                }
            } catch (Exception e) {
                FramebackClient.LOGGER.warn("Frameback: couldn't get the song ready for the preview", e);
            }
        });
    }

    /** Keep the loudest point of every PEAK_MS from this wav. */
    private static void readPeaks(Path wavFile) throws IOException {
        byte[] data = Files.readAllBytes(wavFile);
        int start = 44; //assumes the standard 44-byte wav header
        // Four bytes per frame: two channels of 16-bit samples, as asked of ffmpeg above.
        int frames = (data.length - start) / 4;
        // 44100 * 50 / 1000 = 2205 frames per bin.
        int per = 44100 * PEAK_MS / 1000;
        // One extra bin holds the leftover frames, e.g. 10000 frames gives 4 full bins and a fifth
        // with 1180.
        float[] out = new float[frames / per + 1];
        for (int i = 0; i < frames; i++) {
            int at = start + i * 4;
            // Little-endian: the low byte is masked, and the cast to short restores the sign.
            int l = (short) (data[at] & 255 | data[at + 1] << 8);
            int r = (short) (data[at + 2] & 255 | data[at + 3] << 8);
            // Dividing by 32768 keeps every value in 0..1; -32768 gives exactly 1.
            float v = Math.max(Math.abs(l), Math.abs(r)) / 32768f;
            if (v > out[i / per]) out[i / per] = v;
        }
        peaks = out;
        lengthMs = frames * 1000.0 / 44100;
    }

    static double lengthMs() { return lengthMs; }
    static float[] peaks() { return peaks; }

    /** Where the beat probably is, shifted by musicStart and with anything before it dropped. */
    static List<Double> beats(double musicStart) {
        float[] p = peaks;
        if (p == null) return new ArrayList<>();
        return beats(p, PEAK_MS, musicStart);
    }

    /** A beat is a moment whose loudness jumped over its neighbours. */
    static List<Double> beats(float[] p, int binMs, double musicStart) {
        List<Double> out = new ArrayList<>();
        float[] rise = new float[p.length];
        double sum = 0, sq = 0;
        // Each bin is compared with the mean of the four before it, so the first four keep a rise
        // of 0.
        for (int i = 4; i < p.length; i++) {
            float before = (p[i - 1] + p[i - 2] + p[i - 3] + p[i - 4]) / 4f;
            rise[i] = Math.max(0f, p[i] - before);
            sum += rise[i]; sq += rise[i] * rise[i];
        }
        // At least 1, so fewer than five bins don't divide by zero.
        int n = Math.max(1, p.length - 4);
        // The max(0) keeps rounding from making the variance slightly negative.
        double mean = sum / n, sd = Math.sqrt(Math.max(0, sq / n - mean * mean));
        double cut = mean + 1.5 * sd; //only a strong kick gets through, not every bit of noise
        double last = -1e9;
        // A bin counts only when it is at least as high as both neighbours, so the first and last
        // bins are never beats.
        for (int i = 5; i + 1 < p.length; i++) {
            if (rise[i] < cut || rise[i] < rise[i - 1] || rise[i] < rise[i + 1]) continue; //peaks only
            double ms = i * (double) binMs;
            // 250 ms is five 50 ms bins. last is set even for beats before musicStart, so the
            // spacing holds across the cut.
            if (ms - last < 250) continue; //no two beats this close
            last = ms;
            if (ms - musicStart >= 0) out.add(ms - musicStart);
        }
        return out;
    }

    /** Start the song at this point, at this loudness. */
    static void play(double ms, float volume) {
        Path w = wav;
        if (w == null) return;
        try {
            // The clip is opened once per song; close() in prepare drops it so the next song gets
            // a new one.
            if (clip == null) {
                Clip c = AudioSystem.getClip();
                try (AudioInputStream in = AudioSystem.getAudioInputStream(w.toFile())) {
                    c.open(in);
                }
                clip = c;
            }
            clip.stop();
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                // Linear volume to decibels: 1 is 0 dB, 0.5 about -6 dB; the 0.01 floor gives -40
                // dB instead of minus infinity at zero.
                float db = (float) (20 * Math.log10(Math.max(0.01, volume)));
                // Clamped because the control rejects values outside its range.
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
            }
            long at = (long) (ms * 1000);
            // At or past the end the clip is left stopped.
            if (at >= clip.getMicrosecondLength()) return;
            clip.setMicrosecondPosition(at);
            clip.start();
        } catch (Exception e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't play the song in the preview", e);
        }
    }

    /** Change the loudness of the playing song right now. */
    static void setVolume(float volume) {
        try {
            if (clip == null || !clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            float db = (float) (20 * Math.log10(Math.max(0.01, volume)));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
        } catch (Exception ignored) {
        }
    }

    static void stop() {
        if (clip != null) clip.stop();
    }

    static void close() {
        if (clip != null) {
            clip.stop();
            clip.close();
            clip = null;
        }
    }
}
