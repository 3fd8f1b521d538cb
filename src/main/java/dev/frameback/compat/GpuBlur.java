package dev.frameback.compat;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;
import java.util.function.DoubleConsumer;
import java.util.function.IntUnaryOperator;

/**
 * The motion-trail accumulator on the GPU:
 *
 * <pre>
 *   acc = sum_i( w_i * toLinear(frame_i) )        // additive blend
 *   trail = toSrgb(acc / sum_w)                    // resolve
 * </pre>
 */
public abstract class GpuBlur implements AutoCloseable {
    /**
     * One blend op: {@code acc += weight * toLinear(src)} into {@code slot}; {@code setupAcc}
     * clears the slot first.
     */
    public abstract void add(RenderTarget source, int slot, float weight, boolean setupAcc);

    /** @param sum the total summed weight, to normalize the result */
    public abstract void resolve(RenderTarget target, int slot, float sum);

    /**
     * Runs an add/resolve round trip of {@code source} through a spare slot and reports the mean
     * per-channel difference against the expected values from {@code cpu}.
     */
    public abstract void check(RenderTarget source, IntUnaryOperator cpu, DoubleConsumer result);

    @Override
    public abstract void close();

    /** Mean per-channel |GPU − CPU| over sampled pixels; alpha left out. */
    static double meanDiff(ByteBuffer raw, ByteBuffer got, int bytes, IntUnaryOperator cpu) {
        long diff = 0, n = 0;
        // A step of 28 bytes samples every 7th RGBA8 pixel, for example pixels 0, 7 and 14.
        // Channels 0 to 2 are compared and alpha is skipped.
        for (int i = 0; i < bytes; i += 28)
            for (int c = 0; c < 3; c++) { diff += Math.abs((got.get(i + c) & 0xff) - cpu.applyAsInt(raw.get(i + c) & 0xff)); n++; }
        // Max(1, n) keeps an empty buffer from dividing by zero, so it returns 0.
        return (double) diff / Math.max(1, n);
    }

    /** Picks the GL backend when the target has a GL texture, otherwise the pipeline one. */
    public static GpuBlur create(RenderTarget target, int width, int height, int slots, boolean gamma) {
        // A texture name of 0 means the color texture is not a GlTexture.
        return glTexture(target) != 0
                ? new GpuBlurGl(width, height, slots, gamma)
                : new GpuBlurPipeline(width, height, slots, gamma);
    }

    /** The target's GL texture name, or 0 when the color texture is not a {@code GlTexture}. */
    static int glTexture(RenderTarget target) {
        return target.getColorTexture() instanceof GlTexture t ? t.glId() : 0;
    }
}
