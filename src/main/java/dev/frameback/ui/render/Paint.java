package dev.frameback.ui.render;

/**
 * Geometry paintouts. ALL corner painting is coverage-based: a pixel gets a partial alpha by how much
 * of it lies inside the rounded shape, so edges blend into whatever is behind them — no hard steps.
 */
public final class Paint {

    private Paint() {
    }

    /** Scales a color's alpha by {@code mul} (0..1). */
    public static int alpha(int argb, float mul) {
        // Clamps mul to 0..1 before scaling, so the result always stays a valid alpha byte.
        // Example: alpha 0xFF at mul 0.5 gives round(127.5) = 128.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0, Math.min(1, mul)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Interpolates each channel, including alpha, on its own without premultiplying. t is not
     * clamped here; rowColor only passes values in 0..1.
     */
    public static int lerpColor(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF, aa = a >>> 24;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF, ba = b >>> 24;
        return (Math.round(aa + (ba - aa) * t) << 24) | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8) | Math.round(ab + (bb - ab) * t);
    }

    /**
     * Anti-aliased coverage of one pixel (column {@code i}, row {@code j} from the shape's top-left,
     * corner {@code r}) inside the rounded shape — 1 fully inside, 0 fully outside, partial on the curve.
     */
    public static float cornerCoverage(int i, int j, float r) {
        // dx and dy are the pixel center's distance from the corner circle's center. They drop to
        // 0 past r, so pixels along straight edges get coverage 1.
        float dx = Math.max(r - (i + 0.5f), 0f);
        float dy = Math.max(r - (j + 0.5f), 0f);
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Signed distance to the curve plus half a pixel. Example: r=4, i=1, j=0 gives d≈4.30 and
        // coverage ≈0.2.
        return Math.max(0f, Math.min(1f, r - d + 0.5f));
    }

    /** Flat-colored rounded rect. */
    public static void roundedRect(ShapeBatch g, float x, float y, float w, float h, float radius, int argb) {
        roundedRect(g, x, y, w, h, radius, argb, argb);
    }

    /** Vertical-gradient rounded rect. Body is solid; each corner is painted pixel-by-pixel with AA. */
    public static void roundedRect(ShapeBatch g, float x, float y, float w, float h, float radius, int topArgb, int bottomArgb) {
        // Both edges are rounded separately, so pw is x1-x0 and not round(w). Shapes that share an
        // edge then meet without a gap.
        int x0 = Math.round(x), y0 = Math.round(y), x1 = Math.round(x + w), y1 = Math.round(y + h);
        int pw = x1 - x0, ph = y1 - y0;
        // The OR of the two alpha bytes is zero only when both colors are fully transparent.
        if (pw <= 0 || ph <= 0 || ((topArgb | bottomArgb) >>> 24) == 0) {
            return;
        }
        // Caps the radius at half the shorter side so opposite corners never overlap. A negative
        // radius becomes 0.
        float r = Math.max(0f, Math.min(radius, Math.min(pw, ph) / 2f));
        // rc is the count of rows and columns the curve touches. Example: r=2.5 gives rc=3.
        int rc = (int) Math.ceil(r);
        // Solid middle band (no corners in it).
        if (ph - 2 * rc > 0) {
            // The gradient ends are sampled at rows rc and ph-rc, so the band lines up with the
            // corner rows' colors.
            g.fill(x0, y0 + rc, x1, y1 - rc, rowColor(topArgb, bottomArgb, rc, ph), rowColor(topArgb, bottomArgb, ph - rc, ph));
        }
        // Corner bands, AA row by row.
        for (int j = 0; j < rc; j++) {
            int rowTop = y0 + j, rowBot = y1 - 1 - j;
            // Stops once the mirrored rows cross, so no row is painted twice.
            if (rowBot < rowTop) {
                break;
            }
            // Count the partially covered pixels at the row's edge.
            int solid = 0;
            // Counts the leading pixels with coverage below 1; the count never exceeds rc+1.
            // Example: r=4, j=0 gives solid=4, with coverages 0, 0.2, 0.69 and 0.96.
            while (solid <= rc && cornerCoverage(solid, j, r) < 1f) {
                solid++;
            }
            paintRow(g, x0, x1, rowTop, solid, j, r, pw, rowColor(topArgb, bottomArgb, j + 0.5f, ph));
            // On an odd height the last corner row is the middle row. Painting it twice would
            // stack the alpha.
            if (rowBot != rowTop) {
                paintRow(g, x0, x1, rowBot, solid, j, r, pw, rowColor(topArgb, bottomArgb, ph - j - 0.5f, ph));
            }
        }
    }

    private static void paintRow(ShapeBatch g, int x0, int x1, int y, int solid, int j, float r, int pw, int color) {
        // Stopping at pw/2 keeps the left and right edge pixels from overlapping on narrow shapes.
        for (int i = 0; i < solid && i < pw / 2; i++) {
            float cov = cornerCoverage(i, j, r);
            if (cov <= 0f) {
                continue;
            }
            int c = alpha(color, cov);
            pixel(g, x0 + i, y, c);
            pixel(g, x1 - 1 - i, y, c);
        }
        if (x0 + solid < x1 - solid) {
            g.fill(x0 + solid, y, x1 - solid, y + 1, color);
        }
    }

    /** Anti-aliased rounded stroke ring (gradient). */
    public static void roundedRing(ShapeBatch g, float x, float y, float w, float h, float radius, float thickness,
                                   int topArgb, int bottomArgb) {
        int x0 = Math.round(x), y0 = Math.round(y), x1 = Math.round(x + w), y1 = Math.round(y + h);
        int pw = x1 - x0, ph = y1 - y0;
        if (pw <= 0 || ph <= 0 || ((topArgb | bottomArgb) >>> 24) == 0) {
            return;
        }
        float r = Math.max(0f, Math.min(radius, Math.min(pw, ph) / 2f));
        int rc = (int) Math.ceil(r);
        // The stroke is at least one pixel wide. The inner radius is r-t, so both curves share one
        // center.
        int t = Math.max(1, Math.round(thickness));
        float ri = Math.max(0f, r - t);
        // Left/right side bars (outside the corner bands).
        if (ph - 2 * rc > 0) {
            int ct = rowColor(topArgb, bottomArgb, rc, ph), cb = rowColor(topArgb, bottomArgb, ph - rc, ph);
            g.fill(x0, y0 + rc, x0 + t, y1 - rc, ct, cb);
            g.fill(x1 - t, y0 + rc, x1, y1 - rc, ct, cb);
        }
        for (int j = 0; j < Math.max(rc, t); j++) {
            int rowTop = y0 + j, rowBot = y1 - 1 - j;
            if (rowBot < rowTop) {
                break;
            }
            int ct = rowColor(topArgb, bottomArgb, j + 0.5f, ph), cb = rowColor(topArgb, bottomArgb, ph - j - 0.5f, ph);
            for (int i = 0; j < rc && i < rc && i < pw / 2; i++) {
                float outer = cornerCoverage(i, j, r);
                // Pixels in the first t columns or rows lie fully in the stroke, so the inner
                // shape covers none of them.
                float in = (i < t || j < t) ? 0f : cornerCoverage(i - t, j - t, ri);
                float cov = outer - in;
                if (cov <= 0f) {
                    continue;
                }
                pixel(g, x0 + i, rowTop, alpha(ct, cov));
                pixel(g, x1 - 1 - i, rowTop, alpha(ct, cov));
                if (rowBot != rowTop) {
                    pixel(g, x0 + i, rowBot, alpha(cb, cov));
                    pixel(g, x1 - 1 - i, rowBot, alpha(cb, cov));
                }
            }
            // top/bottom bars between the corner bands, or between the side bars below them
            int bx = j < rc ? rc : t;
            if (j < t && x0 + bx < x1 - bx) {
                g.fill(x0 + bx, rowTop, x1 - bx, rowTop + 1, ct);
                if (rowBot != rowTop) {
                    g.fill(x0 + bx, rowBot, x1 - bx, rowBot + 1, cb);
                }
            }
        }
    }

    /** Soft dark drop shadow under a rect: layered rounded rects growing outward. */
    public static void shadow(ShapeBatch g, float x, float y, float w, float h, float radius, float spread, float strength) {
        // One layer per pixel of spread, with at least one. Example: strength 0.4 and spread 4
        // give 4 layers of alpha 26 each.
        int layers = Math.max(1, Math.round(spread));
        if (strength <= 0f || layers <= 0) {
            return;
        }
        float perLayer = strength / layers;
        // The largest layer is drawn first. Layers overlap toward the center, so the shadow
        // darkens inward.
        for (int k = layers; k >= 1; k--) {
            int a = Math.max(1, Math.round(255 * perLayer));
            // The color is black with RGB 0. The shadow is shifted down by 15% of spread.
            roundedRect(g, x - k, y - k + spread * 0.15f, w + k * 2, h + k * 2, radius + k, a << 24);
        }
    }

    /**
     * Fills a small triangle with the given bounding box, row by row, with an AA pixel at the end of each row.
     * Pointing left when {@code pointLeft} is true.
     */
    public static void triangle(ShapeBatch g, float x, float y, float w, float h, boolean pointLeft, int argb) {
        int rowStart = (int) Math.floor(y), rowEnd = (int) Math.ceil(y + h);
        float mid = y + h / 2f;
        for (int row = rowStart; row < rowEnd; row++) {
            // Measured at the row center. Example: h=8 and the top row give t = 1 - 3.5/4 = 0.125.
            float t = 1f - Math.abs((row + 0.5f - mid)) / (h / 2f); // 0 at tips, 1 at middle
            if (t <= 0f) {
                continue;
            }
            float len = w * t;
            int full = (int) len;
            float frac = len - full;
            if (pointLeft) {
                // Rows are anchored on the right edge and grow leftward, so the tip points left.
                int right = Math.round(x + w);
                if (full > 0) {
                    g.fill(right - full, row, right, row + 1, argb);
                }
                // Fractions of 0.02 or less are dropped as invisible.
                if (frac > 0.02f) {
                    pixel(g, right - full - 1, row, alpha(argb, frac));
                }
            } else {
                int left = Math.round(x);
                if (full > 0) {
                    g.fill(left, row, left + full, row + 1, argb);
                }
                if (frac > 0.02f) {
                    pixel(g, left + full, row, alpha(argb, frac));
                }
            }
        }
    }

    private static int rowColor(int top, int bottom, float row, int height) {
        // Equal colors skip the lerp, so a flat rect keeps its exact color.
        return top == bottom ? top : lerpColor(top, bottom, Math.max(0f, Math.min(1f, row / height)));
    }

    private static void pixel(ShapeBatch g, int x, int y, int argb) {
        // alpha() can round a faint coverage down to 0; such pixels are skipped.
        if ((argb >>> 24) != 0) {
            g.fill(x, y, x + 1, y + 1, argb);
        }
    }
}
