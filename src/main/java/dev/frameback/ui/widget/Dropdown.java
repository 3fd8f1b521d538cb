package dev.frameback.ui.widget;

import dev.frameback.ui.Anim;
import dev.frameback.ui.Backdrop;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Icon;
import dev.frameback.ui.render.Spring;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * A shared dropdown list for enum selectors. It opens below the trigger (or above it when there is
 * no room), right-aligned to it, scales + blurs in with an open animation, and closes when you pick
 * an item or click anywhere outside it.
 *
 * <p>Only one can be open at a time.
 */
public final class Dropdown {
    private static final float ROW = 16f;
    private static final float PAD = 4f;

    private static List<String> items = List.of();
    private static int selected;
    private static IntConsumer pick;
    private static float ax, ay, aw, ah;
    private static boolean showing;
    private static float openFor;
    private static final Spring progress = new Spring(320f, 24f, 0f);
    /** The list box last drawn — recorded by {@link #render} so {@link #click} tests exactly what was
     * seen (same x/y/w/h, no re-derivation that could drift). */
    private static final float[] box = new float[4];

    private Dropdown() {}

    /** Opens the list for an anchor rect {@code (ax,ay,aw,ah)} (the closed control's rect). */
    public static void open(List<String> options, int current, IntConsumer onPick,
                            float x, float y, float w, float h) {
        items = options;
        selected = current;
        pick = onPick;
        ax = x;
        ay = y;
        aw = w;
        ah = h;
        showing = true;
        openFor = 0f;
        // Snapping to 0 restarts the open animation, even when a previous list is still fading
        // out.
        progress.snap(0f);
        progress.target = 1f;
    }

    public static boolean active() {
        return showing;
    }

    public static void close() {
        showing = false;
    }

    /** Draws the list (no-op when nothing is showing). Call once per frame, last, so it layers above. */
    public static void render(Canvas c, double mx, double my, float dt, float screenW, float screenH) {
        // After closing, it keeps drawing until the fade drops below 0.01, so the list animates
        // away.
        if (!showing && progress.value < 0.01f) {
            return;
        }
        openFor += dt;
        // The animation is stepped here: spring in while open, linear fade once closed.
        if (showing) {
            progress.update(dt);
        } else {
            // The fade is linear at 5 per second, so a fully open list vanishes in 0.2 s.
            progress.value = Math.max(0f, progress.value - dt * 5f);
        }
        float p = Anim.clamp01(progress.value);
        float w = aw;
        for (String s : items) {
            // The 30 px adds room for the left text inset and the check mark on the right.
            w = Math.max(w, c.width(s, 1f) + 30f);
        }
        float h = items.size() * ROW + PAD * 2;
        // The list goes below only if it fits with a 6 px bottom margin. Otherwise it goes above,
        // clamped to y ≥ 6.
        boolean below = ay + ah + 4 + h <= screenH - 6;
        // The list is right-aligned with the anchor and kept 6 px inside the screen. When it is
        // wider than the screen, the left clamp wins.
        float x = Math.max(6, Math.min(ax + aw - w, screenW - w - 6));
        float y = below ? ay + ah + 4 : Math.max(6, ay - 4 - h);
        box[0] = x;
        box[1] = y;
        box[2] = w;
        box[3] = h;

        // Scale + blur on open: a near-full-size ghost that sharpens as it lands.
        float s = 0.95f + 0.05f * p;
        float dw = w * (1f - s), dh = h * (1f - s);
        float dx = x + dw / 2, dy = y + (below ? -5 : 5) * (1f - p);
        float sw = w - dw, sh = h - dh;

        // Flush pending draws before the frosted backdrop.
        c.flush();
        Backdrop.frost(c, dx, dy, sw, sh, 8f, 0f, 0f, screenW, screenH, p);
        c.rect(dx, dy, sw, sh, 8f, Canvas.alpha(0xEE0C1026, p));

        // Out-of-focus → crisp: each item is drawn twice, offset by the blur amount, under its
        // true position while the animation settles.
        float blur = (1f - p) * 3f;
        for (int i = 0; i < items.size(); i++) {
            float ry = dy + PAD + i * ROW * s;
            // Rows stagger in 25 ms apart and fade over 0.15 s each. When closing, the +1 maxes
            // the stagger so only p drives the fade.
            float ra = p * Anim.clamp01((openFor - i * 0.025f) / 0.15f + (showing ? 0 : 1));
            boolean over = showing && mx >= dx && mx <= dx + sw && my >= ry && my < ry + ROW * s;
            if (i == selected) {
                c.rect(dx + 3, ry, sw - 6, ROW * s, 5f, Canvas.alpha(0x1AFFFFFF, ra));
            } else if (over) {
                c.rect(dx + 3, ry, sw - 6, ROW * s, 5f, Canvas.alpha(0x10FFFFFF, ra));
            }
            // Selected and hovered rows use the text colour; the rest are dimmer.
            int col = i == selected || over ? Style.TEXT : 0xFFC4C8D4;
            float ty = ry + ROW * s / 2;
            if (blur > 0.3f) {
                c.text(items.get(i), dx + 10 - blur, ty, 1f, Canvas.alpha(col, ra * 0.35f), false);
                c.text(items.get(i), dx + 10 + blur, ty, 1f, Canvas.alpha(col, ra * 0.35f), false);
            }
            c.text(items.get(i), dx + 10, ty, 1f, Canvas.alpha(col, ra * (blur > 0.3f ? 0.5f : 1f)), false);
            if (i == selected) {
                c.icon(Icon.CHECK, dx + sw - 11, ty, 8f, Canvas.alpha(Style.TEXT, ra));
            }
        }
    }

    /**
     * Routes a click: picks a row if it landed on one, otherwise closes. Returns {@code true} — a
     * click ANYWHERE while open is consumed, so it never also reaches the control you clicked to close
     * it.
     */
    public static boolean click(double mx, double my) {
        if (!showing) {
            return false;
        }
        // Showing is cleared before the pick callback runs, so a callback that reopens a list is
        // not undone here.
        showing = false;
        if (mx < box[0] || mx > box[0] + box[2]
                || my < box[1] + PAD || my > box[1] + box[3] - PAD) {
            return true; // outside — close, swallow
        }
        // The row is found with the unscaled ROW against the recorded box. For example, my =
        // box[1] + 4 + 20 gives row 1.
        int i = (int) ((my - box[1] - PAD) / ROW);
        if (i >= 0 && i < items.size() && pick != null) {
            pick.accept(i);
        }
        return true;
    }
}
