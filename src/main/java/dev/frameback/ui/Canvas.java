package dev.frameback.ui;

import dev.frameback.ui.render.Gfx;
import dev.frameback.ui.render.Paint;
import dev.frameback.ui.render.ShapeBatch;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Draws in <b>physical window pixels</b> inside one pose push. Coordinates come in as gui units and
 * are scaled by {@link #u}; rounded shapes are queued in a {@link ShapeBatch}, while text and
 * sprite blits flush the batch first so they land above the shapes queued before them.
 */
public final class Canvas {
    public final GuiGraphicsExtractor g;
    public final Font font = Minecraft.getInstance().font;
    public final int guiScale;
    /** Physical pixels per gui unit. */
    public final float u;

    private ShapeBatch shapes = new ShapeBatch();
    private final ArrayDeque<int[]> clips = new ArrayDeque<>(); // clip rects in gui-scale units, passed to the shape batch
    private final ArrayDeque<float[]> scissorRects = new ArrayDeque<>(); // physical scissor rects, for intersecting nested scissors

    private Canvas(GuiGraphicsExtractor g, int guiScale, float u) {
        this.g = g;
        this.guiScale = guiScale;
        this.u = u;
    }

    public static Canvas begin(GuiGraphicsExtractor g) {
        int gs = Gfx.guiScale();
        Gfx.push(g);
        // The pose is scaled down by the gui scale so one unit is one physical pixel; every
        // coordinate is then multiplied by u itself. For example, with gui scale 3 and u = 3, x =
        // 10 lands at pixel 30.
        Gfx.scale(g, 1f / gs);
        // Here u equals the gui scale, so the gui units match the vanilla layout.
        return new Canvas(g, gs, gs);
    }

    /** A canvas drawing at {@code u} physical px per gui unit. */
    public static Canvas begin(GuiGraphicsExtractor g, float u) {
        int gs = Gfx.guiScale();
        Gfx.push(g);
        Gfx.scale(g, 1f / gs);
        return new Canvas(g, gs, u);
    }

    public void end() {
        // Flush before the pop so the queued shapes are drawn inside this canvas's pose.
        flush();
        Gfx.pop(g);
    }

    /** Submit everything batched so far. Called automatically before any blit or scissor change. */
    public void flush() {
        // Submits with the innermost clip, or with null when no scissor is open.
        shapes.submit(g, clips.peekLast());
        shapes = new ShapeBatch();
    }

    // ---------- shapes (gui units in, physical out) ----------

    public void rect(float x, float y, float w, float h, float r, int argb) {
        Paint.roundedRect(shapes, x * u, y * u, w * u, h * u, r * u, argb);
    }

    public void rect(float x, float y, float w, float h, float r, int top, int bottom) {
        Paint.roundedRect(shapes, x * u, y * u, w * u, h * u, r * u, top, bottom);
    }

    public void ring(float x, float y, float w, float h, float r, int top, int bottom) {
        // The rim is half a gui unit thick but never thinner than one physical pixel: 1.5 px at u
        // = 3, and 1 px at u = 1.
        Paint.roundedRing(shapes, x * u, y * u, w * u, h * u, r * u, Math.max(1f, 0.5f * u), top, bottom);
    }

    public void shadow(float x, float y, float w, float h, float r, float spread, float strength) {
        Paint.shadow(shapes, x * u, y * u, w * u, h * u, r * u, spread * u, strength);
    }

    /** A triangle pointing left or right. */
    public void triangle(float x, float y, float w, float h, boolean pointLeft, int argb) {
        Paint.triangle(shapes, x * u, y * u, w * u, h * u, pointLeft, argb);
    }

    /** Up- and down-pointing triangles, built from one-pixel scanline rows. */
    public void triangleUp(float x, float y, float w, float h, int argb) {
        // One row per physical pixel, and at least one row even when h * u rounds to zero. Each
        // row's width follows its centre, so with a height of 4 px the rows sit at t = 0.125,
        // 0.375, 0.625 and 0.875.
        for (int row = 0; row < Math.max(1, Math.round(h * u)); row++) {
            float t = Math.min(1f, (row + 0.5f) / (h * u));
            float half = (w * u) * t / 2f;
            rectPx(x * u + w * u / 2f - half, y * u + row, half * 2f, 1f, argb);
        }
    }

    public void triangleDown(float x, float y, float w, float h, int argb) {
        for (int row = 0; row < Math.max(1, Math.round(h * u)); row++) {
            // This is the mirror of triangleUp, widest at the top.
            float t = 1f - Math.min(1f, (row + 0.5f) / (h * u));
            float half = (w * u) * t / 2f;
            rectPx(x * u + w * u / 2f - half, y * u + row, half * 2f, 1f, argb);
        }
    }

    /** Flat rect straight in physical pixels, no roundness math. */
    public void rectPhysical(float x, float y, float w, float h, int argb) {
        shapes.fill(x, y, x + w, y + h, argb);
    }

    private void rectPx(float x, float y, float w, float h, int argb) {
        shapes.fill(x, y, x + w, y + h, argb);
    }

    /** The glass panel: tint + a top-half sheen + a hairline rim, faded by {@code a}. */
    public void glass(float x, float y, float w, float h, float r, float a) {
        shadow(x, y, w, h, r, 6f, 0.12f * a);
        rect(x, y, w, h, r, Paint.alpha(0xB0141418, a), Paint.alpha(0xC80A0A0C, a));
        rect(x, y, w, h * 0.55f, r, Paint.alpha(0x26FFFFFF, a), 0x00FFFFFF);
        ring(x, y, w, h, r, Paint.alpha(0x80FFFFFF, a), Paint.alpha(0x1CFFFFFF, a));
    }

    // ---------- blits (detour, split the batch) ----------

    /** A texture stretched to {@code w x h}, faded by {@code a}. */
    public void image(Identifier texture, float x, float y, float w, float h, int texW, int texH, float a) {
        flush();
        int px = Math.round(x * u), py = Math.round(y * u);
        int pw = Math.round(w * u), ph = Math.round(h * u);
        Gfx.blitWhole(g, texture, px, py, pw, ph, texW, texH, alpha(-1, a));
    }

    /** A sub-region of a texture (atlases and grids). */
    public void imageRegion(Identifier texture, float x, float y, float w, float h,
                            int u, int v, int rw, int rh, int texW, int texH, float a) {
        flush();
        int px = Math.round(x * this.u), py = Math.round(y * this.u);
        // The size is taken as the rounded right edge minus the rounded left edge, so regions that
        // meet tile without gaps. For example, x = 0.5, w = 1, u = 3 gives px = 2 and right edge
        // 5, so pw = 3.
        int pw = Math.round((x + w) * this.u) - px, ph = Math.round((y + h) * this.u) - py;
        Gfx.blitRegion(g, texture, px, py, pw, ph, u, v, rw, rh, texW, texH, alpha(-1, a));
    }

    /** An icon from the atlas, centred on {@code cx, cy} and tinted with {@code argb}. */
    public void icon(Icon icon, float cx, float cy, float size, int argb) {
        flush();
        int px = Math.round((cx - size / 2f) * u), py = Math.round((cy - size / 2f) * u);
        int ps = Math.round(size * u);
        // the small atlas for icons drawn at 24 physical pixels or less
        int cell = ps <= 24 ? Icon.SMALL : Icon.SIZE;
        Gfx.blitRegion(g, ps <= 24 ? Icon.SMALL_ATLAS : Icon.ATLAS, px, py, ps, ps,
                icon.ordinal() * cell, 0, cell, cell, cell * Icon.values().length, cell, argb);
    }

    // ---------- text ----------

    /** Draws with the vanilla font at an integer scale of the physical size, so glyphs land on the
     *  pixel grid where a fractional scale would blur them. */
    public void text(String s, float x, float cy, float scale, int argb, boolean withShadow) {
        // skip empty and near-invisible text
        if ((argb >>> 24) < 4 || s.isEmpty()) return;
        flush();
        // An integer scale, at least 1.
        int intScale = Math.max(1, Math.round(u * scale));
        Gfx.push(g);
        // Shifts up by 4 scaled font units so that cy lands near the middle of the line.
        Gfx.translate(g, Math.round(x * u), Math.round(cy * u - 4f * intScale));
        Gfx.scale(g, intScale);
        g.text(font, s, 0, 0, argb, withShadow);
        Gfx.pop(g);
    }

    public float width(String s, float scale) {
        // Uses the same integer scale as text(), converted back to gui units. A font width of 20
        // at u = 3 and scale 1 gives 60 px, which is 20 units.
        return font.width(s) * Math.max(1, Math.round(u * scale)) / u;
    }

    public void textCentered(String s, float cx, float cy, float scale, int argb, boolean withShadow) {
        text(s, cx - width(s, scale) / 2f, cy, scale, argb, withShadow);
    }

    public void textRight(String s, float right, float cy, float scale, int argb, boolean withShadow) {
        text(s, right - width(s, scale), cy, scale, argb, withShadow);
    }

    // ---------- scissor (nested scissors intersect) ----------

    /** Intersects with the current clip; undone by {@link #endScissor}. */
    public void scissor(float x0, float y0, float x1, float y1) {
        flush();
        float px0 = x0 * u, py0 = y0 * u, px1 = x1 * u, py1 = y1 * u;
        // intersect with the enclosing scissor so nested content cannot escape it
        float[] outer = scissorRects.peekLast();
        if (outer != null) {
            // Each edge is clamped to stay at least one pixel inside the outer rect, so even a
            // disjoint scissor never ends up empty or inverted.
            px0 = Math.min(Math.max(px0, outer[0]), outer[2] - 1);
            py0 = Math.min(Math.max(py0, outer[1]), outer[3] - 1);
            px1 = Math.max(px0 + 1, Math.min(px1, outer[2]));
            py1 = Math.max(py0 + 1, Math.min(py1, outer[3]));
        }
        // The pushed rect is the one returned by Gfx; endScissor pops this stack and the clip
        // stack together.
        scissorRects.addLast(Gfx.enableScissor(g, px0, py0, px1, py1, guiScale));
        // the same clip in gui-scale units, rounded outward, for the shape batch
        float k = u / guiScale;
        int cx0 = (int) Math.floor(x0 * k), cy0 = (int) Math.floor(y0 * k);
        int cx1 = (int) Math.ceil(x1 * k), cy1 = (int) Math.ceil(y1 * k);
        int[] outerClip = clips.peekLast();
        if (outerClip != null) {
            cx0 = Math.max(cx0, outerClip[0]);
            cy0 = Math.max(cy0, outerClip[1]);
            cx1 = Math.min(cx1, outerClip[0] + outerClip[2]);
            cy1 = Math.min(cy1, outerClip[1] + outerClip[3]);
        }
        // Width and height drop to 0 when the clip lies fully outside the enclosing one.
        clips.addLast(new int[] {cx0, cy0, Math.max(0, cx1 - cx0), Math.max(0, cy1 - cy0)});
    }

    public void endScissor() {
        // Flush first so the queued shapes are still drawn under the inner clip.
        flush();
        g.disableScissor();
        clips.pollLast();
        scissorRects.pollLast();
    }

    // ---------- colour ----------

    public static int alpha(int argb, float a) {
        return Paint.alpha(argb, a);
    }

    public static int lerp(int a, int b, float t) {
        return Paint.lerpColor(a, b, t);
    }
}
