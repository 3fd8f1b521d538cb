package dev.frameback.ui.widget;

import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Theme;
import dev.frameback.ui.render.Spring;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * The on/off control. Its look is picked by {@link Theme}: a lever with an indicator lamp, a
 * crystal lens, or a plain sliding pill.
 */
public final class ToggleRow extends Row {

    private final BooleanSupplier get;
    private final Consumer<Boolean> set;
    private final Spring knob;
    private final Spring hover = Anim.bouncy(0f);

    public ToggleRow(Component label, Component description, BooleanSupplier get, Consumer<Boolean> set) {
        super(label, description);
        this.get = get;
        this.set = set;
        // Starts at the current state so the switch does not animate when the screen opens.
        this.knob = Anim.bouncy(get.getAsBoolean() ? 1f : 0f);
    }

    @Override public void render(Canvas c, float x, float y, float w, Ui ui) {
        drawLabel(c, x, y, w, ui);
        // Read every frame, so a value changed elsewhere still animates.
        knob.target = get.getAsBoolean() ? 1f : 0f;
        knob.update(ui.dt());

        // A 26 x 15 switch, 10 px in from the right and centred in the 24 px label band, which
        // puts sy at y + 4.5.
        float sw = 26, sh = 15, sx = x + w - 10 - sw, sy = y + (24 - sh) / 2;
        hover.target = ui.over(sx, sy, sw, sh) ? 1f : 0f;
        hover.update(ui.dt());
        // The bouncy spring can overshoot 0..1. Colours and glow use the clamped value, while
        // geometry uses the raw one so the knob can bounce.
        float on = Anim.clamp01(knob.value);
        float a = ui.alpha();

        switch (Theme.target().toggle()) {
            case LEVER -> {
                // A base plate, a handle that slides and tilts with the knob, and a lamp that
                // lights up (with a soft glow) as the toggle turns on.
                c.rect(sx, sy + 3, sw, sh - 3, 2, Canvas.alpha(0xFF6E6E6E, a), Canvas.alpha(0xFF4A4A4A, a));
                c.rect(sx + 1, sy + 4, sw - 2, 1, 0, Canvas.alpha(0x40FFFFFF, a));
                // The handle base travels from sx + 5 to sx + 17.
                float lx = sx + 5 + (sw - 14) * knob.value;
                float tilt = (knob.value - 0.5f) * 6f;      // -3..3 px of diagonal
                c.rect(lx + 2 - tilt * 0.5f, sy - 2 + hover.value * -1f, 2.5f, 8, 1f, Canvas.alpha(0xFF8B6A3E, a));
                c.rect(lx + 2 + tilt * 0.5f, sy + 4, 2.5f, 6, 1f, Canvas.alpha(0xFF6E5230, a));
                c.rect(sx + sw - 6, sy + sh / 2, 4, 4, 2, Canvas.alpha(Canvas.lerp(0xFF4A1010, 0xFFFF2B2B, on), a));
                if (on > 0.05f) c.rect(sx + sw - 9, sy + sh / 2 - 3, 10, 10, 5, Canvas.alpha(0xFFFF2B2B, a * 0.25f * on));
            }
            case CRYSTAL -> {
                // A tinted track with a sheen on top, and a faceted knob with a highlight.
                c.rect(sx, sy, sw, sh, sh / 2, Canvas.alpha(Canvas.lerp(Style.TRACK, Style.ACCENT, on * 0.85f), a));
                c.rect(sx + 2, sy + 1.5f, sw - 4, sh / 2 - 1, sh / 4, Canvas.alpha(0x26FFFFFF, a));
                // The knob is 12 px, or 13 when hovered, with a 1.5 px margin at both ends of the
                // track.
                float k = sh - 3 + hover.value, kx = sx + 1.5f + (sw - k - 3) * knob.value, ky = sy + (sh - k) / 2;
                c.rect(kx, ky, k, k, 3, Canvas.alpha(0xFFF3E8FF, a), Canvas.alpha(0xFFC9A6F5, a));
                c.rect(kx + 2, ky + 2, k / 2 - 1, k / 2 - 1, 1.5f, Canvas.alpha(0xB0FFFFFF, a));
                // A spark on the knob, strongest halfway through the switch.
                float flash = on * (1f - on) * 4f;
                if (flash > 0.05f) {
                    float cx = kx + k / 2, cy = ky + k / 2, s = 7 * flash;
                    c.rect(cx - s, cy - 0.5f, s * 2, 1, 0.5f, Canvas.alpha(0xFFFFFFFF, a * flash));
                    c.rect(cx - 0.5f, cy - s, 1, s * 2, 0.5f, Canvas.alpha(0xFFFFFFFF, a * flash));
                }
            }
            default -> {
                c.rect(sx, sy, sw, sh, sh / 2, Canvas.alpha(Canvas.lerp(Style.TRACK, Style.ACCENT, on), a));
                float k = sh - 3 + hover.value, kx = sx + 1.5f + (sw - k - 3) * knob.value;
                c.rect(kx, sy + (sh - k) / 2, k, k, k / 2, Canvas.alpha(0xFFF5F5F7, a));
            }
        }
    }

    @Override public boolean click(double mx, double my, float x, float y, float w, int button) {
        // Only the 24 px label band, across the full width, toggles the switch. The description
        // below it does not.
        if (my < y || my > y + 24) return false;
        // Flips the stored value, not the animated knob.
        set.accept(!get.getAsBoolean());
        return true;
    }
}
