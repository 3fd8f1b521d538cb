package dev.frameback.ui;

import com.mojang.blaze3d.platform.NativeImage;

import dev.frameback.FramebackClient;
import dev.frameback.ui.render.Gfx;

import java.awt.Color;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Draws the mod mark at any size, recoloured to a given accent, from the one bundled icon (no
 * per-colour assets). The recolour keeps each art pixel's brightness and re-points its hue at the
 * accent; near-neutral pixels stay as drawn. A tint of 0 draws the art untouched. The resolved
 * texture is cached per tint, so it is built once per colour, not per frame.
 */
public final class FramebackIcon {

    /** The square edge, in pixels, the mark's texture is built at. */
    public static final int SIZE = 48;

    /**
     * Keyed by the full int passed to get, so each distinct value builds its own texture. Entries
     * are never removed, so each texture lives for the session.
     */
    private static final Map<Integer, Identifier> textures = new HashMap<>();
    /** The bundled icon downsampled once to a working size, as straight (unpremultiplied) ARGB. */
    private static int[] base;
    /**
     * Set once loading throws. After that, get and base return null straight away and never retry
     * the read.
     */
    private static boolean failed;

    private FramebackIcon() {}

    /**
     * A texture of the mark recoloured to {@code argb} (its alpha ignored), sized {@link #SIZE};
     * pass 0 for the untouched art. Uploads a texture on first use per tint.
     * Null when the bundled icon failed to load.
     */
    public static Identifier get(int argb) {
        Identifier cached = textures.get(argb);
        // Once loading has failed there is no entry, so this returns null.
        if (cached != null || failed) {
            return cached;
        }
        int[] src = base();
        if (src == null) {
            return null;
        }
        // Tint 0 uploads the downsampled art itself; recolour always writes to a new array.
        int[] out = argb == 0 ? src : recolour(src, argb);
        cached = Gfx.createTexture("icon/tint_" + Integer.toHexString(argb), out, SIZE, SIZE);
        textures.put(argb, cached);
        return cached;
    }

    /** Draws the mark at {@code size} px and the given alpha through {@link Canvas}. */
    public static void draw(Canvas c, int argb, float x, float y, float size, float alpha) {
        Identifier id = get(argb);
        if (id != null) {
            c.image(id, x, y, size, size, SIZE, SIZE, alpha);
        }
    }

    /**
     * The bundled icon.png, downsampled once to the working {@link #SIZE} so the per-tint
     * {@link #recolour} pass works on the small image (cheap) instead of the full-resolution file.
     */
    private static int[] base() {
        if (base != null || failed) {
            return base;
        }
        try (InputStream in = FramebackIcon.class.getResourceAsStream("/assets/frameback/icon.png")) {
            if (in == null) {
                throw new IllegalStateException("icon.png missing");
            }
            try (NativeImage image = NativeImage.read(in)) {
                int w = image.getWidth(), h = image.getHeight();
                int[] px = new int[SIZE * SIZE];
                for (int y = 0; y < SIZE; y++) {
                    for (int x = 0; x < SIZE; x++) {
                        // Box filter: each output pixel averages a block of source pixels. For w =
                        // 512, x = 0 covers source columns 0..9 and x = 1 covers 10..20. The max
                        // keeps at least one column when the source is narrower than SIZE, e.g. w
                        // = 16, x = 0 gives 0..0.
                        int x0 = x * w / SIZE;
                        int x1 = Math.max(x0 + 1, (x + 1) * w / SIZE);
                        int y0 = y * h / SIZE;
                        int y1 = Math.max(y0 + 1, (y + 1) * h / SIZE);
                        long sa = 0;
                        long sr = 0, sg = 0, sb = 0;
                        int n = 0;
                        for (int yy = y0; yy < y1; yy++) {
                            for (int xx = x0; xx < x1; xx++) {
                                int c = Gfx.getArgb(image, xx, yy);
                                int a = c >>> 24;
                                sa += a;
                                // Colour is weighted by alpha so that fully transparent pixels
                                // don't darken or tint the edges. The sums are divided by sa, not
                                // n.
                                sr += ((c >> 16) & 0xFF) * a;
                                sg += ((c >> 8) & 0xFF) * a;
                                sb += (c & 0xFF) * a;
                                n++;
                            }
                        }
                        // Alpha is the plain mean over all n samples, so a half-transparent block
                        // comes out at about half alpha.
                        int a = (int) (sa / n);
                        // A fully transparent block has sa == 0; it becomes 0 rather than dividing
                        // by zero.
                        px[y * SIZE + x] = sa == 0 ? 0
                                : (a << 24) | ((int) (sr / sa) << 16) | ((int) (sg / sa) << 8)
                                | (int) (sb / sa);
                    }
                }
                base = px;
            }
        } catch (Exception e) {
            failed = true;
            FramebackClient.LOGGER.warn("Frameback: couldn't load the icon for the UI", e);
        }
        return base;
    }

    /** Re-hues {@code src} to the accent hue, keeping each pixel's brightness and alpha; pixels
     *  with little saturation are kept as they are. */
    private static int[] recolour(int[] src, int argb) {
        // Only the accent's RGB is read; its alpha byte plays no part.
        float[] target = Color.RGBtoHSB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, null);
        int[] out = new int[src.length];
        float[] hsb = new float[3];
        for (int i = 0; i < src.length; i++) {
            int c = src[i];
            Color.RGBtoHSB((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, hsb);
            if (hsb[1] < 0.15f) // near-neutral: keep the drawn colour
                out[i] = c;
            else {
                // Source saturation is scaled by the accent's, with a floor of 0.35. A pixel at
                // 0.85 with an accent at 1.0 gives 1.0; with an accent at 0.2 it gives 0.85 * 0.35
                // / 0.85 = 0.35.
                float sat = Math.min(1.0f, hsb[1] * Math.max(0.35f, target[1]) / 0.85f);
                // HSBtoRGB sets alpha to 0xFF, so only its RGB is kept and the source pixel's
                // alpha is put back.
                out[i] = (c & 0xFF000000) | (Color.HSBtoRGB(target[0], sat, hsb[2]) & 0xFFFFFF);
            }
        }
        return out;
    }
}
