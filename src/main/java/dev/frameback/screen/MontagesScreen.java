/*
 * Shows saved montages as a grid of cards with thumbnails, and rebuilds a list of click rectangles
 * and their actions while drawing each frame. mouseClicked walks that list in the order it was
 * filled and runs the first action whose rectangle contains the click. A card opens its montage in
 * TimelineScreen, and the delete badge on the hovered card needs two clicks. The new pill opens
 * the library in pick mode, and its callback creates a montage and opens it on the timeline.
 * Closing releases thumbnails and returns to the parent.
 */
package dev.frameback.screen;

import dev.frameback.clip.ClipFormat;
import dev.frameback.edit.Montage;
import dev.frameback.edit.TimelineScreen;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Theme;
import dev.frameback.ui.render.Spring;
import dev.frameback.ui.widget.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The montage library: saved montages with their part counts and lengths. Buttons to make a new one (opens the library in pick mode) and to go back. */
public final class MontagesScreen extends Screen {
    private final Screen parent;
    private final Anim.Clock clock = new Anim.Clock();
    private final Spring open = Anim.bouncy(0f);
    private List<Montage> montages = List.of();
    /**
     * Parallel lists: entry i of hitRects ({x, y, w, h}) pairs with entry i of hits; both are
     * cleared and refilled in drawing order every frame.
     */
    private final List<Runnable[]> hits = new ArrayList<>();
    private final List<float[]> hitRects = new ArrayList<>();
    /**
     * The montage whose delete badge has been clicked once; a second click on the same badge
     * deletes it.
     */
    private Montage confirmDelete;

    public MontagesScreen(Screen parent) {
        super(Component.translatable("frameback.montages.title"));
        this.parent = parent;
    }

    static String t(String key, Object... args) {
        return Component.translatable("frameback.montages." + key, args).getString();
    }

    static String length(double ms) {
        long s = Math.round(ms / 1000.0);
        // Rounds to whole seconds and formats as minutes:seconds with two-digit seconds, so 125400
        // ms gives 125 s and "2:05"; minutes are not capped at 59.
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    @Override
    protected void init() {
        // The list is reloaded from Montage.all() whenever init runs, not on every frame.
        montages = Montage.all();
    }

    private void hit(float x, float y, float w, float h, Runnable action) {
        hitRects.add(new float[] { x, y, w, h });
        hits.add(new Runnable[] { action });
    }

    /** Draws a pill button; returns its left edge so the caller can keep laying out to the left. */
    static float pill(Canvas c, String label, float right, float y, int color, int mx, int my, float a,
            java.util.function.BiConsumer<float[], Runnable> hit, Runnable action) {
        // The pill is the label width plus 18 wide and 18 high, right-aligned at right; hovering
        // blends its colour 15% toward white, and its rectangle is registered through the hit
        // callback.
        float w = c.width(label, 1f) + 18f;
        float x = right - w;
        boolean over = mx >= x && mx <= x + w && my >= y && my <= y + 18f;
        c.rect(x, y, w, 18f, 9f, Canvas.alpha(over ? Canvas.lerp(color, 0xFFFFFFFF, 0.15f) : color, a));
        c.textCentered(label, x + w / 2f, y + 9f, 1f, Canvas.alpha(Style.TEXT, a), false);
        hit.accept(new float[] { x, y, w, 18f }, action);
        return x;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        float dt = clock.tick();
        open.target = 1f;
        open.update(dt);
        Theme.applyStyle();
        float a = Anim.clamp01(open.value);

        float ww = Math.min(560, width - 24f);
        float wh = height - 24f;
        float wx = (width - ww) / 2f, wy = (height - wh) / 2f + (1f - a) * 8f;
        // Clearing before drawing keeps the click rectangles matched to this frame's layout only.
        hits.clear();
        hitRects.clear();

        Canvas c = Canvas.begin(g);
        try {
            c.glass(wx, wy, ww, wh, 18f, a);
            c.text(title.getString(), wx + 18f, wy + 20f, 1.5f, Canvas.alpha(Style.TEXT, a), false);

            BiConsumer<float[], Runnable> h = (r, act) -> hit(r[0], r[1], r[2], r[3], act);
            float bx = wx + ww - 18f, by = wy + 12f;
            // The new pill's returned left edge, minus a 6-pixel gap, becomes the right edge of
            // the back pill.
            bx = pill(c, t("new"), bx, by, 0xFF8B5CF6, mouseX, mouseY, a, h, this::newMontage) - 6f;
            pill(c, t("back"), bx, by, Style.CONTROL, mouseX, mouseY, a, h, this::onClose);

            float top = wy + 44f;
            if (montages.isEmpty()) {
                c.textCentered(t("empty"), width / 2f, top + 50f, 1.5f, Canvas.alpha(Style.TEXT, a), false);
                c.textCentered(t("empty.hint"), width / 2f, top + 72f, 1f, Canvas.alpha(Style.MUTED, a), false);
                // Returning here still runs the finally block, so the canvas is ended; only the
                // two pills are clickable.
                return;
            }
            // Three columns when the window is wider than 420, else two; with ww = 560, cw = (560
            // - 28 - 20) / 3 ≈ 170.7.
            int cols = ww > 420f ? 3 : 2;
            float gap = 10f;
            float cw = (ww - 28f - gap * (cols - 1)) / cols;
            // A 16:9 preview of the montage's opening clip, then the name and the part count and length beneath it.
            float th = cw * 9f / 16f;
            float ch = th + 30f;
            for (int i = 0; i < montages.size(); i++) {
                Montage m = montages.get(i);
                float x = wx + 14f + (i % cols) * (cw + gap);
                float y = top + (i / cols) * (ch + gap);
                // Drawing stops at the first card whose top lies below the window, so later cards
                // are neither drawn nor clickable.
                if (y > wy + wh) break;
                boolean over = mouseX >= x && mouseX <= x + cw && mouseY >= y && mouseY <= y + ch;
                c.rect(x, y, cw, ch, 12f, Canvas.alpha(over ? 0x33FFFFFF : Style.CARD, a));
                // The thumbnail comes from the first part's clip file; with no parts or no
                // thumbnail, a dark placeholder fills the preview area.
                Identifier thumb = m.parts.isEmpty() ? null : Thumbs.get(m.parts.get(0).clipFile());
                if (thumb != null) c.image(thumb, x, y, cw, th, ClipFormat.THUMB_W, ClipFormat.THUMB_H, a);
                else c.rect(x, y, cw, th, 12f, Canvas.alpha(0xFF1C1C1E, a));
                c.text(m.name, x + 10f, y + th + 10f, 1f, Canvas.alpha(Style.TEXT, a), false);
                c.text(t("info", m.parts.size(), length(m.length())), x + 10f, y + th + 21f, 1f, Canvas.alpha(Style.MUTED, a), false);
                if (over) {
                    boolean sure = confirmDelete == m;
                    String label = sure ? t("delete_sure") : "✕";
                    float dw = c.width(label, 1f) + 12f, dx = x + cw - dw - 5f, dy = y + 5f;
                    c.rect(dx, dy, dw, 14f, 7f, Canvas.alpha(sure ? 0xFFFF453A : 0xB0000000, a));
                    c.textCentered(label, dx + dw / 2f, dy + 7f, 1f, Canvas.alpha(Style.TEXT, a), false);
                    // The badge is registered before its card's rectangle, so a click on it takes
                    // the first match and does not open the montage. The first click arms it, and
                    // the second deletes the montage and reloads the list.
                    hit(dx, dy, dw, 14f, () -> {
                        if (confirmDelete == m) {
                            m.delete();
                            montages = Montage.all();
                            confirmDelete = null;
                        } else confirmDelete = m;
                    });
                }
                hit(x, y, cw, ch, () -> minecraft.gui.setScreen(new TimelineScreen(m, this)));
            }
        } finally {
            c.end();
        }
    }

    private void newMontage() {
        // The picker callback receives the chosen clips, makes a montage from them, and goes
        // straight to its timeline with this screen as the parent.
        minecraft.gui.setScreen(LibraryScreen.picker(this, clips -> {
            Montage m = Montage.create(clips);
            minecraft.gui.setScreen(new TimelineScreen(m, this));
        }));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        for (int i = 0; i < hitRects.size(); i++) {
            float[] r = hitRects.get(i);
            if (e.x() >= r[0] && e.x() <= r[0] + r[2] && e.y() >= r[1] && e.y() <= r[1] + r[3]) {
                Theme.click();
                hits.get(i)[0].run();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClose() {
        // Thumbnails loaded for the cards are released before returning to the parent.
        Thumbs.releaseAll();
        minecraft.gui.setScreen(parent);
    }
}
