package dev.frameback.edit;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Icon;
import dev.frameback.ui.widget.Style;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import net.minecraft.client.gui.screens.Screen;

/**
 * Timeline editor for a montage.
 */
public final class TimelineScreen extends Screen implements ReplayHost {

    private final Montage montage;
    private final Anim.Clock clock = new Anim.Clock();

    private Montage.Part selPart;
    private Montage.Fx selFx;
    private Montage.Part selTr; // the part whose transition is being edited
    private Montage.Text selText; // selected text layer
    private boolean selMusic; // music settings are open
    private boolean typing; // whether the selected text is being typed into
    private float libraryScroll;

    // -1 is the "off" swatch; the others are plain RGB.
    private static final int[] AMB_COLORS = {
            -1, 0xFF8A3D, 0xFF6EC7, 0x9B5CFF, 0x3B8BFF, 0x3DD6C6,
            0x7DFF6B, 0xFF3B3B, 0x14142A};
    private static final int[] AMB_TIMES = {-1, 0, 6000, 12000, 18000};
    private static final String[] AMB_WEATHER = {null, "clear", "rain", "thunder"};

    /** Top and bottom of the clipped area being drawn, or null outside of it. */
    private float[] hitClip;

    /** Content height of the ambience panel, measured during the previous draw. */
    private float ambienceHeight;

    /** Scroll offset of the controls panel. */
    private float controlsScroll;

    /** How far the panel can scroll, measured during the previous frame. */
    private float controlsMax;

    /** Flow height of the controls, measured during the previous frame. */
    private float controlsHeight;

    /** Top of the scrolled controls body. */
    private float controlsTop;

    /** Flow height measured for the panel body currently being drawn. */
    private float controlsMeasured;

    private void drawAmbience(Canvas c, float x, float top, float w, float bottom, float panelBottom) {
        Montage.Ambience a = montage.ambience;
        float lx = x + 12;
        float cw = w - 24;
        // Clamps against the height measured on the previous draw, so a change in content size
        // takes effect one frame late. The outer max keeps the scroll at 0 when the content is
        // shorter than the area.
        libraryScroll = Math.max(0, Math.min(libraryScroll,
                Math.max(0, ambienceHeight - (bottom - top))));
        float y0 = top - libraryScroll;
        float y = y0;

        // The body scrolls inside the clipped area.
        c.scissor(x, top, x + w, bottom);
        // Hit areas registered while this is set fall inside the clipped band. The finally block
        // clears it even if drawing throws.
        hitClip = new float[] {top, bottom};
        try {
            y = chips(c, t("amb.time") + "  ·  " + (a.time < 0
                            ? t("amb.recorded") : clock(a.time)),
                    lx, y, cw, AMB_TIMES.length,
                    i -> t("amb.time." + i), i -> AMB_TIMES[i] == a.time,
                    i -> a.time = AMB_TIMES[i]);
            // The slider spans one in-game day of 24000 ticks.
            y = sliderRow(c, "", "", a.time < 0 ? 0.0 : a.time / 24000.0,
                    v -> a.time = (int) Math.round(v * 23999), lx, y - 12, cw);
            y = chips(c, t("amb.weather"), lx, y, cw, AMB_WEATHER.length,
                    i -> t("amb.weather." + i), i -> Objects.equals(AMB_WEATHER[i], a.weather),
                    i -> a.weather = AMB_WEATHER[i]);

            // A negative colour means the setting is off, so its amount is hidden.
            y = swatches(c, t("amb.sky"), lx, y, a.sky, v -> a.sky = v);
            if (a.sky >= 0) {
                y = sliderRow(c, t("amb.amount"), Math.round(a.skyAmount * 100) + "%",
                        a.skyAmount, v -> a.skyAmount = (float) v, lx, y, cw);
            }
            y = swatches(c, t("amb.fog"), lx, y, a.fog, v -> a.fog = v);
            if (a.fog >= 0) {
                y = sliderRow(c, t("amb.amount"), Math.round(a.fogAmount * 100) + "%",
                        a.fogAmount, v -> a.fogAmount = (float) v, lx, y, cw);
            }
            y = swatches(c, t("amb.tint"), lx, y, a.tint, v -> a.tint = v);
            if (a.tint >= 0) {
                y = sliderRow(c, t("amb.amount"), Math.round(a.tintAmount * 100) + "%",
                        a.tintAmount, v -> a.tintAmount = (float) v, lx, y, cw);
            }

            // Slider position 0.5 is the middle, which snaps to zero.
            y = sliderRow(c, t("amb.brightness"), (a.brightness > 0 ? "+" : "")
                            + Math.round(a.brightness * 100) + "%", (a.brightness + 1f) / 2f,
                    v -> a.brightness = (float) (Math.abs(v - 0.5) < 0.03
                            ? 0 : v * 2 - 1), lx, y, cw);
        } finally {
            hitClip = null;
            c.endScissor();
        }

        // Stored for the next frame's scroll clamp, with 4 of bottom padding.
        ambienceHeight = y - y0 + 4;
        // Reset sits in the footer, outside the scrolled body.
        button(c, t("amb.reset"), x + (w + c.width(t("amb.reset"), 1) + 16) / 2f,
                panelBottom - 20, Style.CONTROL, true, () -> {
                    // before() runs ahead of the change so it sees the old state. Every edit here
                    // follows the same before, change, changed() order.
                    before();
                    montage.ambience = new Montage.Ambience();
                    changed();
                });
    }

    /** Time of day in hours and minutes for a tick count. */
    private static String clock(int ticks) {
        // Tick 0 is 06:00 and 1000 ticks are one hour, wrapping at 24 hours. For example, 6000
        // gives 12:00 and 18000 gives 00:00.
        int minutes = (int) ((ticks / 1000.0 + 6) * 60) % (24 * 60);
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    private float chips(Canvas c, String label, float x, float y, float w, int n,
            IntFunction<String> name, IntPredicate on, IntConsumer pick) {
        c.text(label, x, y + 4, 1, Style.MUTED, false);
        y += 12;
        float gap = 4;
        // n chips share the width minus n - 1 gaps. For example, w = 200 and n = 4 gives chips 47
        // wide. n must be at least 1.
        float cwid = (w - gap * (n - 1)) / n;
        float h = 16;
        for (int i = 0; i < n; i++) {
            float cx = x + i * (cwid + gap);
            boolean sel = on.test(i);
            float sink = keycap(c, cx, y, cwid, h, 8,
                    sel ? Style.ACCENT : 0xFF3A3A3C, true);
            c.textCentered(trim(c, name.apply(i), cwid - 4), cx + cwid / 2, y + h / 2 + sink,
                    1, sel ? Style.TEXT : Style.MUTED, false);
            // The lambda needs an effectively final copy of the loop index.
            final int ii = i;
            hit(cx, y, cwid, h, () -> {
                before();
                pick.accept(ii);
                changed();
            });
        }
        return y + h + 10;
    }

    private float swatches(Canvas c, String label, float x, float y, int current,
            IntConsumer pick) {
        c.text(label, x, y + 4, 1, Style.MUTED, false);
        y += 12;
        float sw = 18;
        float gap = 5;
        for (int i = 0; i < AMB_COLORS.length; i++) {
            int col = AMB_COLORS[i];
            float sx = x + i * (sw + gap);
            // Matches by exact value, so only -1 highlights the off swatch. Any other negative
            // colour highlights nothing.
            if (col == current) {
                c.rect(sx - 2, y - 2, sw + 4, sw + 4 + 2, 7, Style.ACCENT);
            }
            // -1 is the "off" swatch.
            float sink = keycap(c, sx, y, sw, sw, 6,
                    col < 0 ? 0xFF2C2C2E : 0xFF000000 | col, true);
            if (col < 0) {
                // A dash marks the off swatch.
                c.rect(sx + 3, y + sw / 2 - 1 + sink, sw - 6, 2, 1, Style.MUTED);
            }
            hit(sx, y, sw, sw, () -> {
                before();
                pick.accept(col);
                changed();
            });
        }
        return y + sw + 10;
    }

    private boolean controls() {
        // A selection counts only while its object is still in the montage, so a selection left
        // over from a removed item opens no panel.
        return (selMusic && montage.music != null) || (selPart != null && indexOf(selPart) >= 0)
                || (selFx != null && montage.effects.contains(selFx))
                || (selText != null && montage.texts.contains(selText))
                || (selTr != null && indexOf(selTr) >= 0 && selTr.transition != null);
    }

    private void drawControls(Canvas c, float x, float y, float w, float h) {
        // The body scrolls inside the clipped area.
        float full = Math.max(h, controlsHeight + 30);
        controlsMax = full - h;
        controlsScroll = Math.max(0, Math.min(controlsScroll, controlsMax));
        float top = y - controlsScroll;
        controlsTop = top;

        // Footer row position while the body is drawn.
        controlsPinned = top + full - 22;
        // Reset before drawing. The finally block copies it into controlsHeight for the next
        // frame.
        controlsMeasured = 0;

        c.scissor(x, y, x + w, y + h);
        hitClip = new float[] {y, y + h};
        try {
            drawControlsBody(c, x, top, w, full);
        } finally {
            hitClip = null;
            controlsPinned = -1;
            controlsHeight = controlsMeasured;
            c.endScissor();
        }
    }

    /** Y of the footer row while the controls are drawn, -1 otherwise. */
    private float controlsPinned = -1;

    private boolean moreMenu;

    private boolean keepMore;

    private float moreX;

    /**
     * Order sets priority when several selections are live: text, then music, then clip, then
     * effect or transition.
     */
    private void drawControlsBody(Canvas c, float x, float y, float w, float h) {
        if (selText != null && montage.texts.contains(selText)) {
            drawTextControls(c, x, y, w, h);
            return;
        }
        if (selMusic && montage.music != null) {
            drawMusicControls(c, x, y, w, h);
            return;
        }
        if (selPart != null && indexOf(selPart) >= 0) {
            drawClipControls(c, x, y, w, h);
            return;
        }
        boolean fx = selFx != null && montage.effects.contains(selFx);
        // Reaching here assumes a live transition selection, as checked by controls(). Otherwise
        // selTr or its transition would be null.
        String type = fx ? selFx.type : selTr.transition;

        c.rect(x + 10, y + 9, 18, 18, 5, fxColor(fx ? type : "transition"));
        icon(c, type, fx, x + 19, y + 18, 1);
        c.text(t((fx ? "fx." : "tr.") + type), x + 34, y + 14, 1, Style.TEXT, false);
        c.text(t("controls"), x + 34, y + 24, 1, Style.MUTED, false);

        iconButton(c, Icon.CLOSE, x + w - 8, y + 10, Style.CONTROL, true, t("close"),
                this::clearSelection);

        float cy = y + 40;
        float lx = x + 12;
        float cw = w - 24;

        if (fx) {
            Montage.Fx f = selFx;
            cy = sliderRow(c, t("ctl.length"),
                    f.length / 1000.0 < 1 ? Math.round(f.length) + " ms"
                            : String.format(Locale.ROOT, "%.1f s", f.length / 1000.0),
                    (f.length - 80) / 2920.0, v -> f.length = 80 + v * 2920, lx, cy, cw);

            // Coloured effects use the amount as opacity.
            boolean colour = Montage.coloured(type);
            String strength = colour ? "ctl.opacity" : switch (type) {
                case "blur" -> "ctl.blur";
                case "bars" -> "ctl.bars";
                case "vignette" -> "ctl.darkness";
                case "zoomin" -> "ctl.zoom";
                default -> "ctl.strength";
            };
            cy = sliderRow(c, t(strength), Math.round(f.amount * 100) + "%",
                    colour ? f.amount : f.amount / 2, v -> f.amount = (float) (colour ? v : v * 2), lx, cy, cw);
            if (type.equals("shake") || type.equals("zoom")) {
                cy = sliderRow(c, t("ctl.speed"), Math.round(f.speed * 100) + "%",
                        (f.speed - 0.25) / 2.75, v -> f.speed = (float) (0.25 + v * 2.75), lx, cy, cw);
            } else if (colour) {
                c.text(t("ctl.color"), lx, cy + 4, 1, Style.MUTED, false);
                cy += 12;
                float sw = 18;
                for (int i = 0; i < Montage.COLORS.length; i++) {
                    String col = Montage.COLORS[i];
                    float sx = lx + i * (sw + 6);
                    if (col.equals(Montage.colorOf(f))) {
                        c.rect(sx - 2, cy - 2, sw + 4, sw + 4 + 2, 7, Style.ACCENT);
                    }
                    keycap(c, sx, cy, sw, sw, 6, 0xFF000000 | Montage.rgb(col), true);
                    hit(sx, cy, sw, sw, () -> {
                        before();
                        f.color = col;
                        changed();
                    });
                }
                cy += sw + 10;
            }
            button(c, t("ctl.reset"), lx + cw, y + h - 22, Style.CONTROL, true, () -> {
                before();
                f.amount = 1;
                f.speed = 1;
                f.color = null;
                // Restores the defaults for this effect type. A null colour is what colorOf sees
                // after a reset.
                f.length = Montage.defaultLength(f.type);
                changed();
            });
        } else {
            Montage.Part p = selTr;
            c.text(t("ctl.type"), lx, cy + 4, 1, Style.MUTED, false);
            cy += 12;
            float chipW = (cw - 6) / 2;
            float chipH = 16;
            for (int i = 0; i < Montage.TRANSITIONS.length; i++) {
                String tr = Montage.TRANSITIONS[i];
                // Two columns: i % 2 picks the column and i / 2 the row.
                float cx = lx + (i % 2) * (chipW + 6);
                float ry = cy + (i / 2) * (chipH + 4);
                boolean on = tr.equals(p.transition);
                float sink = keycap(c, cx, ry, chipW, chipH, 8,
                        on ? Style.ACCENT : 0xFF3A3A3C, true);
                c.textCentered(t("tr." + tr), cx + chipW / 2, ry + chipH / 2 + sink, 1,
                        on ? Style.TEXT : Style.MUTED, false);
                hit(cx, ry, chipW, chipH, () -> {
                    before();
                    p.transition = tr;
                    changed();
                });
            }
            // Rounds the row count up, so 5 transitions take 3 rows.
            cy += ((Montage.TRANSITIONS.length + 1) / 2) * (chipH + 4) + 6;
            cy = sliderRow(c, t("ctl.duration"), Math.round(p.transitionMs) + " ms",
                    (p.transitionMs - 100) / 1400.0, v -> p.transitionMs = 100 + v * 1400, lx, cy, cw);
            if (p.transition.equals("slide") || p.transition.equals("wipe")) {
                c.text(t("ctl.direction"), lx, cy + 4, 1, Style.MUTED, false);
                cy += 12;
                // Four buttons share the width minus three gaps of 6. The arrow labels are indexed
                // by position, so they assume DIRECTIONS has at most four entries in that order.
                float dw = (cw - 18) / 4;
                for (int i = 0; i < Montage.DIRECTIONS.length; i++) {
                    String d = Montage.DIRECTIONS[i];
                    float dx = lx + i * (dw + 6);
                    boolean on = d.equals(p.direction);
                    float sink = keycap(c, dx, cy, dw, chipH, 8,
                            on ? Style.ACCENT : 0xFF3A3A3C, true);
                    c.textCentered(new String[]{"←", "→", "↑", "↓"}[i], dx + dw / 2,
                            cy + chipH / 2 + sink, 1, on ? Style.TEXT : Style.MUTED, false);
                    hit(dx, cy, dw, chipH, () -> {
                        before();
                        p.direction = d;
                        changed();
                    });
                }
            }
            button(c, t("ctl.remove"), lx + cw, y + h - 22, 0xFF5A2328, true, () -> {
                before();
                p.transition = null;
                // Drops the selection together with the transition it pointed at.
                selTr = null;
                changed();
            });
        }
    }

    /** Header shared by the music panel and the clip panel. */
    private void controlsHeader(Canvas c, float x, float y, float w,
            int color, String title) {
        c.rect(x + 10, y + 9, 18, 18, 5, color);
        c.text(trim(c, title, w - 80), x + 34, y + 14, 1, Style.TEXT, false);
        c.text(t("controls"), x + 34, y + 24, 1, Style.MUTED, false);
        iconButton(c, Icon.CLOSE, x + w - 8, y + 10, Style.CONTROL, true, t("close"),
                this::clearSelection);
    }

    /**
     * Locale.ROOT keeps the decimal point as '.' whatever the user's locale. For example, 1234
     * gives "1.2 s" and 999.6 gives "1000 ms".
     */
    private static String ms(double v) {
        return v < 1000 ? Math.round(v) + " ms"
                : String.format(Locale.ROOT, "%.1f s", v / 1000.0);
    }

    private void drawMusicControls(Canvas c, float x, float y, float w, float h) {
        controlsHeader(c, x, y, w, 0xFF1F8F5A, Path.of(montage.music).getFileName().toString());
        c.icon(Icon.MUSIC, x + 19, y + 18, 10, Style.TEXT);

        float cy = y + 40;
        float lx = x + 12;
        float cw = w - 24;
        // Keeps the slider range at least one second long.
        double song = Math.max(1000, MusicPreview.lengthMs());
        cy = sliderRow(c, t("ctl.song_start"), ms(montage.musicStart),
                montage.musicStart / song,
                // Snap to 10 ms steps.
                v -> montage.musicStart = Math.round(v * song / 10.0) * 10.0, lx, cy, cw);
        cy = sliderRow(c, t("ctl.song_volume"), Math.round(montage.musicVolume * 100) + "%",
                montage.musicVolume, v -> {
                    montage.musicVolume = (float) v;
                    // Pushed to the preview at once so the change is heard while dragging.
                    MusicPreview.setVolume(montage.musicVolume);
                }, lx, cy, cw);
        cy = sliderRow(c, t("ctl.game_volume"), Math.round(montage.gameVolume * 100) + "%",
                montage.gameVolume, v -> montage.gameVolume = (float) v, lx, cy, cw);
        cy = sliderRow(c, t("ctl.fade_in"),
                montage.musicFadeIn == 0 ? t("ctl.off") : ms(montage.musicFadeIn),
                montage.musicFadeIn / 8000.0, v -> montage.musicFadeIn = Math.round(v * 80) * 100.0, lx, cy, cw);
        cy = sliderRow(c, t("ctl.fade_out"),
                montage.musicFadeOut == 0 ? t("ctl.off") : ms(montage.musicFadeOut),
                montage.musicFadeOut / 8000.0, v -> montage.musicFadeOut = Math.round(v * 80) * 100.0, lx, cy, cw);

        float bx = button(c, t("ctl.remove"), lx + cw, y + h - 22, 0xFF5A2328, true, () -> {
            before();
            montage.music = null;
            selMusic = false;
            changed();
        });
        // bx is the left edge of the remove button, so this one sits 6 to its left.
        button(c, t("music.change"), bx - 6, y + h - 22, Style.CONTROL, true, this::pickMusic);
    }

    private void drawClipControls(Canvas c, float x, float y, float w, float h) {
        Montage.Part p = selPart;
        controlsHeader(c, x, y, w, 0xFF6E56CF, when(p.clipFile()));

        float cy = y + 40;
        float lx = x + 12;
        float cw = w - 24;

        // Speed is read from column 2 of the first row, and the slider writes the same value to
        // every row. With no rows it shows 1.
        float speed = p.rows.isEmpty() ? 1 : (float) p.rows.get(0)[2];
        cy = sliderRow(c, t("ctl.speed"), fmt(speed), (speed - 0.25) / 1.75, v -> {
            // Snap to steps of 0.05.
            double sp = Math.round((0.25 + v * 1.75) * 20) / 20.0;
            for (double[] r : p.rows) {
                r[2] = sp;
            }
            layout();
        }, lx, cy, cw);

        // Taken at draw time. Each fade is capped at half of it so fade in and fade out together
        // never exceed the clip. For example, a 2000 ms clip caps each fade at 1000.
        double len = p.length();
        cy = sliderRow(c, t("ctl.fade_in"), p.fadeIn == 0 ? t("ctl.off") : ms(p.fadeIn),
                p.fadeIn / 3000.0, v -> p.fadeIn = Math.min(len / 2, Math.round(v * 30) * 100.0), lx, cy, cw);
        cy = sliderRow(c, t("ctl.fade_out"), p.fadeOut == 0 ? t("ctl.off") : ms(p.fadeOut),
                p.fadeOut / 3000.0, v -> p.fadeOut = Math.min(len / 2, Math.round(v * 30) * 100.0), lx, cy, cw);
        c.text(t("ctl.clip_hint"), lx, cy + 6, 1, Style.FAINT, false);
    }

    private void drawTextControls(Canvas c, float x, float y, float w, float h) {
        Montage.Text tx = selText;
        c.rect(x + 10, y + 9, 18, 18, 5, fxColor("text"));
        icon(c, "text", true, x + 19, y + 18, 1);
        // An empty text is shown as a single space.
        c.text(trim(c, tx.text.isEmpty() ? " " : tx.text, w - 80), x + 34, y + 14, 1, Style.TEXT, false);
        c.text(t("controls"), x + 34, y + 24, 1, Style.MUTED, false);
        iconButton(c, Icon.CLOSE, x + w - 8, y + 10, Style.CONTROL, true, t("close"),
                this::clearSelection);

        float cy = y + 40;
        float lx = x + 12;
        float cw = w - 24;

        // Toggles typing into the text.
        float bw = c.width(typing ? t("text.done") : t("text.edit"), 1) + 16;
        button(c, typing ? t("text.done") : t("text.edit"), lx + bw, cy,
                Style.ACCENT, true, () -> typing = !typing);
        cy += 26;

        cy = sliderRow(c, t("ctl.length"), String.format(Locale.ROOT, "%.1f s", tx.length / 1000.0),
                (tx.length - 200) / 9800.0, v -> tx.length = 200 + v * 9800, lx, cy, cw);
        cy = sliderRow(c, t("ctl.size"), Math.round(tx.size * 100) + "%",
                (tx.size - 0.5) / 2.5, v -> tx.size = (float) (0.5 + v * 2.5), lx, cy, cw);

        // Preset placements, centred horizontally.
        float[] spots = {0.12f, 0.5f, 0.75f};
        cy = chips(c, t("ctl.position") + "  ·  " + t("ctl.drag_text"), lx, cy, cw, 3,
                i -> t("ctl.position." + i), i -> tx.x == 0.5f && tx.y == spots[i],
                i -> { tx.x = 0.5f; tx.y = spots[i]; });

        c.text(t("ctl.color"), lx, cy + 4, 1, Style.MUTED, false);
        cy += 12;
        float sw = 18;
        for (int i = 0; i < Montage.COLORS.length; i++) {
            // Text colour is kept as RGB without alpha, so it compares directly with the palette
            // value.
            int col = Montage.rgb(Montage.COLORS[i]);
            float sx = lx + i * (sw + 6);
            if (col == tx.color) {
                c.rect(sx - 2, cy - 2, sw + 4, sw + 4 + 2, 7, Style.ACCENT);
            }
            keycap(c, sx, cy, sw, sw, 6, 0xFF000000 | col, true);
            hit(sx, cy, sw, sw, () -> {
                before();
                tx.color = col;
                changed();
            });
        }
    }

}
