/*
 * Draws two swatch rows: one for each Backdrop.Style and one for each non-material Theme palette,
 * each with a label and a ring marking the active choice. Render reads the active backdrop from
 * Backdrop.style() and the active colour from the config's theme key. It updates per-swatch hover
 * springs and moves the two selection rings with springs. Click uses the same bgX/bgY and
 * dotX/dotY layout helpers, so hit areas line up with what is drawn. A backdrop click stores the
 * lowercased style name and saves the config. A colour click goes through Theme.set.
 */
package dev.frameback.ui.widget;

import dev.frameback.FramebackConfig;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Backdrop;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Theme;
import dev.frameback.ui.render.Spring;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The two theme pickers: a row of backdrop swatches (which backdrop style renders) and a row of
 * colour swatches (the palette).
 */
public final class ThemeRow extends Row {
    private static final float BW = 34, BH = 22, DOT = 14, GAP = 6;
    private static final Backdrop.Style[] STYLES = Backdrop.Style.values();

    private static String name(Backdrop.Style s) {
        return Component.translatable("frameback.backdrop." + s.name().toLowerCase(java.util.Locale.ROOT)).getString();
    }

    /**
     * Only non-material palettes, in Theme.ALL order; indices here line up with the hoverDot
     * springs and with dotX.
     */
    private final List<Theme.Palette> colours = new ArrayList<>();
    private final Spring[] hoverBg = new Spring[STYLES.length];
    private final Spring[] hoverDot;
    // Morphing pills: the active-selection outline glides between swatches like a radio knob.
    private final Spring bgX = Anim.bouncy(-1f), dotX = Anim.bouncy(-1f);

    public ThemeRow(Component label) {
        super(label, null);
        for (Theme.Palette p : Theme.ALL) {
            if (!p.material()) {
                colours.add(p);
            }
        }
        // Material presets aren't offered here — make sure we're not parked on one.
        if (Theme.current().material()) {
            Theme.set("frameback");
        }
        for (int i = 0; i < hoverBg.length; i++) {
            hoverBg[i] = Anim.bouncy(0f);
        }
        // Sized after filtering, so there is one spring per offered colour, not per palette in
        // Theme.ALL.
        hoverDot = new Spring[colours.size()];
        for (int i = 0; i < hoverDot.length; i++) {
            hoverDot[i] = Anim.bouncy(0f);
        }
    }

    @Override
    public float height(Canvas c, float w) {
        // The colour row starts at y+91 and is 14 tall, ending at y+105; the fixed 113 leaves a
        // small margin below.
        return 113f;
    }

    private float bgY(float y) {
        return y + 24 + 11f + 16f;
    }

    private float dotY(float y) {
        return bgY(y) + BH + 18f;
    }

    // Swatches are laid out from the left.
    private float bgX(float x, int i) {
        // Example: with BW 34 and GAP 6, the swatch at i = 2 starts at x+90.
        return x + 10 + i * (BW + GAP);
    }

    private float dotX(float x, int i) {
        return x + 10 + i * 24f;
    }

    @Override
    public void render(Canvas c, float x, float y, float w, Ui ui) {
        float a = ui.alpha();
        Backdrop.Style style = Backdrop.style();
        int dot = 0;
        // If the config theme matches no listed palette, dot stays 0 and the first colour shows as
        // selected.
        for (int i = 0; i < colours.size(); i++) {
            if (colours.get(i).key().equals(FramebackConfig.get().theme)) {
                dot = i;
            }
        }

        c.text(label.getString(), x + 10, y + 12f, 1f, Canvas.alpha(Style.TEXT, a), false);
        // Subtitle: the current backdrop and colour.
        c.text(name(style) + "  ·  "
                        + Component.translatable("frameback.theme." + colours.get(dot).key()).getString(),
                x + 10, y + 24 - 2 + 5.5f, 1f, Canvas.alpha(Style.MUTED, a), false);

        // Section labels: which row is backgrounds, which is colours — no guessing.
        c.text(Component.translatable("frameback.theme.group.backgrounds").getString().toUpperCase(java.util.Locale.ROOT),
                x + 10, bgY(y) - 8f, 1f, Canvas.alpha(Style.FAINT, a), false);
        c.text(Component.translatable("frameback.theme.group.colours").getString().toUpperCase(java.util.Locale.ROOT),
                x + 10, dotY(y) - 8f, 1f, Canvas.alpha(Style.FAINT, a), false);

        // Backdrop swatch row.
        for (int i = 0; i < STYLES.length; i++) {
            float sx = bgX(x, i), sy = bgY(y);
            hoverBg[i].target = ui.over(sx, sy, BW, BH) ? 1f : 0f;
            hoverBg[i].update(ui.dt());
            // Swatches rise up to 1.5 px on hover, but hit tests use the unlifted rect.
            float lift = hoverBg[i].value * 1.5f;
            int[] sw = Backdrop.swatch(STYLES[i]);
            c.shadow(sx, sy - lift, BW, BH, 5f, 3f, 0.3f * a);
            c.rect(sx, sy - lift, BW, BH, 5f, Canvas.alpha(sw[0], a), Canvas.alpha(sw[1], a));
            c.ring(sx, sy - lift, BW, BH, 5f, Canvas.alpha(0x30FFFFFF, a), Canvas.alpha(0x10FFFFFF, a));
            // Only the hovered swatch shows its name, just below it.
            if (ui.over(sx, sy, BW, BH)) {
                c.textCentered(name(STYLES[i]), sx + BW / 2, sy + BH + 7, 1f, Canvas.alpha(Style.MUTED, a), false);
            }
        }

        // Colour swatches — plain circles that grow slightly on hover.
        for (int i = 0; i < colours.size(); i++) {
            Theme.Palette p = colours.get(i);
            float sx = dotX(x, i), sy = dotY(y);
            hoverDot[i].target = ui.over(sx, sy, DOT, DOT) ? 1f : 0f;
            hoverDot[i].update(ui.dt());
            // The circle grows by up to 2 px and is shifted back by half of that, so it grows
            // around its centre. The radius is half its size, so it stays round.
            float g = hoverDot[i].value * 2f;
            c.rect(sx - g / 2, sy - g / 2, DOT + g, DOT + g, (DOT + g) / 2, Canvas.alpha(p.warm(), a),
                    Canvas.alpha(p.accentDeep(), a));
        }
        // The selection outline glides between the two positions like a radio knob.
        bgX.target = bgX(x, style.ordinal());
        dotX.target = dotX(x, dot);
        // Both rings start at -1, which means they have not been placed yet. On the first frame
        // they snap to their targets instead of gliding in from the left edge.
        if (bgX.value < 0f) {
            bgX.snap(bgX.target);
            dotX.snap(dotX.target);
        }
        bgX.update(ui.dt());
        dotX.update(ui.dt());
        c.ring(bgX.value - 3, bgY(y) - 3, BW + 6, BH + 6, 7f, Canvas.alpha(Style.TEXT, a), Canvas.alpha(Style.TEXT, a * 0.6f));
        c.ring(dotX.value - 3, dotY(y) - 3, DOT + 6, DOT + 6, 10f, Canvas.alpha(Style.TEXT, a), Canvas.alpha(Style.TEXT, a * 0.6f));
    }

    @Override
    public boolean click(double mx, double my, float x, float y, float w, int button) {
        for (int i = 0; i < STYLES.length; i++) {
            float sx = bgX(x, i), sy = bgY(y);
            // Hit areas are 2 px larger on each side than the swatch. Backdrops are checked first.
            if (mx >= sx - 2 && mx <= sx + BW + 2 && my >= sy - 2 && my <= sy + BH + 2) {
                // The lowercased enum name is the stored key, the same form name() uses for
                // translation keys.
                FramebackConfig.get().backdrop = STYLES[i].name().toLowerCase(java.util.Locale.ROOT);
                FramebackConfig.get().save();
                return true;
            }
        }
        for (int i = 0; i < colours.size(); i++) {
            float sx = dotX(x, i), sy = dotY(y);
            if (mx >= sx - 2 && mx <= sx + DOT + 2 && my >= sy - 2 && my <= sy + DOT + 2) {
                // This path has no save() call of its own, unlike the backdrop path above.
                Theme.set(colours.get(i).key());
                return true;
            }
        }
        return false;
    }
}
