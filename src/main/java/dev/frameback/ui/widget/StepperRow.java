/*
 * Draws a labelled row whose right side is a button naming the current value, and opens the shared
 * Dropdown when that area is clicked. Each render measures the button, places it and keeps its
 * rect; click passes that rect to Dropdown.open as the anchor. A pick writes the value through the
 * setter, restarts the pop spring and saves the config.
 */
package dev.frameback.ui.widget;

import dev.frameback.FramebackConfig;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.render.Spring;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * A picker for several named values, shown as ONE button that opens a {@link Dropdown} on click.
 */
public final class StepperRow<T> extends Row {
    private final List<T> values;
    private final Function<T, String> name;
    private final Supplier<T> get;
    private final Consumer<T> set;
    private final Spring pop = Anim.bouncy(1f);

    public StepperRow(Component label, Component description, List<T> values,
                      Function<T, String> name, Supplier<T> get, Consumer<T> set) {
        super(label, description);
        this.values = values;
        this.name = name;
        this.get = get;
        this.set = set;
    }

    /**
     * Button rect from the last render, kept so click can anchor the Dropdown to exactly what was
     * drawn.
     */
    private float px, py, pw, ph;

    @Override
    public void render(Canvas c, float x, float y, float w, Ui ui) {
        drawLabel(c, x, y, w, ui);
        pop.update(ui.dt());
        float a = ui.alpha();
        String text = name.apply(get.get());
        pw = c.width(text, 1f) + 24;
        ph = 16;
        px = x + w - 10 - pw;
        py = y + (24 - ph) / 2f;
        boolean hover = ui.over(px, py, pw, ph);
        c.rect(px, py, pw, ph, 6f, Canvas.alpha(hover ? Style.CONTROL_HOVER : Style.CONTROL, a));
        c.ring(px, py, pw, ph, 6f, Canvas.alpha(0x22FFFFFF, a), Canvas.alpha(0x0fffffff, a));
        float s = pop.value;
        c.text(text, px + 7 + (1f - s) * 3f, y + 12f, 1f, Canvas.alpha(Style.TEXT, a * Anim.clamp01(s)), false);
        c.triangleDown(px + pw - 12, py + 6.5f, 6f, 3.5f, Canvas.alpha(Style.MUTED, a));
    }

    @Override
    public boolean click(double mx, double my, float x, float y, float w, int button) {
        // Only the right half of the row's 24-pixel-tall band opens the list; other clicks return
        // false and go elsewhere.
        if (my < y || my > y + 24 || mx < x + w * 0.5f) {
            return false;
        }
        Dropdown.open(values.stream().map(name).toList(), values.indexOf(get.get()),
                i -> {
                    set.accept(values.get(i));
                    // Restarting the spring at 0.3 makes the new label enter 2.1 px to the right
                    // at 30% opacity, then slide left and fade in as pop settles toward 1.
                    pop.value = 0.3f;
                    FramebackConfig.get().save();
                }, px, py, pw, ph);
        return true;
    }
}
