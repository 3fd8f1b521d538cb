/*
 * Draws a label, then one 16-unit line per option with a radio dot, then an optional hairline and
 * wrapped footer text. Options and names are parallel lists read by index, and the selected option
 * is whichever equals the getter's value, checked with equals on each render. Each option has its
 * own spring that drives the dot's fill colour and inner white dot. A click anywhere across a
 * line's full width passes that option to the setter, and the display follows on the next render
 * through the getter.
 */
package dev.frameback.ui.widget;

import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.render.Spring;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * A vertical option list: a label, then each choice on its own line with a radio dot, then
 * optional explanatory text.
 */
public final class ChoiceRow<T> extends Row {

    private static final float OPTION_H = 16;

    private final List<T> options;
    private final List<Component> names;
    private final Supplier<T> get;
    private final Consumer<T> set;
    /**
     * One spring per option, started at 1 for the option selected at construction so the first
     * frame does not animate in.
     */
    private final Spring[] dots;
    private final Component footer;

    public ChoiceRow(Component label, List<T> options, List<Component> names,
                     Supplier<T> get, Consumer<T> set, Component footer) {
        super(label, null);
        this.options = options;
        this.names = names;
        this.get = get;
        this.set = set;
        this.footer = footer;
        this.dots = new Spring[options.size()];
        for (int i = 0; i < dots.length; i++) dots[i] = Anim.bouncy(options.get(i).equals(get.get()) ? 1f : 0f);
    }

    @Override public float height(Canvas c, float w) {
        // 24 for the label, 16 per option, then 4 without a footer or 8 plus 11 per wrapped footer
        // line; e.g. 3 options and a 2-line footer give 24+48+8+22=102.
        return 24 + options.size() * OPTION_H + (footer == null ? 4 : 8 + wrapLines(c, footer.getString(), w - 20) * 11);
    }

    @Override public void render(Canvas c, float x, float y, float w, Ui ui) {
        drawLabel(c, x, y, w, ui);
        // Options start 20 below the row top; click uses the same start so its hit bands line up
        // with the drawn lines.
        float oy = y + 24 - 4;
        for (int i = 0; i < options.size(); i++) {
            boolean selected = options.get(i).equals(get.get());
            dots[i].target = selected ? 1f : 0f;
            dots[i].update(ui.dt());

            float cx = x + 10 + 6, cy = oy + 8;
            float on = Anim.clamp01(dots[i].value);
            c.rect(cx - 6, cy - 6, 12, 12, 6, Canvas.alpha(Canvas.lerp(Style.TRACK, Style.ACCENT, on), ui.alpha()));
            // The inner dot scales with the raw spring value and is skipped below 0.2 units, so a
            // nearly-off dot draws nothing.
            float d = 4.5f * dots[i].value;
            if (d > 0.2f) c.rect(cx - d / 2f, cy - d / 2f, d, d, d / 2f, Canvas.alpha(0xFFFFFFFF, ui.alpha()));

            c.text(names.get(i).getString(), cx + 11, cy, 1f, Canvas.alpha(Style.TEXT, ui.alpha()), false);
            oy += OPTION_H;
        }
        if (footer != null) {
            float fy = oy + 6;
            c.rect(x + 10, fy - 3, w - 20, 0.5f, 0, Canvas.alpha(Style.HAIRLINE, ui.alpha()));
            for (String line : wrap(c, footer.getString(), w - 20)) {
                c.text(line, x + 10, fy + 5.5f, 1f, Canvas.alpha(Style.MUTED, ui.alpha()), false);
                fy += 11;
            }
        }
    }

    @Override public boolean click(double mx, double my, float x, float y, float w, int button) {
        float oy = y + 24 - 4;
        for (int i = 0; i < options.size(); i++) {
            if (my >= oy && my < oy + OPTION_H && mx >= x && mx <= x + w) {
                set.accept(options.get(i));
                return true;
            }
            oy += OPTION_H;
        }
        return false;
    }
}
