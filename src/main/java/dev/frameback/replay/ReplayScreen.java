/*
 * Draws the playback overlay for the current replay session and turns mouse and key input into
 * session calls. Each frame extractRenderState sets spring targets from shared state, steps every
 * spring by the clock's delta, then draws the badge, bar and menu in that order on one Canvas.
 * drawBar stores the export and edit chip positions it computes, and mouseClicked hit-tests
 * against them. Other hit areas are recomputed from the same constants. Scrubbing is split across
 * mouseClicked, mouseDragged and mouseReleased, sharing scrubbing and scrubTarget.
 */
package dev.frameback.replay;

import dev.frameback.FramebackConfig;
import dev.frameback.edit.EditorScreen;
import dev.frameback.export.Exports;
import dev.frameback.screen.LibraryScreen;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Theme;
import dev.frameback.ui.render.Spring;
import dev.frameback.ui.widget.Style;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The replay UI: a badge, a playback bar and a pause menu, all animated on springs. The bar sinks
 * away after a while without input during playback.
 */
public final class ReplayScreen extends Screen {
    /**
     * The bar is BAR_W wide at most, and its bottom edge sits BAR_MARGIN above the bottom of the
     * screen.
     */
    private static final float BAR_W = 420f, BAR_H = 46f, BAR_MARGIN = 66f;
    private static final float IDLE_HIDE_MS = 2500f;
    private static final int WHITE = 0xFFFFFFFF, MUTED = 0xFF98989F;

    private final Spring bar = Anim.bouncy(0f);
    private final Spring badge = Anim.bouncy(0f);
    private final Spring menu = Anim.bouncy(0f);
    private final Spring knob = Anim.bouncy(0f);
    private final Spring playHover = Anim.bouncy(0f);
    private final Spring[] menuHover = {Anim.bouncy(0f), Anim.bouncy(0f), Anim.bouncy(0f)};
    private final Anim.Clock clock = new Anim.Clock();

    /**
     * Starting 1500 ms in the future means the bar first hides 2500 + 1500 = 4000 ms after the
     * screen opens if there is no input.
     */
    private long lastInputMs = System.currentTimeMillis() + 1500;
    private boolean menuOpen;
    /**
     * Written by drawBar on every drawn frame and read by mouseClicked, because chip widths depend
     * on the translated text. Zero widths mean the bar has not been drawn yet.
     */
    private float exportX, exportY, exportW, editX, editW;

    private boolean scrubbing;
    /**
     * Session time under the cursor while scrubbing, or -1 when idle.
     */
    private double scrubTarget = -1;

    private float time;

    public ReplayScreen() {
        super(Component.translatable("frameback.replay.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // no background, the replayed world stays visible
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ReplaySession s = ReplaySession.current();
        // With no session left there is nothing to control, so the screen closes itself.
        if (s == null) {
            onClose();
            return;
        }
        float dt = clock.tick();
        time += dt;
        Theme.current();

        // The bar only hides while playing, with no scrub or menu in progress, so a paused replay
        // keeps its controls on screen.
        boolean idle = System.currentTimeMillis() - lastInputMs > IDLE_HIDE_MS && !s.paused() && !scrubbing && !menuOpen;
        bar.target = idle ? 0f : 1f;
        badge.target = 1f;
        menu.target = menuOpen ? 1f : 0f;
        bar.update(dt);
        badge.update(dt);
        menu.update(dt);
        knob.update(dt);
        playHover.update(dt);
        for (Spring h : menuHover) h.update(dt);

        Canvas c = Canvas.begin(g);
        try {
            if (FramebackConfig.get().showReplayBadge) drawBadge(c, s);
            drawBar(c, s, mouseX, mouseY);
            drawMenu(c, mouseX, mouseY);
        } finally {
            c.end();
        }
    }

    private void drawBadge(Canvas c, ReplaySession s) {
        float a = Anim.clamp01(badge.value);
        String label = Component.translatable("frameback.replay.badge").getString();
        String detail = s.clipLabel();
        // Padding, dot slot, label, gap, detail and right padding add up to the glass width, so
        // the pill fits its text.
        float w = 8 + 16 + c.width(label, 1f) + 8 + c.width(detail, 1f) + 12;
        // At badge.value 0 the badge sits 20 units above its resting place and slides down as the
        // spring settles.
        float x = 8, y = 8 - (1f - badge.value) * 20f;
        c.glass(x, y, w, 20, 10, a);
        // The dot's opacity factor swings between 0.1 and 1.0.
        float pulse = 0.55f + 0.45f * (float) Math.sin(time * 4f);
        c.rect(x + 9, y + 7, 6, 6, 3, Canvas.alpha(0xFFFF453A, a * pulse));
        c.text(label, x + 21, y + 10, 1f, Canvas.alpha(WHITE, a), false);
        c.text(detail, x + 21 + c.width(label, 1f) + 8, y + 10, 1f, Canvas.alpha(MUTED, a), false);
    }

    private void drawBar(Canvas c, ReplaySession s, int mouseX, int mouseY) {
        float a = Anim.clamp01(bar.value);
        // A nearly invisible bar is skipped entirely, which also leaves the stored chip positions
        // from the last drawn frame.
        if (a < 0.01f) return;
        // Keeps 12 units of margin on each side on narrow screens.
        float w = Math.min(BAR_W, width - 24);
        float x = (width - w) / 2f;
        // While hiding, the bar slides up to 24 units down as it fades.
        float y = height - BAR_MARGIN - BAR_H + (1f - bar.value) * 24f;
        c.glass(x, y, w, BAR_H, 16, a);

        float bs = 24 + 3 * playHover.value;
        // The circle grows by 3 while hovered and shifts 1.5 to stay centred, but the hover test
        // on the next line uses the fixed 24 by 24 area.
        float bx = x + 12 - 1.5f * playHover.value, by = y + 7 - 1.5f * playHover.value;
        boolean overPlay = mouseX >= x + 12 && mouseX <= x + 36 && mouseY >= y + 7 && mouseY <= y + 31;
        playHover.target = overPlay ? 1f : 0f;
        c.rect(bx, by, bs, bs, bs / 2f, Canvas.alpha(overPlay ? 0x40FFFFFF : 0x24FFFFFF, a));
        float cx = bx + bs / 2f, cy = by + bs / 2f;
        if (s.paused()) {
            c.triangle(cx - 3.5f, cy - 5f, 9f, 10f, false, Canvas.alpha(WHITE, a));
        } else {
            c.rect(cx - 4.5f, cy - 5f, 3f, 10f, 1f, Canvas.alpha(WHITE, a));
            c.rect(cx + 1.5f, cy - 5f, 3f, 10f, 1f, Canvas.alpha(WHITE, a));
        }

        // At least 1.0, so the progress division never divides by zero on an empty clip.
        double span = Math.max(1.0, s.end() - s.start());
        // While dragging, the readout and knob follow the preview target rather than the playing
        // clock.
        double shown = scrubbing && scrubTarget >= 0 ? scrubTarget : s.clock();
        String times = fmt(shown - s.start()) + "  /  " + fmt(span);
        c.text(times, x + 44, y + 19, 1f, Canvas.alpha(WHITE, a), false);

        // right-aligned chips: speed, export, edit
        float chipX = x + w - 12;
        // Chips are laid out right to left: speed ends 12 units inside the bar, then export and
        // edit each sit 6 units to the left of the previous chip.
        float speedLeft = chip(c, trim(s.speed()) + "\u00d7", chipX, y + 19, a);
        String exportText = Component.translatable("frameback.replay.export_short").getString();
        float ew = c.width(exportText, 1f) + 14;
        exportX = speedLeft - 6 - ew;
        exportW = ew;
        exportY = y + 12;
        boolean overExport = mouseX >= exportX && mouseX <= exportX + ew && mouseY >= exportY && mouseY <= exportY + 14;
        c.rect(exportX, exportY, ew, 14, 7, Canvas.alpha(overExport ? 0xFF409CFF : Style.ACCENT, a));
        c.text(exportText, exportX + 7, y + 19, 1f, Canvas.alpha(WHITE, a), false);

        String editText = Component.translatable("frameback.replay.edit").getString();
        editW = c.width(editText, 1f) + 14;
        editX = exportX - 6 - editW;
        boolean overEdit = mouseX >= editX && mouseX <= editX + editW && mouseY >= exportY && mouseY <= exportY + 14;
        c.rect(editX, exportY, editW, 14, 7, Canvas.alpha(overEdit ? 0x40FFFFFF : 0x24FFFFFF, a));
        c.text(editText, editX + 7, y + 19, 1f, Canvas.alpha(WHITE, a), false);

        // scrub track; the track and knob grow while hovered or scrubbing
        float tx = x + 12, tw = w - 24, ty = y + 36;
        // The hover zone reaches 4 units past each track end and 6 above and below the centre
        // line.
        boolean overTrack = mouseX >= tx - 4 && mouseX <= tx + tw + 4 && mouseY >= ty - 6 && mouseY <= ty + 6;
        knob.target = overTrack || scrubbing ? 1f : 0f;
        float th = 3 + 2 * knob.value;
        float progress = (float) Math.max(0, Math.min(1, (shown - s.start()) / span));
        c.rect(tx, ty - th / 2, tw, th, th / 2, Canvas.alpha(0x3AFFFFFF, a));
        // The filled part is at least one thickness wide, so its rounded cap still shows at
        // progress 0.
        c.rect(tx, ty - th / 2, Math.max(th, tw * progress), th, th / 2, Canvas.alpha(WHITE, a));
        float k = 5 + 4 * knob.value;
        c.rect(tx + tw * progress - k / 2, ty - k / 2, k, k, k / 2, Canvas.alpha(WHITE, a * (0.6f + 0.4f * knob.value)));

        if (overTrack && !scrubbing) {
            // Maps the cursor to a clamped fraction of the span, the same mapping timeAt uses for
            // clicks.
            double hoverT = s.start() + span * Math.max(0, Math.min(1, (mouseX - tx) / tw));
            String tip = fmt(hoverT - s.start());
            float tipW = c.width(tip, 1f) + 10;
            // The tooltip is centred on the cursor but clamped inside the bar's horizontal extent.
            float tipX = Math.max(x, Math.min(x + w - tipW, mouseX - tipW / 2));
            c.glass(tipX, y - 18, tipW, 14, 7, a * knob.value);
            c.textCentered(tip, tipX + tipW / 2, y - 11, 1f, Canvas.alpha(WHITE, a * knob.value), false);
        }

        String hints = Component.translatable("frameback.replay.hints").getString();
        c.textCentered(hints, width / 2f, y - 9, 1f, Canvas.alpha(0x99FFFFFF, a), true);
    }

    /** Draws a chip ending at {@code right}; returns its left edge. */
    private float chip(Canvas c, String text, float right, float cy, float a) {
        float w = c.width(text, 1f) + 12;
        c.rect(right - w, cy - 7, w, 14, 7, Canvas.alpha(0x24FFFFFF, a));
        c.text(text, right - w + 6, cy, 1f, Canvas.alpha(WHITE, a), false);
        return right - w;
    }

    private void drawMenu(Canvas c, int mouseX, int mouseY) {
        float a = Anim.clamp01(menu.value);
        if (a < 0.01f) return;
        // dim the scene behind the menu
        c.rect(0, 0, width, height, 0, Canvas.alpha(0x66000000, a));
        float w = 200, h = 134;
        // The panel opens from 90% to full size as the spring moves from 0 to 1.
        float scale = 0.9f + 0.1f * menu.value;
        float mw = w * scale, mh = h * scale;
        float x = (width - mw) / 2, y = (height - mh) / 2;
        c.glass(x, y, mw, mh, 22, a);
        c.textCentered(Component.translatable("frameback.replay.menu").getString(), width / 2f, y + 18, 1f, Canvas.alpha(WHITE, a), false);

        String[] labels = {
            Component.translatable("frameback.replay.resume").getString(),
            Component.translatable("frameback.replay.export").getString(),
            Component.translatable("frameback.replay.exit").getString()
        };
        for (int i = 0; i < 3; i++) {
            float bx = x + 14, by = y + 34 + i * 30, bw = mw - 28, bh = 24;
            // Hover is only tracked while the menu is open, so highlights fade out during the
            // close animation.
            boolean over = menuOpen && mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh;
            menuHover[i].target = over ? 1f : 0f;
            // Index 2 is the exit row, which gets a red tint instead of a white one.
            int fill = i == 2 ? Canvas.lerp(0x2EFF453A, 0x66FF453A, menuHover[i].value)
                : Canvas.lerp(0x24FFFFFF, 0x40FFFFFF, menuHover[i].value);
            float grow = menuHover[i].value * 2f;
            c.rect(bx - grow, by - grow / 2, bw + grow * 2, bh + grow, 12, Canvas.alpha(fill, a));
            c.textCentered(labels[i], bx + bw / 2, by + bh / 2, 1f, Canvas.alpha(WHITE, a), false);
        }
    }

    // ---------------------------------------------------------------- input

    @Override
    public void mouseMoved(double mx, double my) {
        lastInputMs = System.currentTimeMillis();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // Any click counts as input and keeps the bar from hiding.
        lastInputMs = System.currentTimeMillis();
        ReplaySession s = ReplaySession.current();
        if (s == null) return false;
        double mx = e.x(), my = e.y();

        if (menuOpen) {
            // These are the unscaled panel bounds. The rows at y+34, y+64 and y+94, each 24 tall,
            // match the rows drawMenu lays out at i * 30.
            float w = 200, x = (width - w) / 2, y = (height - 134) / 2f;
            if (mx >= x + 14 && mx <= x + w - 14) {
                if (my >= y + 34 && my <= y + 58) menuOpen = false;
                else if (my >= y + 64 && my <= y + 88) Exports.startNow(s.clip().file(), new LibraryScreen(null));
                else if (my >= y + 94 && my <= y + 118) exitReplay();
            }
            // While the menu is open, every click is consumed, even one outside the buttons.
            return true;
        }

        // Hit areas here use the bar's resting position, without the slide offset drawBar adds
        // while it is moving.
        float w = Math.min(BAR_W, width - 24), x = (width - w) / 2, y = height - BAR_MARGIN - BAR_H;
        if (mx >= x + 12 && mx <= x + 36 && my >= y + 7 && my <= y + 31) {
            s.setPaused(!s.paused());
            return true;
        }
        if (exportW > 0 && mx >= exportX && mx <= exportX + exportW && my >= exportY && my <= exportY + 14) {
            Exports.startNow(s.clip().file(), new LibraryScreen(null));
            return true;
        }
        if (editW > 0 && mx >= editX && mx <= editX + editW && my >= exportY && my <= exportY + 14) {
            EditorScreen.open(s.clip().file());
            return true;
        }
        // The band y+30 to y+42 is the track line at y+36, plus or minus 6, matching the hover
        // zone in drawBar.
        if (my >= y + 30 && my <= y + 42 && mx >= x + 8 && mx <= x + w - 8) {
            scrubbing = true;
            scrubTarget = timeAt(s, mx, x + 12, w - 24);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        lastInputMs = System.currentTimeMillis();
        ReplaySession s = ReplaySession.current();
        if (s == null) return false;
        if (scrubbing) {
            float w = Math.min(BAR_W, width - 24), x = (width - w) / 2;
            scrubTarget = timeAt(s, e.x(), x + 12, w - 24);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        ReplaySession s = ReplaySession.current();
        if (scrubbing && s != null) {
            scrubbing = false;
            // This one seek applies the previewed target, and resetting scrubTarget to -1 returns
            // the readout to the live clock.
            s.seek(scrubTarget); // dragging only previews, the seek lands on release
            scrubTarget = -1;
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        lastInputMs = System.currentTimeMillis();
        ReplaySession s = ReplaySession.current();
        if (s == null) return false;
        switch (e.key()) {
            case GLFW.GLFW_KEY_SPACE -> s.setPaused(!s.paused());
            case GLFW.GLFW_KEY_ESCAPE -> menuOpen = !menuOpen;
            case GLFW.GLFW_KEY_H -> {
                s.setUiHidden(true);
                // The session is told to hide its UI before the screen closes.
                minecraft.gui.setScreen(null);
            }
            // Steps are 5000 in session clock units, which fmt displays as 5 seconds.
            case GLFW.GLFW_KEY_RIGHT -> s.seek(s.clock() + 5000);
            case GLFW.GLFW_KEY_LEFT -> s.seek(s.clock() - 5000);
            case GLFW.GLFW_KEY_UP -> s.changeSpeed(1);
            case GLFW.GLFW_KEY_DOWN -> s.changeSpeed(-1);
            // Unhandled keys return false so they can be processed elsewhere.
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false; // esc opens the pause menu instead of closing the screen
    }

    private void exitReplay() {
        ReplaySession s = ReplaySession.current();
        if (s != null) s.exit();
    }

    /**
     * The clamped fraction of the track maps linearly onto the session span. For example, a track
     * at 100 with width 396 and a click at 298 gives 0.5, so a span from 0 to 60000 yields 30000.
     */
    private static double timeAt(ReplaySession s, double mx, float trackX, float trackW) {
        double f = Math.max(0, Math.min(1, (mx - trackX) / trackW));
        return s.start() + (s.end() - s.start()) * f;
    }

    private static String fmt(double ms) {
        // Rounds to whole seconds and clamps negatives to zero. For example, 83400 ms becomes 83 s
        // and is shown as "1:23".
        long sec = Math.max(0, Math.round(ms / 1000.0));
        return String.format("%d:%02d", sec / 60, sec % 60);
    }

    private static String trim(float f) {
        // Whole speeds drop the decimal, so 1.0 shows as "1" and 1.5 as "1.5".
        return f == (int) f ? Integer.toString((int) f) : Float.toString(f);
    }
}
