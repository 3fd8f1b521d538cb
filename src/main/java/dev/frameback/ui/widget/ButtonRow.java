/*
 * Draws a row with an optional label, a pill-shaped button whose size and fill spring toward a
 * hover state, and an optional muted value squeezed in to the left of the button. Render stores
 * the button's left edge and width in bx and bw, and click tests against those stored values, so a
 * click is only judged correctly against the layout of the latest render.
 */
package dev.frameback.ui.widget;

import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.render.Spring;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** An optional label and value with a single action button. */
public final class ButtonRow extends Row {

    private final Supplier<String> value;
    private final Component button;
    private final Runnable action;
    private final boolean danger;
    private final Spring hover = Anim.bouncy(0f);
    /**
     * Button left edge and width, written by render and read by click; both stay zero until the
     * first render.
     */
    private float bx, bw;

    public ButtonRow(Component label, Supplier<String> value, Component button, Runnable action, boolean danger) {
        super(label, null);
        this.value = value;
        this.button = button;
        this.action = action;
        this.danger = danger;
    }

    @Override public void render(Canvas c, float x, float y, float w, Ui ui) {
        float a = ui.alpha();
        if (label != null) drawLabel(c, x, y, w, ui);

        String text = button.getString();
        bw = c.width(text, 1f) + 16;
        // Without a label the button sits at the left padding; with one it is right-aligned 10
        // units in from the right edge.
        bx = label == null ? x + 10 : x + w - 10 - bw;
        float by = y + 4;
        hover.target = ui.over(bx, by, bw, 16) ? 1f : 0f;
        hover.update(ui.dt());

        int base = danger ? 0x33FF453A : Style.CONTROL;
        int lit = danger ? 0x66FF453A : Style.CONTROL_HOVER;
        float grow = hover.value;
        // The raw spring value widens the rect by grow on each side and raises it by grow/2 at top
        // and bottom, while the colour blend uses the value clamped to 0..1.
        c.rect(bx - grow, by - grow / 2f, bw + grow * 2, 16 + grow, 6, Canvas.alpha(Canvas.lerp(base, lit, Anim.clamp01(hover.value)), a));
        c.textCentered(text, bx + bw / 2f, by + 8, 1f, Canvas.alpha(Style.TEXT, a), false);

        if (value != null) {
            // Space between the label (or the left padding) and the button, less an 8-unit gap;
            // e.g. x=0, label width 40 and bx=200 give 200-8-(10+50)=132.
            float room = bx - 8 - (x + 10 + (label == null ? 0 : c.width(label.getString(), 1) + 10));
            String v = value.get();
            if (c.width(v, 1) > room) {
                while (v.length() > 1 && c.width("…" + v, 1) > room) v = v.substring(1);
                v = room < 12 ? "" : "…" + v;
            }
            c.textRight(v, bx - 8, y + 12, 1f, Canvas.alpha(Style.MUTED, a), false);
        }
    }

    @Override public boolean click(double mx, double my, float x, float y, float w, int button) {
        float by = y + 4;
        if (mx >= bx && mx <= bx + bw && my >= by && my <= by + 16) { action.run(); return true; }
        return false;
    }
}
