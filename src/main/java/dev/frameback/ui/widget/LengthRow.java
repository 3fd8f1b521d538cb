/*
 * Edits a duration in seconds through five preset chips and a slider spanning min to max, both
 * reading and writing the same getter and setter. Render reads the value once, eases each chip's
 * highlight and the knob toward it with springs, and shows it in long form. Clicking a chip sets
 * its preset; clicking near the track starts a drag, and drag maps the pointer to a value snapped
 * to 5 seconds until release clears the flag. Chip and track geometry is recomputed identically in
 * render and click from x, y and w, so the two must change together.
 */
package dev.frameback.ui.widget;

import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.render.Spring;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.network.chat.Component;

/**
 * Recording length: one unit, two ways in. The chips and the slider are the same value drawn
 * differently, so they stay in step and the number is always visible.
 */
public final class LengthRow extends Row {

    /**
     * Preset values in seconds, one chip each.
     */
    private static final int[] PRESETS = {30, 60, 90, 120, 300};

    private final int min, max;
    private final IntSupplier get;
    private final IntConsumer set;
    private final Spring knob;
    private final Spring[] chipOn = new Spring[PRESETS.length];
    private boolean dragging;

    public LengthRow(Component label, int min, int max, IntSupplier get, IntConsumer set) {
        super(label, null);
        this.min = min;
        this.max = max;
        this.get = get;
        this.set = set;
        // The knob and chips start at the current value so the first frame does not slide.
        this.knob = Anim.bouncy(fraction(get.getAsInt()));
        for (int i = 0; i < PRESETS.length; i++) chipOn[i] = Anim.bouncy(PRESETS[i] == get.getAsInt() ? 1f : 0f);
    }

    @Override public float height(Canvas c, float w) { return 72; }

    @Override public void render(Canvas c, float x, float y, float w, Ui ui) {
        float a = ui.alpha();
        int value = get.getAsInt();

        c.text(label.getString(), x + 10, y + 12, 1f, Canvas.alpha(Style.TEXT, a), false);
        c.textRight(longName(value), x + w - 10, y + 12, 1f, Canvas.alpha(Style.MUTED, a), false);

        float cx = x + 10, cw = w - 20, gap = 4;
        // Equal chip widths after four 4-unit gaps; e.g. w=220 gives cw=200 and
        // chipW=(200-16)/5=36.8.
        float chipW = (cw - gap * (PRESETS.length - 1)) / PRESETS.length;
        for (int i = 0; i < PRESETS.length; i++) {
            float bx = cx + i * (chipW + gap), by = y + 22;
            chipOn[i].target = PRESETS[i] == value ? 1f : 0f;
            chipOn[i].update(ui.dt());
            boolean hover = ui.over(bx, by, chipW, 15);
            int fill = Canvas.lerp(hover ? Style.CONTROL_HOVER : Style.CONTROL, Style.ACCENT, Anim.clamp01(chipOn[i].value));
            c.rect(bx, by, chipW, 15, 6, Canvas.alpha(fill, a));
            c.textCentered(shortName(PRESETS[i]), bx + chipW / 2f, by + 7.5f, 1f, Canvas.alpha(Style.TEXT, a), false);
        }

        // Track centre line, 51 below the row top; click uses the same offset.
        float ty = y + 22 + 21 + 8;
        knob.target = fraction(value);
        knob.update(ui.dt());
        c.rect(cx, ty - 1.5f, cw, 3, 1.5f, Canvas.alpha(Style.TRACK, a));
        // The filled part is never narrower than 3 units, even at the minimum.
        c.rect(cx, ty - 1.5f, Math.max(3, cw * knob.value), 3, 1.5f, Canvas.alpha(Style.ACCENT, a));
        float k = dragging ? 11 : 9;
        c.rect(cx + cw * knob.value - k / 2f, ty - k / 2f, k, k, k / 2f, Canvas.alpha(0xFFF5F5F7, a));

        c.text(shortName(min), cx, ty + 11, 1f, Canvas.alpha(Style.FAINT, a), false);
        c.textRight(shortName(max), cx + cw, ty + 11, 1f, Canvas.alpha(Style.FAINT, a), false);
    }

    @Override public boolean click(double mx, double my, float x, float y, float w, int button) {
        float cx = x + 10, cw = w - 20, gap = 4;
        float chipW = (cw - gap * (PRESETS.length - 1)) / PRESETS.length;
        float by = y + 22, ty = y + 22 + 21 + 8;

        if (my >= by && my <= by + 15) {
            // Truncating the offset divided by chip-plus-gap picks the chip, so a point in the gap
            // after a chip counts as that chip, and a point just left of the track truncates to
            // chip 0.
            int i = (int) ((mx - cx) / (chipW + gap));
            if (i >= 0 && i < PRESETS.length) { set.accept(PRESETS[i]); return true; }
        }
        // A 14-unit band around the track starts a drag and applies the pointer position at once.
        if (my >= ty - 7 && my <= ty + 7) { dragging = true; return drag(mx, my, x, y, w); }
        return false;
    }

    @Override public boolean drag(double mx, double my, float x, float y, float w) {
        if (!dragging) return false;
        float cx = x + 10, cw = w - 20;
        double f = Math.max(0, Math.min(1, (mx - cx) / cw));
        // Maps the clamped fraction onto min..max, then rounds to the nearest 5 seconds; e.g. min
        // 10, max 600, f=0.25 gives 157.5, rounded to 158, then 158/5=31.6 rounds to 32, giving
        // 160.
        int seconds = (int) Math.round(min + f * (max - min));
        set.accept(Math.round(seconds / 5f) * 5);
        return true;
    }

    @Override public void release() { dragging = false; }

    /**
     * Maps a value to 0..1 along the track; values outside min..max give a fraction outside that
     * range.
     */
    private float fraction(int v) { return (float) (v - min) / (max - min); }

    private static String shortName(int s) {
        // Whole minutes from 60 up show as minutes, anything else as seconds; 120 gives 2m, 90
        // gives 90s.
        return s % 60 == 0 && s >= 60 ? (s / 60) + "m" : s + "s";
    }

    private static String longName(int s) {
        if (s < 60) return Component.translatable("frameback.time.seconds", s).getString();
        if (s % 60 == 0) return Component.translatable(s == 60 ? "frameback.time.minute" : "frameback.time.minutes", s / 60).getString();
        // Non-whole minutes above 60 show as m:ss, e.g. 90 gives 1:30.
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
