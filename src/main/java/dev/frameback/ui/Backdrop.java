/*
 * Paints one of several animated backdrops and draws it, either plainly or as blurred glass behind
 * panes. Painting happens on a worker thread, which renders float RGBA buffers, blurs them and
 * encodes four PNGs. The caller's thread turns those PNGs into textures inside tick. tick must run
 * every frame: it advances the drift clock, starts a repaint when the configured style differs
 * from the painted one, and uploads a finished result. draw and frost read the shared static state
 * (texture ids, ready, time). Until the first upload succeeds they draw only the flat fill, or the
 * shadow and tint.
 */
package dev.frameback.ui;

import com.mojang.blaze3d.platform.NativeImage;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/** A painted backdrop: a soft base image and a horizontally tiling layer that drifts slowly,
 *  each with a blurred copy used behind frosted panes. */
public final class Backdrop {
    /**
     * 960x540 is exactly 16:9. Pane coordinates are mapped into this grid by proportion, so the
     * numbers only need to agree with the painter below.
     */
    private static final int BW = 960, BH = 540;       // base image size
    /**
     * Every layer painter uses t = x/FW*2π with whole-number frequencies, or wraps x with
     * floorMod. That way column FW-1 flows into column 0 and the scroll can wrap.
     */
    private static final int FW = 1920, FH = 540;      // drifting layer: tiles horizontally so travel is seamless
    /**
     * Measured in layer texels per second of accumulated time, so one full wrap of 1920 texels
     * takes about 213 s.
     */
    private static final float DRIFT = 9f;             // px/s, barely perceptible

    /** The atmospheres behind the content. */
    public enum Style {THREADS, SILK, AURORA, STARS, GLOW}

    /**
     * Null until the first successful upload. Each id embeds the style name, so every style gets
     * its own texture names.
     */
    private static Identifier BASE, BASE_BLUR, LAYER, LAYER_BLUR;
    /**
     * The style most recently scheduled, not necessarily the one uploaded. It starts null, so the
     * first tick always schedules a paint.
     */
    private static Style painted;
    /**
     * Null whenever no paint is pending or its result has already been consumed.
     */
    private static CompletableFuture<byte[][]> painting;
    /**
     * Once true it stays true, so during a style change the old textures keep drawing until the
     * new ids replace them.
     */
    private static boolean ready;
    /**
     * Seconds of animation, advanced only while themeEffects is on, so turning effects off freezes
     * the drift in place.
     */
    private static float time;
    /**
     * Zero means no previous frame yet, which the first tick relies on to skip a bogus delta.
     */
    private static long lastNanos;

    private Backdrop() {}

    /**
     * For example STARS with "layer" gives frameback:backdrop/stars/layer.
     */
    private static Identifier id(Style s, String name) {
        return Identifier.fromNamespaceAndPath("frameback",
                "backdrop/" + s.name().toLowerCase(Locale.ROOT) + "/" + name);
    }

    public static Style style() {
        try {
            // A null config value throws from toUpperCase and an unknown name throws from valueOf.
            // Both are RuntimeExceptions and fall back to THREADS.
            return Style.valueOf(FramebackConfig.get().backdrop.toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return Style.THREADS;
        }
    }

    /** The two colours drawn in a style's swatch. */
    public static int[] swatch(Style s) {
        // The switch has no default, so adding a Style constant requires a case here.
        return switch (s) {
            case THREADS -> new int[]{0xFF2D54AA, 0xFF050816};
            case SILK -> new int[]{0xFFB9B9C6, 0xFF0B0A10};
            case AURORA -> new int[]{0xFF2FD3A2, 0xFF04110F};
            case STARS -> new int[]{0xFF6B4BD8, 0xFF05040F};
            case GLOW -> new int[]{0xFF3E3096, 0xFF050816};
        };
    }

    /** Per-frame animation; repaints in the background the moment the configured style changes. */
    public static void tick() {
        long now = System.nanoTime();
        if (lastNanos != 0 && FramebackConfig.get().themeEffects) {
            // The delta is clamped to 0.1 s, so a 2 s stall advances the drift by only 0.1 s
            // instead of jumping.
            time += Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        }
        lastNanos = now;
        Style want = style();
        // If the style changes again while a paint is running, the old future is simply replaced.
        // Its result is never joined or uploaded.
        if (want != painted) {
            painted = want;
            painting = CompletableFuture.supplyAsync(() -> paint(want));
        }
        // join is reached only after isDone, so the frame never blocks on painting.
        if (painting == null || !painting.isDone()) return;
        byte[][] pngs = painting.join();
        painting = null;
        // Null means paint failed and logged. painted still equals the wanted style, so nothing is
        // retried until the configured style changes.
        if (pngs == null) return;
        Style current = painted;
        // The indices follow the order of the array returned by paint: base, blurred base, layer,
        // blurred layer.
        upload(id(current, "base"), pngs[0]);
        upload(id(current, "base_blur"), pngs[1]);
        upload(id(current, "layer"), pngs[2]);
        upload(id(current, "layer_blur"), pngs[3]);
        // The ids switch only after all four uploads have been attempted, so draw keeps using the
        // previous style's textures until this point.
        BASE = id(current, "base");
        BASE_BLUR = id(current, "base_blur");
        LAYER = id(current, "layer");
        LAYER_BLUR = id(current, "layer_blur");
        ready = true;
    }

    public static void draw(Canvas c, float x, float y, float w, float h, float alpha) {
        // This fill is drawn whatever the state, so something shows before the first upload.
        c.rect(x, y, w, h, 0, Canvas.alpha(0xFF050816, alpha));
        if (!ready) return;
        c.image(BASE, x, y, w, h, BW, BH, alpha); // exactly 16:9 source, so no crop
        // Source and destination are the same rectangle here. frost passes the same source, so its
        // blurred slice lines up with this one.
        drawLayer(c, LAYER, x, y, w, h, x, y, w, h, alpha * 0.9f);
    }

    /** A frosted pane: shadow, the blurred base and blurred drifting layer under it, then a tint,
     *  a top highlight and a rim. */
    public static void frost(Canvas c, float px, float py, float pw, float ph, float r,
                             float sx, float sy, float sw, float sh, float alpha) {
        // The shadow and the layers drawn after the ready block appear even before the textures
        // exist.
        c.shadow(px, py, pw, ph, r, 10f, 0.35f * alpha);
        if (ready) {
            // The scissor is axis-aligned only, so three boxes cover the rounded pane without its corners.
            int u = Math.round((px - sx) / sw * BW), v = Math.round((py - sy) / sh * BH);
            // These map the pane from screen space into base texels. With the backdrop at sx=0 and
            // sw=1920, a pane at px=480 and 480 wide gives u=240 and rw=240. Sizes are held to at
            // least 1 texel.
            int rw = Math.max(1, Math.round(pw / sw * BW)), rh = Math.max(1, Math.round(ph / sh * BH));
            // The radius is clamped to half the short side. With r=20 on a 30 px tall pane, k=15
            // and the middle box gets zero height, so the check below skips it.
            float k = Math.min(r, Math.min(pw, ph) / 2);
            float[][] parts = {
                    {px, py + k, px + pw, py + ph - k},            // middle, full width
                    {px + k, py, px + pw - k, py + k},             // top, inset by the radius
                    {px + k, py + ph - k, px + pw - k, py + ph},   // bottom, inset by the radius
            };
            for (float[] q : parts) {
                if (q[2] <= q[0] || q[3] <= q[1]) continue;
                c.scissor(q[0], q[1], q[2], q[3]);
                // Each box redraws the whole pane's region and relies on the scissor to keep only
                // its part, so the three boxes never overlap.
                c.imageRegion(BASE_BLUR, px, py, pw, ph, u, v, rw, rh, BW, BH, alpha);
                // The backdrop's own rectangle is passed as the source so the blurred layer's
                // offset and scale match the sharp layer drawn by draw.
                drawLayer(c, LAYER_BLUR, sx, sy, sw, sh, px, py, pw, ph, alpha);
                c.endScissor();
            }
        }
        c.rect(px, py, pw, ph, r, Canvas.alpha(0x570A1028, alpha), Canvas.alpha(0x6B060A1C, alpha));
        // The highlight is held to the top 40 px, or to the pane's height if it is shorter.
        c.rect(px, py, pw, Math.min(ph, 40), r, Canvas.alpha(0x14FFFFFF, alpha), 0xFFFFFF);
        c.ring(px, py, pw, ph, r, Canvas.alpha(0x2EFFFFFF, alpha), Canvas.alpha(0x12FFFFFF, alpha));
    }

    /** A slice of the drifting layer, scrolling slowly (endless, since the texture is horizontally seamless). */
    private static void drawLayer(Canvas c, Identifier tex, float sx, float sy, float sw, float sh,
                                  float dx, float dy, float dw, float dh, float alpha) {
        // Scale is derived from BW rather than FW, so layer texels appear at the same density as
        // base texels. A 1920 px wide backdrop gives scale 2 and shows a 960 texel window of the
        // 1920 texel layer.
        float scale = sw / BW;
        float offset = (time * DRIFT) % FW;
        // FH equals BH, so this maps rows the same way frost maps rows into the base.
        int v = Math.round((dy - sy) / sh * FH);
        int rh = Math.max(1, Math.round(dh / sh * FH));
        // The slice may wrap around the tile's right edge: draw the part that fits, then the rest from 0.
        float u0 = offset + (dx - sx) / scale, rw = dw / scale;
        // Example: offset 1800, dx=sx, sw=1920, so u0=1800 and rw=960. first=min(960, 120)=120
        // texels, and the remaining 840 are drawn from column 0.
        float first = Math.min(rw, FW - (u0 % FW));
        // u0 can exceed FW when the slice starts far right of the backdrop's origin, hence the
        // modulo before rounding.
        int ua = Math.round(u0 % FW);
        c.imageRegion(tex, dx, dy, first * scale, dh, ua, v, Math.max(1, Math.round(first)), rh, FW, FH, alpha);
        if (first < rw) {
            c.imageRegion(tex, dx + first * scale, dy, (rw - first) * scale, dh, 0, v,
                    Math.max(1, Math.round(rw - first)), rh, FW, FH, alpha);
        }
    }

    // ---- painting off thread: returns base, blurred base, fibers, blurred fibers as PNG ----

    private static byte[][] paint(Style style) {
        try {
            int bg, c1, c2;
            float s1, s2;
            // THREADS and GLOW both take the default colours.
            switch (style) { // bg + two soft lights, and how present they are
                case SILK -> { bg = 0x0B0A10; c1 = 0x3A3A48; c2 = 0x24222E; s1 = 0.45f; s2 = 0.35f; }
                case AURORA -> { bg = 0x03100E; c1 = 0x0F6B55; c2 = 0x3A2C8C; s1 = 0.45f; s2 = 0.32f; }
                case STARS -> { bg = 0x05040F; c1 = 0x35246E; c2 = 0x162A6B; s1 = 0.45f; s2 = 0.35f; }
                default -> { bg = 0x050816; c1 = 0x2D54AA; c2 = 0x3E3096; s1 = 0.50f; s2 = 0.36f; }
            }
            float[] base = new float[BW * BH * 4];
            for (int y = 0; y < BH; y++) for (int x = 0; x < BW; x++) {
                float nx = x / (float) BW, ny = y / (float) BH;
                // One light sits near the top-left (0.22, 0.08) and one near the bottom-right
                // (0.85, 0.82). glow returns 0..1, so each weight peaks at its style's s1 or s2.
                float g1 = s1 * glow(nx, ny, 0.22f, 0.08f, 0.7f, 0.55f);
                float g2 = s2 * glow(nx, ny, 0.85f, 0.82f, 0.6f, 0.5f);
                int i = (y * BW + x) * 4;
                for (int ch = 0; ch < 3; ch++) {
                    // A shift of 16, 8 or 0 selects red, green or blue from the 0xRRGGBB
                    // constants.
                    int sh = 16 - ch * 8;
                    // In every style s1+s2 stays below 1 (at most 0.86), so the background weight
                    // 1-g1-g2 never goes negative.
                    base[i + ch] = ((bg >> sh) & 0xFF) / 255f * (1 - g1 - g2)
                            + ((c1 >> sh) & 0xFF) / 255f * g1 + ((c2 >> sh) & 0xFF) / 255f * g2;
                }
                // gentle vignette so the eye sits on the content
                float vig = 1f - 0.45f * (float) Math.pow(Math.hypot(nx - 0.5, ny - 0.5) / 0.71, 2.2);
                // The vignette is 1 at the centre. At a corner the distance is about 0.707, so the
                // ratio is about 1 and the vignette is about 0.55.
                base[i] *= vig;
                base[i + 1] *= vig;
                base[i + 2] *= vig;
                base[i + 3] = 1f;
            }
            // THREADS reaches the default and gets fibers.
            float[] layer = switch (style) {
                default -> paintFibers();
                case SILK -> paintSilk();
                case AURORA -> paintAurora();
                case STARS -> paintStars();
                // A fully transparent layer is still blurred, encoded and uploaded like the
                // others, so tick and draw need no special case.
                case GLOW -> new float[FW * FH * 4]; // no drifting layer
            };
            // The layer blur wraps horizontally so the blurred layer also tiles. The base blur
            // clamps its edges because the base is never scrolled.
            return new byte[][]{png(base, BW, BH), png(blur(base, BW, BH, 12, false), BW, BH),
                    png(layer, FW, FH), png(blur(layer, FW, FH, 16, true), FW, FH)};
        } catch (Exception e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't paint the backdrop", e);
            return null;
        }
    }

    private static float glow(float x, float y, float cx, float cy, float rx, float ry) {
        float dx = (x - cx) / rx, dy = (y - cy) / ry, d = (float) Math.sqrt(dx * dx + dy * dy);
        // Falloff is elliptical and quadratic: 1 at the centre, 0.25 halfway out, and 0 from the
        // ellipse's rim outward.
        return d >= 1 ? 0 : (1 - d) * (1 - d);
    }

    /** Thin wavy curves accumulated additively, from a fixed seed so the layer is always the same. */
    private static float[] paintFibers() {
        float[] acc = new float[FW * FH * 4]; // r,g,b,coverage
        // The fixed seed makes every paint identical. Changing the count or the order of rnd calls
        // reshapes the whole layer.
        Random rnd = new Random(7);
        for (int n = 0; n < 56; n++) {
            // Each fiber's centre line sits between 12% and 92% of the height before its waves are
            // added.
            float y0 = FH * (0.12f + 0.8f * rnd.nextFloat());
            float a1 = 20 + 60 * rnd.nextFloat(), a2 = 6 + 18 * rnd.nextFloat();
            // Whole-number frequencies make sin(k*t) return to its start at x=FW, which keeps each
            // fiber seamless.
            int k1 = 1 + rnd.nextInt(2), k2 = 3 + rnd.nextInt(3);
            float p1 = rnd.nextFloat() * 6.283f, p2 = rnd.nextFloat() * 6.283f;
            // The product of two uniform values is skewed toward 0, so most fibers stay near the
            // 0.25 floor.
            float bright = 0.25f + 0.75f * rnd.nextFloat() * rnd.nextFloat(); // mostly whispers, few shouts
            boolean violet = rnd.nextFloat() < 0.3f;
            for (int x = 0; x < FW; x++) {
                double t = x / (double) FW * 2 * Math.PI;
                float y = (float) (y0 + a1 * Math.sin(k1 * t + p1) + a2 * Math.sin(k2 * t + p2));
                float along = 0.5f + 0.5f * (float) Math.sin(2 * t + p2 * 1.7);
                float b = bright * along * along; // brighter and dimmer stretches along the fiber
                // Each column touches 15 rows. The narrow core fades fast, while the halo keeps
                // about 15% of its weight at d=7.
                for (int dy = -7; dy <= 7; dy++) {
                    int yy = Math.round(y) + dy;
                    if (yy < 0 || yy >= FH) continue;
                    float d = Math.abs(yy - y);
                    float core = 0.55f * (float) Math.exp(-d * d / 0.9) * b;
                    float halo = 0.16f * (float) Math.exp(-d * d / 26.0) * b;
                    int i = (yy * FW + x) * 4;
                    add(acc, i, 0xC6D8FF, core);
                    add(acc, i, violet ? 0x4A3FC5 : 0x3B6FE0, halo);
                }
            }
        }
        // Dividing colour by the summed weight leaves the weighted mean colour, and coverage is
        // clamped to 1. Untouched pixels keep colour and alpha 0.
        for (int i = 0; i < acc.length; i += 4) {
            float a = Math.min(1, acc[i + 3]);
            if (a > 0) {
                acc[i] /= acc[i + 3];
                acc[i + 1] /= acc[i + 3];
                acc[i + 2] /= acc[i + 3];
            }
            acc[i + 3] = a;
        }
        return acc;
    }

    /** Broad waves from layered sine fields; only their crests show. */
    private static float[] paintSilk() {
        float[] out = new float[FW * FH * 4];
        for (int y = 0; y < FH; y++) for (int x = 0; x < FW; x++) {
            double t = x / (double) FW * 2 * Math.PI, v = y / (double) FH;
            // Only t needs to be periodic; v varies freely down the image.
            double f = Math.sin(2 * t + v * 5 + Math.sin(t * 3 + v * 2) * 1.6)
                    + 0.6 * Math.sin(3 * t - v * 7 + 1.3);
            // f peaks at 1.6, so crest stays within 0..1 and is nonzero only where f exceeds 0.7.
            float crest = (float) Math.max(0, (f - 0.7) / 0.9);
            float a = Math.min(1, crest * crest * 0.85f);
            int i = (y * FW + x) * 4;
            out[i] = 0xD9 / 255f;
            out[i + 1] = 0xD9 / 255f;
            out[i + 2] = 0xE6 / 255f;
            out[i + 3] = a * 0.55f;
        }
        return out;
    }

    /** Soft curtains of light, tiling horizontally since every wave has a whole number of periods. */
    private static float[] paintAurora() {
        float[] out = new float[FW * FH * 4];
        for (int x = 0; x < FW; x++) {
            double t = x / (double) FW * 2 * Math.PI;
            // The frequencies 3, 5, 17, 2 and 1 are all whole numbers, which makes column FW-1
            // meet column 0.
            float band = (float) (0.5 + 0.5 * Math.sin(3 * t + Math.sin(5 * t) * 0.8));
            float ripple = (float) (0.6 + 0.4 * Math.sin(17 * t));
            float bottom = (float) (0.45 + 0.15 * Math.sin(2 * t + 1));
            // This is true over one contiguous arc of t, giving a single violet stretch.
            boolean violet = Math.sin(t + 0.5) > 0.35;
            for (int y = 0; y < FH; y++) {
                float v = y / (float) FH;
                // Brightness rises from the top to the bottom line, then decays. With bottom=0.45
                // and v=0.55, fall = exp(-0.9) ≈ 0.41.
                float fall = v < bottom ? (float) Math.pow(v / bottom, 1.6)
                        : (float) Math.exp(-(v - bottom) * 9);
                float a = band * ripple * fall * 0.6f;
                int i = (y * FW + x) * 4, c = violet ? 0x7D5CF0 : 0x34E3B0;
                out[i] = ((c >> 16) & 0xFF) / 255f;
                out[i + 1] = ((c >> 8) & 0xFF) / 255f;
                out[i + 2] = (c & 0xFF) / 255f;
                out[i + 3] = Math.min(1, a);
            }
        }
        return out;
    }

    /** Additive point stars, wrapping so they tile. */
    private static float[] paintStars() {
        float[] acc = new float[FW * FH * 4];
        Random rnd = new Random(11);
        for (int n = 0; n < 900; n++) {
            float sx = rnd.nextFloat() * FW, sy = rnd.nextFloat() * FH;
            float b = (float) Math.pow(rnd.nextFloat(), 3) * 0.9f + 0.1f; // mostly dim, a few proud
            // b ranges over 0.1..1, and only stars brighter than 0.6 get the wider radius and the
            // extra halo term.
            int r = b > 0.6f ? 5 : 2;
            for (int dy = -r; dy <= r; dy++) for (int dx = -r; dx <= r; dx++) {
                // Columns wrap across the tile edge so stars near it continue on the other side.
                // Rows are clipped instead.
                int xx = Math.floorMod(Math.round(sx) + dx, FW), yy = Math.round(sy) + dy;
                if (yy < 0 || yy >= FH) continue;
                float d2 = (xx - sx) * (xx - sx) + (yy - sy) * (yy - sy);
                // For a wrapped column, xx-sx is nearly FW. Example: sx=1919.6 and dx=1 give xx=1,
                // so d2 is about 1918.6² and is replaced by the integer offset distance 1.
                if (d2 > FW * FW / 4f) d2 = dx * dx + dy * dy; // shorter way around
                float w = b * (float) Math.exp(-d2 / 0.8)
                        + (r > 2 ? (float) Math.exp(-d2 / 8.0) * b * 0.25f : 0);
                // The colour is drawn per pixel, so it consumes the random sequence. Changing a
                // star's radius shifts every later star.
                add(acc, (yy * FW + xx) * 4, rnd.nextFloat() < 0.2f ? 0xBBA8FF : 0xE8EEFF, w);
            }
        }
        for (int i = 0; i < acc.length; i += 4) {
            float a = Math.min(1, acc[i + 3]);
            if (a > 0) {
                acc[i] /= acc[i + 3];
                acc[i + 1] /= acc[i + 3];
                acc[i + 2] /= acc[i + 3];
            }
            acc[i + 3] = a;
        }
        return acc;
    }

    /**
     * Colour is accumulated pre-multiplied by weight alongside the weight itself; the painters'
     * final loop divides them back out.
     */
    private static void add(float[] acc, int i, int rgb, float w) {
        acc[i] += ((rgb >> 16) & 0xFF) / 255f * w;
        acc[i + 1] += ((rgb >> 8) & 0xFF) / 255f * w;
        acc[i + 2] += (rgb & 0xFF) / 255f * w;
        acc[i + 3] += w;
    }

    /** Separable box blur run three times, which is a good enough Gaussian for this purpose. */
    private static float[] blur(float[] src, int w, int h, int r, boolean wrapX) {
        // src is cloned so the caller's buffer stays unblurred; b is scratch space for the
        // horizontal pass.
        float[] a = src.clone(), b = new float[src.length];
        // Colour is weighted by alpha while blurring, so transparent pixels do not darken it.
        for (int i = 0; i < a.length; i += 4) {
            a[i] *= a[i + 3];
            a[i + 1] *= a[i + 3];
            a[i + 2] *= a[i + 3];
        }
        // Each pass writes horizontally into b and vertically back into a, so the result ends in
        // a.
        for (int pass = 0; pass < 3; pass++) {
            boxH(a, b, w, h, r, wrapX);
            boxV(b, a, w, h, r);
        }
        for (int i = 0; i < a.length; i += 4) {
            if (a[i + 3] > 0) {
                // Pixels whose blurred alpha is 0 keep colour 0, which avoids dividing by zero.
                a[i] /= a[i + 3];
                a[i + 1] /= a[i + 3];
                a[i + 2] /= a[i + 3];
            }
        }
        return a;
    }

    private static void boxH(float[] in, float[] out, int w, int h, int r, boolean wrap) {
        // A running sum of 2r+1 samples makes the cost independent of r.
        float norm = 1f / (2 * r + 1);
        for (int y = 0; y < h; y++) for (int ch = 0; ch < 4; ch++) {
            float sum = 0;
            // The first window covers -r..r around x=0, using wrapped or clamped edge samples.
            for (int k = -r; k <= r; k++) sum += in[(y * w + clampX(k, w, wrap)) * 4 + ch];
            for (int x = 0; x < w; x++) {
                out[(y * w + x) * 4 + ch] = sum * norm;
                // The window slides by adding sample x+r+1 and dropping sample x-r.
                sum += in[(y * w + clampX(x + r + 1, w, wrap)) * 4 + ch]
                        - in[(y * w + clampX(x - r, w, wrap)) * 4 + ch];
            }
        }
    }

    private static void boxV(float[] in, float[] out, int w, int h, int r) {
        float norm = 1f / (2 * r + 1);
        for (int x = 0; x < w; x++) for (int ch = 0; ch < 4; ch++) {
            float sum = 0;
            // Vertical edges are always clamped, never wrapped, because the layer tiles only
            // horizontally.
            for (int k = -r; k <= r; k++) sum += in[(Math.max(0, Math.min(h - 1, k)) * w + x) * 4 + ch];
            for (int y = 0; y < h; y++) {
                out[(y * w + x) * 4 + ch] = sum * norm;
                sum += in[(Math.min(h - 1, y + r + 1) * w + x) * 4 + ch]
                        - in[(Math.max(0, y - r) * w + x) * 4 + ch];
            }
        }
    }

    private static int clampX(int x, int w, boolean wrap) {
        // Without wrap, out-of-range columns repeat the edge pixel.
        return wrap ? Math.floorMod(x, w) : Math.max(0, Math.min(w - 1, x));
    }

    private static byte[] png(float[] px, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 4;
                // Values are clamped by to255, so out-of-range floats saturate instead of spilling
                // into neighbouring channels.
                row[x] = to255(px[i + 3]) << 24 | to255(px[i]) << 16
                        | to255(px[i + 1]) << 8 | to255(px[i + 2]);
            }
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static int to255(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }

    private static void upload(Identifier id, byte[] png) {
        // NativeImage.read takes a direct buffer, so one is allocated natively and freed in
        // finally on every path.
        ByteBuffer buf = MemoryUtil.memAlloc(png.length);
        try {
            // flip sets the limit to the data's length and rewinds the position, so read sees
            // exactly the PNG bytes.
            buf.put(png).flip();
            NativeImage image = NativeImage.read(buf);
            Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(() -> "Frameback backdrop", image));
        } catch (IOException e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't load the backdrop", e);
        } finally {
            MemoryUtil.memFree(buf);
        }
    }
}
