/*
 * Draws the label through Row and a muted, right-aligned value fetched from the supplier on each
 * render; it keeps Row's input handlers, which do nothing.
 */
package dev.frameback.ui.widget;

import dev.frameback.ui.Canvas;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** A non-interactive label/value row. */
public final class InfoRow extends Row {

    private final Supplier<String> value;

    public InfoRow(Component label, Supplier<String> value) {
        super(label, null);
        this.value = value;
    }

    @Override public void render(Canvas c, float x, float y, float w, Ui ui) {
        drawLabel(c, x, y, w, ui);
        c.textRight(value.get(), x + w - 10, y + 12, 1f, Canvas.alpha(Style.MUTED, ui.alpha()), false);
    }
}
