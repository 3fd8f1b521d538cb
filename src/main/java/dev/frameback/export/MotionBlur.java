package dev.frameback.export;

import dev.frameback.FramebackConfig;

import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/** Temporal accumulation — blending each output frame's source samples, weighted by an
 * exposure curve.
 *
 * Frames arrive gamma-encoded; with gamma enabled each byte is converted to linear light
 * through a lookup table before accumulating, and the weighted mean is re-encoded through a
 * second table. Output frames retire in index order once no later sample can reach them.
 * The caller supplies the output buffers, so pool choice stays its call. */
final class MotionBlur {
    private static final double GAMMA = 2.2;

    final int samples;
    private final double window;
    private final FramebackConfig.BlurWeighting curve;
    private final int width, height;
    private final int totalFrames;

    // One accumulator per output frame in flight, with its weight sum.
    private final int[][] acc;
    private final long[] weightSum;

    private final int[] toLight;
    private final byte[] fromLight;
    private int nextOut;

    /** The blend window is [FramebackConfig.blurAmount] output-frame intervals wide (capped lower
     * for very large frames). [samplePool] caps the configured sample count before it is spread
     * over the window; [decodeCap], when positive, caps the resulting samples per frame. */
    MotionBlur(int width, int height, int totalFrames, FramebackConfig config,
               int samplePool, int decodeCap) {
        this.width = width;
        this.height = height;
        this.totalFrames = totalFrames;
        // Over 4,000,000 pixels (3840×2160 is about 8.3 million) the window is capped at 1.5
        // intervals instead of 2.
        long framePixels = (long) width * height;
        double maxAmount = framePixels > 4_000_000L ? 1.5 : 2.0;
        this.window = Math.max(0.1, Math.min(maxAmount, config.blurAmount));
        // The sample budget is softened by a quarter, then divided over the window's width.
        final float POOL_SOFTEN = 0.75f;
        // With blurSamples 32 and a pool of 64, 32 × 0.75 = 24 samples per window; a window of 2
        // then gives 12 samples per output interval.
        int perWindow = Math.max(4, Math.round(Math.min(config.blurSamples, samplePool) * POOL_SOFTEN));
        int framesPerWindow = Math.max(2, (int) Math.round(perWindow / window));
        int capped = decodeCap > 0 ? Math.min(framesPerWindow, decodeCap) : framesPerWindow;
        // At least one sample step per window, so every output frame gets a sample.
        this.samples = Math.max(capped, (int) Math.ceil(1 / window));
        this.curve = config.blurWeighting;
        // Output frame n uses slot n % keep; a window of 2 gives 4 slots.
        int keep = 2 + (int) Math.ceil(window);     // live window may span 1+ceil(window) slots
        this.acc = new int[keep][];
        this.weightSum = new long[keep];

        // Light-domain conversion LUTs; with gamma off both map linearly.
        boolean gamma = config.blurGamma;
        this.toLight = new int[256];
        for (int i = 0; i < 256; i++) {
            double e = i / 255.0;
            toLight[i] = (int) Math.round((gamma ? Math.pow(e, GAMMA) : e) * 65535.0);
        }
        // 4097 entries cover indices 0..4096 inclusive, 4096 being full white.
        this.fromLight = new byte[4097];
        for (int a = 0; a <= 4096; a++) {
            double l = a / 4096.0;
            fromLight[a] = (byte) Math.round((gamma ? Math.pow(l, 1.0 / GAMMA) : l) * 255.0);
        }
    }

    /** First sample index whose window can reach output frame 0. */
    long firstSample() { return (long) Math.floor(-window / 2.0 * samples); }

    /** Next sample index at or after [s] that falls inside some output frame's window. Always [s]
     * when the window spans a whole interval or more; otherwise it walks forward, at most two
     * frames' worth of samples. */
    long nextUseful(long s) {
        if (window >= 1) return s;
        for (int guard = 0; guard < samples * 2; guard++) {
            double t = time(s);
            // frac is the distance to the nearest output frame's centre. Windows under one
            // interval leave gaps between frames, and samples in them are skipped.
            double frac = t - Math.rint(t);
            if (Math.abs(frac) <= window / 2) return s;   // a window covers this position
            s++;
        }
        return s;
    }

    /** Time of sample index [s] in output-frame units, at the centre of the sample. */
    double time(long s) { return (s + 0.5) / samples; }

    /** The last sample index that falls inside output frame [out]'s window. */
    long lastSampleOf(int out) {
        // The largest s with s + 0.5 < (out + window/2)·samples. For out 0, window 2 and 12
        // samples this is 11, at time 0.958.
        return (long) Math.ceil((out + window / 2) * samples - 0.5) - 1;
    }

    /** Blend the RGBA [frame] of sample [s] into the output-frame windows it falls in. [borrow]
     * supplies an output buffer when a frame retires; [done] receives the finished frame. */
    void add(byte[] frame, long s, Supplier<byte[]> borrow, Consumer<byte[]> done) {
        add(s, (slot, w, fresh) -> {
            // Slots are allocated on first use and hold RGB only, three ints per pixel. borrow
            // must supply width·height·4 bytes.
            if (acc[slot] == null) acc[slot] = new int[width * height * 3];
            addInto(acc[slot], frame, w, fresh);
        }, (slot, sum) -> {
            byte[] out = borrow.get();
            finish(acc[slot], sum, out);
            done.accept(out);
        });
    }

    interface Adder { void add(int idx, int w, boolean fresh); }
    interface Finisher { void finish(int idx, long weightSum); }

    /** Slot routing, exposure weighting and retirement: sample [s] is handed to every output
     * frame whose window contains it, weighted by the curve at its position in that window; then
     * every output frame no later sample can reach is retired in order. */
    void add(long s, Adder adder, Finisher finisher) {
        double c = time(s);
        // Frames below nextOut are already retired and their slot may be reused, so they are never
        // reopened. Samples must therefore arrive in ascending index order.
        int first = Math.max(Math.max(0, nextOut), (int) Math.ceil(c - window / 2));
        int last = Math.min(totalFrames - 1, (int) Math.floor(c + window / 2));
        for (int out = first; out <= last; out++) {
            double u = (c - (out - window / 2)) / window;   // 0 (window's back) .. 1 (its front)
            // The weight is at least 1, so a frame that has received any sample has a non-zero sum
            // and later samples add instead of overwrite.
            int w = Math.max(1, (int) Math.round(weight(u) * 256));
            int idx = out % acc.length;
            adder.add(idx, w, weightSum[idx] == 0);
            weightSum[idx] += w;
        }
        // Retire in order: an output frame is final once no pending sample can still reach it.
        while (nextOut < totalFrames && lastSampleOf(nextOut) <= s) {
            int idx = nextOut % acc.length;
            long sum = weightSum[idx];
            // The sum is cleared before finishing so the slot's next frame starts fresh.
            weightSum[idx] = 0;
            nextOut++;
            finisher.finish(idx, sum);
        }
    }

    /** Number of accumulator slots. */
    int slots() { return acc.length; }

    /** A pixel's final byte through the same light-domain mean [finish] applies, from its 8-bit
     * value and the weights of its samples. */
    int reference(int v, int... weights) {
        long sum = 0, acc = 0;
        for (int w : weights) { sum += w; acc += (long) toLight[v] * w; }
        // With gamma off, value 128 at a single weight of 256 maps to 32896, then index 2056, then
        // back to 128.
        return fromLight[Math.min(4096, (int) (acc * (4096f / (65535f * sum))))] & 0xFF;
    }

    private double weight(double u) {
        u = Math.max(0, Math.min(1, u));
        return switch (curve) {
            case EQUAL      -> 1.0;
            // The 0.15 offset keeps the weakest end of the ramp non-zero. GAUSSIAN spans x in [-2,
            // 2], about 0.135 at the edges.
            case ASCENDING  -> 0.15 + u;
            case DESCENDING -> 1.15 - u;
            case PYRAMID    -> 0.15 + (1 - Math.abs(2 * u - 1));
            case GAUSSIAN   -> { double x = (u - 0.5) * 4; yield Math.exp(-0.5 * x * x); }
        };
    }

    /** Accumulate one weighted RGBA frame into a slot's totals. [fresh] overwrites instead of
     * adding: each slot's first contributor assigns, so the accumulator needs no clear pass. */
    private void addInto(int[] a, byte[] frame, int w, boolean fresh) {
        int[] lut = toLight;
        // Rows write disjoint ranges of a, so the parallel loop needs no locking. The fourth
        // (alpha) byte of each pixel is skipped.
        IntStream.range(0, height).parallel().forEach(y -> {
            int p = y * width * 4;
            int ai = y * width * 3;
            for (int x = 0; x < width; x++) {
                int r = lut[frame[p++] & 0xFF] * w;
                int g = lut[frame[p++] & 0xFF] * w;
                int b = lut[frame[p++] & 0xFF] * w;
                p++;
                if (fresh) { a[ai++] = r; a[ai++] = g; a[ai++] = b; }
                else       { a[ai++] += r; a[ai++] += g; a[ai++] += b; }
            }
        });
    }

    private void finish(int[] a, long sum, byte[] out) {
        byte[] lut = fromLight;
        // Scales the weighted light total back to a 0..4096 index. max(1, sum) avoids division by
        // zero for a frame no sample reached.
        float g = 4096f / (65535f * Math.max(1, sum));
        IntStream.range(0, height).parallel().forEach(y -> {
            int po = y * width * 4;
            int ai = y * width * 3;
            for (int x = 0; x < width; x++) {
                out[po++] = lut[Math.min(4096, (int) (a[ai++] * g))];
                out[po++] = lut[Math.min(4096, (int) (a[ai++] * g))];
                out[po++] = lut[Math.min(4096, (int) (a[ai++] * g))];
                // Output alpha is always opaque.
                out[po++] = (byte) 255;
            }
        });
    }
}
