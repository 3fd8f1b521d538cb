package dev.frameback.edit;

import dev.frameback.clip.ClipMeta;
import dev.frameback.replay.ClipReader;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.widget.Style;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleConsumer;
import net.minecraft.client.gui.screens.Screen;

public final class TimelineScreen extends Screen implements ReplayHost {

    private float sideX;
    private float sideW;
    private float k = 1.0F;
    /**
     * 0 lists clips, 1 effects, 3 has no list items, and other values list transitions.
     */
    private int tab;
    private List<Path> library = List.of();
    private float libraryScroll;

    private enum Drag {
        NONE, SLIDER, TEXT_POS, MARKER, SCROLLBAR, NEW_CLIP, NEW_FX, NEW_TRANSITION,
        MOVE_PART, TRIM_LEFT, TRIM_RIGHT, MOVE_FX, FX_LEFT, FX_RIGHT,
        MOVE_TEXT, TEXT_LEFT, TEXT_RIGHT, PLAYHEAD, SPLIT_SIDE, SPLIT_TIMELINE, MOVE_PANEL }
    private Drag drag = Drag.NONE;
    /** Last pointer x. */
    private double mouseX;

    /** Active slider drag. */
    private float sliderX, sliderW, sliderY;
    private DoubleConsumer slider;

    /** One labeled slider row (name left, value right, draggable bar). */
    private float sliderRow(Canvas c, String label, String valueText, double at,
                            DoubleConsumer set,
                            float x, float y, float w) {
        if (!label.isEmpty()) c.text(label, x, y + 4, 1, Style.MUTED, false);
        if (!valueText.isEmpty())
            c.textRight(valueText, x + w, y + 4, 1, Style.TEXT, false);
        float barY = y + 14, f = (float) Math.max(0, Math.min(1, at));
        // A slider has no id, so the active one is recognised by the geometry stored when the drag
        // began. The y check allows half a pixel of tolerance for float drift.
        boolean on = drag == Drag.SLIDER && sliderX == x && slider != null
                && sliderW == w && Math.abs(sliderY - barY) < 0.5f;
        c.rect(x, barY + 3, w, 4, 2, 0x33FFFFFF);
        c.rect(x, barY + 3, w * f, 4, 2, Style.ACCENT);
        // The 10 px handle is centred on the fill end, so at f = 0 and f = 1 it reaches 5 px past
        // the bar.
        c.rect(x + w * f - 5, barY, 10, 10, 5, on ? 0xFFFFFFFF : 0xFFE8E8EA);
        hit(x - 4, barY - 3, w + 8, 16, () -> {
            before(); drag = Drag.SLIDER; sliderX = x; sliderW = w; sliderY = barY; slider = set;
            // The click applies a value at once, as a 0..1 fraction of the bar. For x = 100, w =
            // 200 and mouseX = 150, it sets 0.25.
            set.accept(Math.max(0, Math.min(1, (mouseX - x) / w)));
        });
        // Each row takes 30 px, so callers chain rows by passing this return value as the next y.
        return y + 30;
    }

    /** Procedural glyph per catalog item; {@code a} fades multi-layer glyphs. */
    private static void icon(Canvas c, String item, boolean fx, float cx, float cy, float a) {
        int white = Canvas.alpha(0xFFFFFFFF, a);
        // Transition glyphs and effect glyphs are separate sets, so the same id draws differently
        // depending on fx.
        if (!fx) {
            switch (item) {
                case "fade" -> {
                    c.rect(cx - 6, cy - 4, 7, 7, 1.5f, white);
                    c.rect(cx - 1, cy - 2, 7, 7, 1.5f, Canvas.alpha(0xFFFFFFFF, a * 0.45f));
                }
                case "flash" -> {
                    c.triangle(cx - 3, cy - 6, 6, 7, false, white);
                    c.triangle(cx - 2, cy - 1, 6, 7, true, white);
                }
                case "zoom" -> {
                    c.ring(cx - 6, cy - 6, 12, 12, 2, white, white);
                    c.rect(cx - 2, cy - 2, 4, 4, 1, white);
                }
                case "black" -> {
                    c.rect(cx - 6, cy - 5, 12, 10, 2, white); // a film frame...
                    c.rect(cx - 4, cy - 3, 8, 6, 1, 0xFF000000); // ...opened to black
                }
                case "circle" -> c.ring(cx - 6, cy - 6, 12, 12, 6, white, white);
                case "pixel" -> {
                    for (int i = 0; i < 4; i++)
                        c.rect(cx - 6 + (i % 2) * 7, cy - 6 + (i / 2) * 7, 5, 5, 1,
                                Canvas.alpha(0xFFFFFFFF, a * (i % 3 == 0 ? 1f : 0.5f)));
                }
                case "wipe" -> {
                    c.rect(cx - 6, cy - 5, 6, 10, 1, white); // one scene, half shown
                    c.rect(cx, cy - 5, 6, 10, 1, Canvas.alpha(0xFFFFFFFF, a * 0.35f));
                }
                // Any transition id without its own glyph falls back to the straight-cut glyph.
                default -> { // straight cut: A | arrow | B
                    c.rect(cx - 6, cy - 1, 8, 2, 1, white);
                    c.triangle(cx + 1, cy - 4, 5, 8, false, white); // the head, pointing at B
                }
            }
            return;
        }
        // effects
        switch (item) {
            case "shake" -> {
                for (int i = -1; i <= 1; i++)
                    c.rect(cx - 5 + (i == 0 ? 1.5f : 0), cy + i * 3.5f - 0.75f, 9, 1.5f, 0.75f, white);
            }
            case "zoom" -> {
                c.ring(cx - 5, cy - 5, 8, 8, 4, white, white);
                c.rect(cx + 1.5f, cy + 1.5f, 4, 1.8f, 0.9f, white);
            }
            case "flash" -> {
                c.rect(cx - 0.75f, cy - 6, 1.5f, 12, 0.75f, white);
                c.rect(cx - 6, cy - 0.75f, 12, 1.5f, 0.75f, white);
                c.rect(cx - 2, cy - 2, 4, 4, 2, white);
            }
            case "fade" -> {
                c.ring(cx - 5.5f, cy - 5.5f, 11, 11, 5.5f, white, white);
                c.rect(cx - 5.5f, cy - 5.5f, 5.5f, 11, 5.5f, white);
            }
            case "fadein", "fadeout" -> {
                for (int i = 0; i < 4; i++) {
                    // The four bars step through alpha 0.25, 0.5, 0.75 and 1. A fade-out draws
                    // them in reverse order.
                    float lvl = item.equals("fadein") ? (i + 1) / 4f : (4 - i) / 4f;
                    c.rect(cx - 6 + i * 3, cy - 5, 3, 10, 0.5f, Canvas.alpha(0xFFFFFFFF, a * lvl));
                }
            }
            case "zoomin" -> {
                c.ring(cx - 6, cy - 6, 12, 12, 2, white, white);
                c.ring(cx - 3, cy - 3, 6, 6, 1, white, white);
            }
            case "blur" -> {
                for (int i = -1; i <= 1; i++)
                    c.rect(cx - 2 + i * 4, cy - 2, 4, 4, 2,
                            Canvas.alpha(0xFFFFFFFF, a * (i == 0 ? 1f : 0.45f)));
            }
            case "vignette" -> {
                c.rect(cx - 6, cy - 5, 12, 10, 3, white); // a film frame...
                c.rect(cx - 3.5f, cy - 2.5f, 7, 5, 2.5f, 0xFF000000); // ...dark edges
            }
            case "bars" -> {
                c.rect(cx - 6, cy - 5, 12, 2.5f, 0.5f, white);
                c.rect(cx - 6, cy + 2.5f, 12, 2.5f, 0.5f, white);
                c.rect(cx - 6, cy - 1.5f, 12, 3, 0.5f, Canvas.alpha(0xFFFFFFFF, a * 0.3f));
            }
            case "rgbsplit" -> {
                c.rect(cx - 6, cy - 4, 8, 8, 2, Canvas.alpha(0xFFFF4060, a));
                c.rect(cx - 2, cy - 4, 8, 8, 2, Canvas.alpha(0xCC40A0FF, a));
            }
            case "fisheye" -> {
                c.ring(cx - 6, cy - 6, 12, 12, 6, white, white);
                c.ring(cx - 3, cy - 3, 6, 6, 3, white, white);
            }
            case "glow" -> {
                c.rect(cx - 6, cy - 6, 12, 12, 6, Canvas.alpha(0xFFFFFFFF, a * 0.35f));
                c.rect(cx - 3, cy - 3, 6, 6, 3, white);
            }
            case "dim" -> c.rect(cx - 6, cy - 6, 12, 12, 3, Canvas.alpha(0xFF000000, a * 0.8f));
            case "exposure" -> {
                c.rect(cx - 6, cy - 6, 12, 12, 6, Canvas.alpha(0xFF2A2418, a));
                c.rect(cx - 4, cy - 4, 8, 8, 4, white);
            }
            case "flicker" -> {
                c.rect(cx - 6, cy - 5, 4, 10, 1, white);
                c.rect(cx - 1, cy - 5, 4, 10, 1, Canvas.alpha(0xFFFFFFFF, a * 0.4f));
                c.rect(cx + 4, cy - 5, 3, 10, 1, white);
            }
            case "glint" -> {
                c.rect(cx - 7, cy - 0.75f, 14, 1.5f, 0, white);
                c.rect(cx - 0.75f, cy - 7, 1.5f, 14, 0, white);
                c.rect(cx - 2, cy - 2, 4, 4, 2, white);
            }
            case "rays" -> {
                for (int i = 0; i < 8; i++) {
                    // This places 8 dots 45° apart on a radius of 5 px.
                    double ang = i * Math.PI / 4;
                    c.rect(cx + (float) Math.cos(ang) * 5 - 1, cy + (float) Math.sin(ang) * 5 - 1, 2, 2, 1, white);
                }
                c.rect(cx - 2, cy - 2, 4, 4, 2, white);
            }
            case "datamix" -> {
                for (int i = 0; i < 4; i++)
                    c.rect(cx - 6 + (i % 2) * 6, cy - 6 + (i / 2) * 6, 6, 6, 0,
                            Canvas.alpha(i % 3 == 0 ? 0xFFFF6FA0 : 0xFF6FA0FF, a));
            }
            case "vhs" -> {
                for (int i = 0; i < 4; i++)
                    c.rect(cx - 6, cy - 5 + i * 3, 12, 1.5f, 0,
                            Canvas.alpha(0xFFFFFFFF, a * (i % 2 == 0 ? 1f : 0.5f)));
            }
            case "zoomblur" -> {
                for (int i = 0; i < 3; i++)
                    c.ring(cx - 2 - i * 2, cy - 2 - i * 2, 4 + i * 4, 4 + i * 4, 2 + i * 2,
                            Canvas.alpha(0xFFFFFFFF, a * (1f - i * 0.3f)),
                            Canvas.alpha(0xFFFFFFFF, a * (1f - i * 0.3f)));
            }
            default -> {
                // Effect ids starting with "preset_" get a star. Any other unknown id gets a "T".
                if (item.startsWith("preset_")) {
                    c.textCentered("★", cx, cy, 1.25f, Canvas.alpha(0xFFFFD60A, a), false);
                } else {
                    c.text("T", cx - 2.5f, cy, 1.25f, white, false);
                }
            }
        }
    }

    /** Clip filename timestamp -> a readable "Jul 15 · 14:32" date, else the bare name. */
    private static String when(Path clip) {
        String name = clip.getFileName().toString();
        try {
            // Only the first 19 characters are parsed, the length of the "yyyy-MM-dd_HH-mm-ss"
            // pattern. A shorter name or a non-matching prefix throws a RuntimeException and takes
            // the fallback. Month names follow the default locale.
            LocalDateTime d = LocalDateTime.parse(name.substring(0, 19),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            return d.format(DateTimeFormatter.ofPattern("MMM d · HH:mm"));
        } catch (RuntimeException e) {
            return name.replace(".fbclip", "");
        }
    }

    /** Shared clip -> metadata cache. */
    private static final Map<Path, ClipMeta> META
            = new ConcurrentHashMap<>();

    /** Cached clip metadata, or null until it has been read in the background. */
    private static ClipMeta meta(Path clip) {
        var cached = META.get(clip);
        // A placeholder with durationMs 0 is stored before the read starts, so later calls see the
        // key and start no second read. If the read throws or yields null, the placeholder stays
        // and this clip keeps returning null.
        if (cached == null && !META.containsKey(clip)) {
            META.put(clip, new ClipMeta()); // claim it
            CompletableFuture.runAsync(() -> {
                try {
                    var m = ClipReader.readMeta(clip);
                    if (m != null) META.put(clip, m);
                } catch (IOException ignored) { }
            });
        }
        // The first call always returns null, and so does any call that still sees the
        // placeholder.
        return cached == null || cached.durationMs == 0 ? null : cached;
    }

    /** Cuts the end of {@code s} and adds an ellipsis to fit {@code maxW} px. */
    private static String trim(Canvas c, String s, float maxW) {
        if (c.width(s, 1) <= maxW) return s;
        while (s.length() > 1 && c.width(s + "…", 1) > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    /** Panel item under the pointer: a clip Path, "fx:"/"tr:" + id, or null. */
    private Object panelItemAt(double mx, double my) {
        float x = sideX, w = sideW, top = listTop();
        // A 4 px inset on each side keeps the panel edges from picking an item.
        if (sideW <= 0 || mx < x + 4 || mx > x + w - 4 || my < top || my > listBottom())
            return null;
        if (tab == 3) return null; // this tab has no list items
        if (tab == 0) {
            // Library rows are 44 px tall and the scroll offset is in the same pixels. With my -
            // top = 100 and scroll 0, this picks index 2.
            int i = (int) ((my - top + libraryScroll) / 44.0);
            return i >= 0 && i < library.size() ? library.get(i) : null;
        }
        String[] items = tab == 1 ? FX_ITEMS : Montage.TRANSITIONS;
        // Effect and transition rows are 33 px tall. Any tab other than 0, 1 or 3 lists
        // transitions.
        int i = (int) ((my - top + libraryScroll) / 33.0);
        // The prefix lets the caller tell an effect id from a transition id, because some ids such
        // as "zoom", "flash" and "fade" exist in both lists.
        return i >= 0 && i < items.length ? (tab == 1 ? "fx:" : "tr:") + items[i] : null;
    }

}
