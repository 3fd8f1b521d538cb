/*
 * A seven-step onboarding card that is laid out again every frame from the current step index: an
 * animated illustration, a title, wrapped body text, step dots and up to three buttons. Springs
 * driven by one frame clock animate the opening fade, the slide between steps and the hover of
 * each button. The step content fades in only as the slide spring nears the current step. Clicks
 * rebuild the button rectangles through the same helpers used for drawing, so hit-testing matches
 * the picture. Keys move forward or back, and finishing marks the guide done in the config, saves
 * it and returns to the parent screen.
 */
package dev.frameback.screen;

import dev.frameback.FramebackConfig;
import dev.frameback.Keys;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Theme;
import dev.frameback.ui.render.Spring;
import dev.frameback.ui.widget.Style;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** First-run onboarding: seven steps, each with a small illustration drawn from primitives above its title and text. */
public final class GuideScreen extends Screen {
    /**
     * The step index stays in 0..STEPS-1, while translation keys and illustrations use step+1, so
     * 1..7, and 7 falls through to the default picture.
     */
    private static final int STEPS = 7;

    private final Screen parent;
    private final Anim.Clock clock = new Anim.Clock();
    private final Spring open = Anim.bouncy(0f);
    private final Spring slide = Anim.bouncy(0f);
    /**
     * One spring per button slot: 0 is skip, 1 is back, and 2 is the primary start, next or done
     * button, matching the indices used by buttons() and buttonRect().
     */
    private final Spring[] hover = {Anim.bouncy(0f), Anim.bouncy(0f), Anim.bouncy(0f)};
    private int step;
    /**
     * Seconds accumulated from clock ticks; the looping illustration animations (pulse, fill bar,
     * playhead) are all functions of this value.
     */
    private float time;

    public GuideScreen(Screen parent) {
        super(Component.translatable("frameback.guide.1.title"));
        this.parent = parent;
        // The starting step can be forced through the system property frameback.dev.guideStep,
        // clamped into range, so 9 becomes 6 and -3 becomes 0; without the property it starts at
        // 0.
        step = Math.max(0, Math.min(STEPS - 1, Integer.getInteger("frameback.dev.guideStep", 0)));
    }

    /** The onboarding screen for first-time users, otherwise whatever was going to open anyway. */
    public static Screen firstTime(net.minecraft.client.gui.screens.Screen next) {
        return FramebackConfig.get().guideDone ? next : new GuideScreen(next);
    }

    /**
     * Resolves a key under the frameback.guide. prefix to a plain string, passing args into the
     * translation's placeholders.
     */
    private static String t(String key, Object... args) {
        return Component.translatable("frameback.guide." + key, args).getString();
    }

    /**
     * The box is at most 340 wide, otherwise the screen width minus 10 on each side; rendering and
     * mouseClicked both use these sizes, so drawn and clickable layout agree.
     */
    private float boxW() {
        return Math.min(340, width - 20);
    }

    private float boxH() {
        return Math.min(230, height - 20);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        float dt = clock.tick();
        time += dt;
        open.target = 1f;
        open.update(dt);
        // The slide target is the step index itself, so after a step change the spring's value
        // travels from the old index toward the new one.
        slide.target = step;
        slide.update(dt);
        Theme.applyStyle();
        float a = Anim.clamp01(open.value);

        float w = boxW(), h = boxH();
        float x = (width - w) / 2f;
        // While opening, the card starts up to 10 pixels lower and rises as the open spring
        // reaches 1.
        float y = (height - h) / 2f + (1f - a) * 10f;

        Canvas c = Canvas.begin(g);
        try {
            c.glass(x, y, w, h, 18f, a);

            // The illustration panel; the picture fades in as the slide spring settles on the current step.
            float px = x + 16f, py = y + 16f, pw = w - 32f, ph = h * 0.42f;
            c.rect(px, py, pw, ph, 12f, Canvas.alpha(Style.CARD, a));
            // Computed as fade = 1 - 2·|slide - step|, clamped; with slide at 2.7 and step 3 it is
            // 0.4, and the content is fully hidden until the spring is within half a step.
            float fade = Anim.clamp01(1f - Math.abs(slide.value - step) * 2f);
            drawPicture(c, step + 1, px, py, pw, ph, a * fade);

            // Copy
            float ty = py + ph + 18f;
            c.textCentered(t((step + 1) + ".title"), x + w / 2f, ty, 1.5f, Canvas.alpha(Style.TEXT, a * fade), false);
            // The body translation gets three arguments in this order: the save key's bound name,
            // the buffer length from seconds(), and the open-clips key's name.
            String body = t((step + 1) + ".body", Keys.SAVE.getTranslatedKeyMessage().getString(), seconds(),
                    Keys.OPEN_CLIPS.getTranslatedKeyMessage().getString());
            float ly = ty + 18f;
            // Lines are wrapped to the box width minus 48 and stacked 11 pixels apart.
            for (String line : wrap(c, body, w - 48f)) {
                c.textCentered(line, x + w / 2f, ly, 1f, Canvas.alpha(Style.MUTED, a * fade), false);
                ly += 11f;
            }

            // Step dots
            float dy = y + h - 40f;
            float dw = STEPS * 10f;
            for (int i = 0; i < STEPS; i++) {
                boolean on = i == step;
                // Dots sit in 10-pixel slots centred on the box; the current dot is 6×5 and
                // raised, and the others are 4×3 and shifted one pixel right to stay centred in
                // their slot.
                c.rect(x + w / 2f - dw / 2f + i * 10 + (on ? 0 : 1), dy - (on ? 2.5f : 1.5f), on ? 6 : 4, on ? 5 : 3, 2.5f,
                        Canvas.alpha(on ? Style.ACCENT : Style.TRACK, a));
            }

            // Buttons
            String[] labels = buttons();
            float by = y + h - 28f, bh = 20f;
            for (int i = 0; i < 3; i++) {
                // A null label hides that button for this step, and its hover spring is left as it
                // was.
                if (labels[i] == null) continue;
                float[] r = buttonRect(i, x, by, w);
                hover[i].target = mouseX >= r[0] && mouseX <= r[0] + r[1] && mouseY >= by && mouseY <= by + bh ? 1f : 0f;
                hover[i].update(dt);
                // Slot 2 blends from accent toward pink on hover and slot 1 between the control
                // colours; slot 0 gets 0, which skips the background, so skip is drawn as text
                // that brightens on hover.
                int fill = i == 2 ? Canvas.lerp(Style.ACCENT, 0xFFFF7A8A, hover[i].value)
                        : i == 1 ? Canvas.lerp(Style.CONTROL, Style.CONTROL_HOVER, hover[i].value) : 0;
                if (fill != 0) c.rect(r[0], by, r[1], bh, bh / 2f, Canvas.alpha(fill, a));
                int textColor = i == 0 ? Canvas.lerp(Style.FAINT, Style.TEXT, hover[i].value) : Style.TEXT;
                c.textCentered(labels[i], r[0] + r[1] / 2f, by + bh / 2f, 1f, Canvas.alpha(textColor, a), false);
            }
        } finally {
            c.end();
        }
    }

    private String[] buttons() {
        boolean last = step == STEPS - 1;
        // Skip is hidden on the last step and back on the first; the primary label reads start on
        // the first step, done on the last, and next in between.
        return new String[] { last ? null : t("skip"), step == 0 ? null : t("back"), last ? t("done") : (step == 0 ? t("start") : t("next")) };
    }

    private float[] buttonRect(int i, float x, float by, float w) {
        // Returns {left, width}: skip is 70 wide at a 14-pixel left inset, the primary is 84 wide
        // ending 14 from the right edge, and back is 64 wide with an 8-pixel gap to its left.
        float right = x + w - 14f;
        return switch (i) {
            case 0 -> new float[] { x + 14f, 70f };
            case 1 -> new float[] { right - 84f - 8f - 64f, 64f };
            default -> new float[] { right - 84f, 84f };
        };
    }

    private String seconds() {
        int s = FramebackConfig.get().bufferSeconds;
        // Under 120 the value is shown in seconds; from 120 up it is whole minutes by integer
        // division, so 150 gives "2 minutes".
        return s < 120 ? s + " seconds" : (s / 60) + " minutes";
    }

    // ── Illustrations, drawn from primitives ──────────────

    private void drawPicture(Canvas c, int s, float x, float y, float w, float h, float a) {
        // s is the 1-based step number passed from the render method.
        float cx = x + w / 2f, cy = y + h / 2f;
        switch (s) {
            case 1 -> {
                // A rec dot pulsing in a buffering pill.
                float pulse = 0.5f + 0.5f * (float) Math.sin(time * 3f);
                c.rect(cx - 50, cy - 12, 100, 24, 12, Canvas.alpha(0xE6000000, a));
                c.rect(cx - 38, cy - 3, 6, 6, 3, Canvas.alpha(Canvas.lerp(Style.ACCENT, -1, pulse * 0.3f), a));
                c.text(t("rec"), cx - 26, cy, 1f, Canvas.alpha(Style.TEXT, a), false);
            }
            case 2 -> {
                // A keycap, then a save bar filling.
                keycap(c, cx - 70, cy - 14, Keys.SAVE.getTranslatedKeyMessage().getString(), a);
                float bx = cx - 20, bw = 100;
                c.rect(bx, cy - 3, bw, 6, 3, Canvas.alpha(Style.TRACK, a));
                // The fill ramps from 0 to 1 over the first 1.2 s of a 2.4 s cycle, then stays
                // full; the bar grows leftward from the right end of the track and covers at most
                // 45% of it.
                float fill = Anim.clamp01((time % 2.4f) / 1.2f);
                c.rect(bx + bw * (1 - 0.45f * fill), cy - 3, bw * 0.45f * fill, 6, 3, Canvas.alpha(Style.ACCENT, a));
                c.textRight(t("now"), bx + bw, cy + 12, 1f, Canvas.alpha(Style.FAINT, a), false);
            }
            case 3 -> {
                // The browse keycap, leading into the clip grid.
                keycap(c, cx - 90, cy - 14, Keys.OPEN_CLIPS.getTranslatedKeyMessage().getString(), a);
                for (int i = 0; i < 3; i++) {
                    float kx = cx - 40 + i * 44;
                    c.rect(kx, cy - 18, 38, 36, 5, Canvas.alpha(i == 0 ? 0xFF3A3A3C : 0xFF2C2C2E, a));
                    c.rect(kx, cy + 8, 38, 10, 0, Canvas.alpha(0x40000000, a));
                }
                c.textCentered("▶", cx - 21, cy - 4, 1f, Canvas.alpha(Style.TEXT, a), false);
            }
            case 4 -> {
                // The suggestion pills: the last one pulses.
                pills(c, cx, cy, a, new String[] { t("pill.watch"), t("pill.edit"), t("pill.export") }, new int[] { 0xFFF5F5F7, Style.ACCENT, 0xFF30D158 }, 2);
            }
            case 5 -> {
                // The share pill above a clip link.
                pills(c, cx, cy - 8, a, new String[] { t("pill.share") }, new int[] { 0xFF8B5CF6 }, 0);
                c.textCentered("clips.example/c/…", cx, cy + 16, 1f, Canvas.alpha(Style.MUTED, a), false);
            }
            case 6 -> {
                // A timeline of three parts, the middle one slowed down, with a moving playhead.
                float tx = cx - 100;
                float[] parts = { 60, 50, 70 };
                for (int i = 0; i < parts.length; i++) {
                    c.rect(tx, cy - 10, parts[i] - 4, 20, 4, Canvas.alpha(i == 1 ? 0xFF8B5CF6 : 0xFF3A3A3C, a));
                    if (i == 1) c.textCentered("0.5×", tx + (parts[i] - 4) / 2f, cy, 1f, Canvas.alpha(Style.TEXT, a), false);
                    tx += parts[i];
                }
                // The playhead moves 40 pixels per second and wraps every 180 pixels; at time 5 it
                // sits 200 % 180 = 20 pixels from the timeline start.
                float playhead = cx - 100 + (time * 40f) % 180;
                c.rect(playhead, cy - 16, 1.5f, 32, 0, Canvas.alpha(Style.ACCENT, a));
            }
            default -> { // Done.
                c.textCentered("✔", cx, cy, 3f, Canvas.alpha(0xFF30D158, a), false);
            }
        }
    }

    private static void keycap(Canvas c, float x, float y, String key, float a) {
        // The keycap is at least 28 wide, otherwise the label width at scale 1.5 plus 14; a darker
        // copy drawn 3 pixels lower shows as its shadow.
        float w = Math.max(28, c.width(key, 1.5f) + 14);
        c.rect(x, y + 3, w, 28, 6, Canvas.alpha(0xFF1C1C1E, a));
        c.rect(x, y, w, 28, 6, Canvas.alpha(0xFF48484A, a), Canvas.alpha(0xFF3A3A3C, a));
        c.textCentered(key, x + w / 2f, y + 14, 1.5f, Canvas.alpha(Style.TEXT, a), false);
    }

    private void pills(Canvas c, float cx, float cy, float a, String[] labels, int[] colors, int highlight) {
        // Each pill takes its label width plus 16, plus a 6-pixel gap (22 in all); starting at -6
        // removes the gap after the last pill, so the row centres on cx.
        float total = -6f;
        for (String l : labels) total += c.width(l, 1f) + 22f;
        float x = cx - total / 2f;
        for (int i = 0; i < labels.length; i++) {
            float pw = c.width(labels[i], 1f) + 16f;
            // Only the highlighted pill pulses, growing by up to 1.5 pixels on each side.
            float grow = (i == highlight) ? 1.5f * (0.5f + 0.5f * (float) Math.sin(time * 4f)) : 0f;
            c.rect(x - grow, cy - 9 - grow / 2f, pw + grow * 2f, 18 + grow, 9f, Canvas.alpha(colors[i], a));
            // The near-white pill gets dark text; every other colour gets the normal text colour.
            c.textCentered(labels[i], x + pw / 2f, cy, 1f, Canvas.alpha(colors[i] == 0xFFF5F5F7 ? 0xFF1C1C1E : Style.TEXT, a), false);
            x += pw + 6f;
        }
    }

    /**
     * Greedy wrap on single spaces: a word joins the line unless that would exceed maxW. A word
     * wider than maxW alone still gets its own line, and an empty input yields one empty line.
     */
    private static List<String> wrap(Canvas c, String text, float maxW) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (c.width(next, 1f) > maxW && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(next);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // The onboarding's own buttons, hit-tested against the same rectangles it draws them at.
        float w = boxW(), h = boxH();
        float x = (width - w) / 2f, y = (height - h) / 2f;
        float by = y + h - 28f, bh = 20f;
        // Clicks outside the button row's vertical band are ignored before any button is tested.
        if (e.y() < by || e.y() > by + bh) return false;
        String[] labels = buttons();
        for (int i = 0; i < 3; i++) {
            float[] r = buttonRect(i, x, by, w);
            if (labels[i] == null || e.x() < r[0] || e.x() > r[0] + r[1]) continue;
            Theme.click();
            // This reads as i == 0 || (i == 2 && last step), so skip or done finishes; otherwise
            // slot 2 advances and slot 1 goes back. Hidden buttons were skipped above, so step
            // stays in range.
            if (i == 0 || i == 2 && step == STEPS - 1) finish();
            else step += i == 2 ? 1 : -1;
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        int key = e.key();
        // Right arrow or Enter advances and finishes on the last step.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT || key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER) {
            if (step == STEPS - 1) finish(); else step++;
            return true;
        }
        // Left arrow goes back only when there is a previous step.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT && step > 0) {
            step--;
            return true;
        }
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            finish();
            return true;
        }
        return false;
    }

    private void finish() {
        // Once this is saved, firstTime() returns the next screen directly and no longer shows the
        // guide.
        FramebackConfig.get().guideDone = true;
        FramebackConfig.get().save();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        // Closing the screen goes through finish(), so closing it also counts as completing the
        // guide.
        finish();
    }
}
