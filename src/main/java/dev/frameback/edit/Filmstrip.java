package dev.frameback.edit;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.export.Exports;
import dev.frameback.export.FfmpegEncoder;
import dev.frameback.ui.render.Gfx;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.resources.Identifier;

/**
 * A clip's thumbnails, packed into one texture atlas. Frames are decoded with ffmpeg
 * from the clip's quality MP4 export, sampled evenly across its duration, and cached
 * in a sibling "*.fbstrip" file so later opens skip the decode.
 */
final class Filmstrip {
    /** Thumbnail size in pixels. */
    static final int W = 96;
    static final int H = 54;
    /**
     * Must be a multiple of COLUMNS, because atlasHeight uses integer division.
     */
    static final int COUNT = 48;
    static final int COLUMNS = 8; // 6 rows x 8 columns = 48 cells
    private static final int MAGIC = 0x46425354; // "FBST"

    private final Path clip;
    /** Source time at the end of the MP4; thumbnail times are counted back from it. */
    private final double sourceEnd;
    /** Source-time centre of thumbnail i, for matching a time to the frame holding it. */
    private volatile double[] times;
    /** [atlas width x height] ARGB, uploaded once decoding finishes. */
    private volatile int[] atlas;
    private Identifier texture;
    private boolean uploaded;

    /** Display state kept for the editor. */
    float shown;

    Filmstrip(Path clip, double sourceEnd) {
        this.clip = clip;
        this.sourceEnd = sourceEnd;
        // The decode runs on the common pool, so the constructor returns at once and ready() stays
        // false until upload() has run.
        CompletableFuture.runAsync(this::load);
    }

    boolean ready() {
        return uploaded;
    }

    /** Creates the texture once the atlas has been decoded; does nothing before that or after. */
    void upload() {
        if (uploaded || atlas == null) {
            return;
        }
        // The name comes from the clip path, so each clip gets its own texture.
        texture = Gfx.createTexture("editor/filmstrip_" + Math.abs(clip.hashCode()),
                atlas, atlasWidth(), atlasHeight());
        uploaded = true;
    }

    Identifier texture() {
        return texture;
    }

    int atlasWidth() {
        return COLUMNS * W;
    }

    int atlasHeight() {
        // 48 / 8 rows * 54 = 324 pixels tall; the width is 8 * 96 = 768.
        return (COUNT / COLUMNS) * H;
    }

    /** The thumbnail whose time is closest to source time {@code t}. */
    int nearest(double t) {
        // Call this only once ready() is true; before that, times can still be null. An empty
        // array gives index 0.
        var ts = times;
        int best = 0;
        for (int i = 1; i < ts.length; i++) {
            if (Math.abs(ts[i] - t) < Math.abs(ts[best] - t)) {
                best = i;
            }
        }
        return best;
    }

    void close() {
        if (texture != null) {
            Gfx.releaseTexture(texture);
        }
        // uploaded stays true, so upload() will not create the texture again after close().
        texture = null;
    }

    private Path cacheFile() {
        return clip.resolveSibling(clip.getFileName().toString().replace(".fbclip", ".fbstrip"));
    }

    private void load() {
        try {
            // A cache hit is used even when the clip has edits.
            if (readCache()) {
                return;
            }
            var mp4 = Exports.output(clip, FramebackConfig.SizeTarget.QUALITY);
            if (!Files.exists(mp4) || Files.exists(EditList.fileFor(clip))) {
                return; // no quality export to read, or the clip has edits
            }

            var ffmpeg = FfmpegEncoder.find();
            if (ffmpeg == null) {
                return;
            }

            double seconds = duration(ffmpeg, mp4);
            if (seconds <= 0) {
                return;
            }

            // COUNT frames spread evenly over the whole file, scaled down and piped out as raw RGBA.
            var decode = new ProcessBuilder(ffmpeg.toString(),
                    "-v", "error", "-i", mp4.toString(),
                    "-vf", "fps=" + COUNT + "/" + seconds + ",scale=" + W + ":" + H + ":flags=bilinear",
                    "-frames:v", Integer.toString(COUNT), "-f", "rawvideo", "-pix_fmt", "rgba", "-")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            byte[] raw;
            try (InputStream in = decode.getInputStream()) {
                // At most 48 * 96 * 54 * 4 = 995,328 bytes. Stderr is discarded, so it cannot fill
                // its pipe and stall the decode.
                raw = in.readAllBytes();
            }

            // Each frame is 20,736 bytes, and a trailing partial frame is dropped. Fewer than
            // COUNT frames can come back.
            int frames = Math.min(COUNT, raw.length / (W * H * 4));
            if (frames == 0) {
                return;
            }
            var times = new double[frames];
            var atlas = new int[atlasWidth() * atlasHeight()];
            for (int f = 0; f < frames; f++) {
                // Spacing is by COUNT, not frames, so missing frames leave gaps rather than
                // stretching the rest. With 10 s and sourceEnd 60000, thumbnails sit about 208.3
                // apart, starting near 50104.2.
                times[f] = sourceEnd - seconds * 1000 + (f + 0.5) * seconds * 1000 / COUNT;
                int ox = f % COLUMNS * W;
                // Frame 13 lands in column 5, row 1, at pixel (480, 54).
                int oy = f / COLUMNS * H;
                for (int y = 0; y < H; y++) {
                    for (int x = 0; x < W; x++) {
                        // RGBA bytes packed into opaque ARGB ints; the alpha byte is ignored.
                        int i = ((f * H + y) * W + x) * 4;
                        atlas[(oy + y) * atlasWidth() + ox + x] = 0xff000000
                                | (raw[i] & 0xff) << 16 | (raw[i + 1] & 0xff) << 8 | (raw[i + 2] & 0xff);
                    }
                }
            }

            // Written before atlas; see the atlas field.
            this.times = times;
            this.atlas = atlas;
            writeCache(times, atlas);
        } catch (IOException | RuntimeException e) {
            // Only logged at debug level: a clip with no thumbnails is still editable.
            FramebackClient.LOGGER.debug("Frameback: no filmstrip for {}", clip, e);
        }
    }

    /** Reads the file's duration in seconds from ffmpeg's output, or 0 if none is found. */
    private static double duration(Path ffmpeg, Path mp4) throws IOException {
        var probe = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-i", mp4.toString())
                .redirectErrorStream(true).start();
        // With an input and no output, ffmpeg still prints the input header before it exits with
        // an error. The exit code is not checked.
        String out = new String(probe.getInputStream().readAllBytes());
        // "Duration: 00:01:05.32" gives 65.32 seconds, while "Duration: N/A" does not match and
        // gives 0.
        Matcher m = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)").matcher(out);
        if (!m.find()) {
            return 0;
        }
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3));
    }

    private boolean readCache() {
        var file = cacheFile();
        if (!Files.exists(file)) {
            return false;
        }
        try (var in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            // A cache made at a different thumbnail size is ignored, and the strip is decoded
            // again.
            if (in.readInt() != MAGIC || in.readInt() != W || in.readInt() != H) {
                return false;
            }
            // A negative count throws, so the read returns false.
            int n = in.readInt();
            var ts = new double[n];
            for (int i = 0; i < n; i++) {
                ts[i] = in.readDouble();
            }
            var pixels = new int[atlasWidth() * atlasHeight()];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = in.readInt();
            }
            times = ts;
            atlas = pixels;
            return n > 0;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private void writeCache(double[] ts, int[] pixels) {
        // Closing the stream flushes the buffer and writes the gzip trailer; without the trailer
        // the file cannot be read back.
        try (var out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(cacheFile()))))) {
            out.writeInt(MAGIC);
            out.writeInt(W);
            out.writeInt(H);
            out.writeInt(ts.length);
            for (double t : ts) {
                out.writeDouble(t);
            }
            for (int px : pixels) {
                out.writeInt(px);
            }
        } catch (IOException e) {
            // A missing cache costs one re-decode next time.
            FramebackClient.LOGGER.debug("Frameback: couldn't cache the filmstrip", e);
        }
    }
}
