/*
 * Base for settings rows: holds a label and optional description, supplies a default height and
 * label drawing, and defines input hooks that return false or do nothing unless overridden. Height
 * and drawLabel both wrap the description at 62% of the row width with the same helper, so the
 * reported height matches the lines drawn. The boolean hooks return true when a row handled the
 * event.
 */
package dev.frameback.ui.widget;

import dev.frameback.compat.Input;
import dev.frameback.ui.Canvas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** One line in a card. Each subclass knows how to draw and react to itself. */
public abstract class Row {

    protected final Component label, description;

    protected Row(Component label, Component description) {
        this.label = label;
        this.description = description;
    }

    /** The row's natural height: 24 plus the wrapped description lines. */
    public float height(Canvas c, float w) {
        return Style.ROW_H + (description == null ? 0 : wrapLines(c, description.getString(), w * 0.62f) * Style.DESC_H);
    }

    public abstract void render(Canvas c, float x, float y, float w, Ui ui);

    public boolean click(double mx, double my, float x, float y, float w, int button) { return false; }

    public boolean drag(double mx, double my, float x, float y, float w) { return false; }

    public void release() {}

    public boolean key(Input.Key e) { return false; }

    protected void drawLabel(Canvas c, float x, float y, float w, Ui ui) {
        c.text(label.getString(), x + Style.PAD, y + 12, 1f, Canvas.alpha(Style.TEXT, ui.alpha()), false);
        if (description != null) {
            float ly = y + Style.ROW_H - 3;
            // Description lines start just below the 24-unit label band and step by DESC_H,
            // matching the height calculation.
            for (String line : wrap(c, description.getString(), w * 0.62f)) {
                c.text(line, x + Style.PAD, ly + 5.5f, 1f, Canvas.alpha(Style.MUTED, ui.alpha()), false);
                ly += Style.DESC_H;
            }
        }
    }

    static int wrapLines(Canvas c, String text, float maxW) {
        return wrap(c, text, maxW).size();
    }

    /**
     * Greedy word wrap on single spaces: a word joins the line while it stays within maxW,
     * otherwise the line is flushed and the word starts a new one, so a single word wider than
     * maxW stays unbroken on its own line. An empty text yields no lines.
     */
    static List<String> wrap(Canvas c, String text, float maxW) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (c.width(candidate, 1f) > maxW && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }
}
