package dev.frameback.ui;

import dev.frameback.compat.Mc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A drawn mouse-cursor arrow, sized relative to the main render target's height.
 */
public final class CursorArrow {
    private CursorArrow() {}

    public static void draw(GuiGraphicsExtractor g, float x, float y) {
        draw(g, x, y, 1f);
    }

    /**
     * {@code drawnLarger} is the factor by which the target is drawn larger; the arrow is shrunk by
     * it so it keeps its size on screen.
     */
    public static void draw(GuiGraphicsExtractor g, float x, float y, float drawnLarger) {
        Canvas c = Canvas.begin(g);
        try {
            int frameH = Mc.mainTarget(Minecraft.getInstance()).height;
            // The arrow is 20 px tall at 1080 rows and scales with the target's height, with a
            // floor of 12 px. A 2160-row target gives 40 px, which is 20 gui units at u = 2.
            float h = Math.max(12f, (frameH / 1080f) * 20f) / c.u / drawnLarger; // arrow height in gui units
            // The outline is shifted up-left and is 1.8 units taller so it shows around the white
            // arrow.
            arrow(c, x - 0.6f, y - 0.9f, h + 1.8f, 0xE6000000); // dark outline, slightly larger, behind the arrow
            arrow(c, x, y, h, 0xFFFFFFFF);
        } finally {
            c.end();
        }
    }

    // one physical row at a time: rows widen up to 72% of the height, then narrow towards the tip
    private static void arrow(Canvas c, float x, float y, float h, int argb) {
        float rows = h * c.u;
        for (int r = 0; r < Math.round(rows); r++) {
            float t = r / rows;
            // Rows widen up to t = 0.72, then narrow to zero at the tip.
            float width = t < 0.72f ? t * 0.72f * h : (1f - t) * 1.8f * h * 0.72f;
            // Near-empty rows are skipped, and the rest are at least one physical pixel wide.
            if (width > 0.05f) c.rectPhysical(x * c.u, y * c.u + r, Math.max(1f, width * c.u), 1f, argb);
        }
    }
}
