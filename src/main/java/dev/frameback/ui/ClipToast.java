/*
 * Shows a notice centred at the top of the screen: saving() and result() only set shared static
 * state, and render(), called every frame, turns that state into spring targets and draws from the
 * springs' current values. While saving, a small pill shows pulsing dots and the title; a result
 * morphs it into a wider, taller card with a coloured badge, title and subtitle. Pill content
 * fades out and card content fades in as the expand spring rises. A result hides itself after a
 * timeout, and nothing is drawn while an export is capturing frames.
 */
package dev.frameback.ui;

import dev.frameback.export.ExportJob;
import dev.frameback.ui.render.Spring;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The saving and clip-saved notification at the top of the screen: a small pill while saving that
 * morphs into a card with the result.
 */
public final class ClipToast {
    /**
     * Sizes in gui units; the card grows past CARD_W to fit its widest line of text.
     */
    private static final float PILL_W = 112f, PILL_H = 22f, CARD_W = 196f, CARD_H = 40f;
    private static final float TOP = 6f;

    /**
     * Display time of a successful result in milliseconds; a failure stays twice as long, 5200 ms.
     */
    private static final long SHOW_RESULT_MS = 2600;
    private enum State { HIDDEN, SAVING, DONE }

    /**
     * The 40 and 14 match the sizes render targets in the hidden state.
     */
    private static final Spring width = Anim.bouncy(40f);
    private static final Spring height = Anim.bouncy(14f);
    private static final Spring expand = Anim.bouncy(0f);
    private static final Spring visible = Anim.smooth(0f);
    private static final Anim.Clock clock = new Anim.Clock();
    private static State state = State.HIDDEN;
    private static boolean success;
    private static String title = "", subtitle = "";
    /**
     * Wall-clock milliseconds: when render last ran and when the current result began showing.
     */
    private static long lastDrawn, resultAt;
    /**
     * Seconds accumulated from the clock, driving the dot pulse.
     */
    private static float time;

    private ClipToast() {}

    /**
     * The subtitle is left unchanged here; it is only drawn once a result arrives.
     */
    public static void saving(Component text) {
        state = State.SAVING;
        title = text.getString();
    }

    public static void result(boolean ok, Component titleText, String subtitleText) {
        state = State.DONE;
        success = ok;
        title = titleText.getString();
        subtitle = subtitleText;
        resultAt = System.currentTimeMillis();
    }

    public static void render(GuiGraphicsExtractor g) {
        float dt = clock.tick();
        // nothing is drawn into exported frames
        if (ExportJob.capturing()) return;
        time += dt;
        // If nothing was drawn for half a second while a result is up, restart its display time so
        // the result is still seen once drawing resumes.
        long now = System.currentTimeMillis();
        if (state == State.DONE && now - lastDrawn > 500) resultAt = Math.max(resultAt, now);
        lastDrawn = now;
        Font font = Minecraft.getInstance().font;
        // Example: a success shown at t=0 hides once more than 2600 ms have passed, a failure
        // after 5200 ms.
        if (state == State.DONE && System.currentTimeMillis() - resultAt
                > (success ? SHOW_RESULT_MS : SHOW_RESULT_MS * 2)) state = State.HIDDEN;

        boolean card = state == State.DONE;
        // Example: a title 180 font units wide gives 54 + 180 = 234, wider than 196, so the card
        // is 234 wide unless the screen is narrower than 246.
        float cardW = Math.min(g.guiWidth() - 12,
                Math.max(CARD_W, 54 + Math.max(font.width(title), font.width(subtitle))));
        width.target = state == State.HIDDEN ? 40f : card ? cardW : PILL_W;
        height.target = state == State.HIDDEN ? 14f : card ? CARD_H : PILL_H;
        expand.target = card ? 1f : 0f;
        visible.target = state == State.HIDDEN ? 0f : 1f;
        width.update(dt); height.update(dt); expand.update(dt); visible.update(dt);

        float a = Anim.clamp01(visible.value);
        // Fully faded out, so no canvas is begun at all.
        if (a < 0.01f) return;
        Canvas c = Canvas.begin(g);
        try {
            // The toast grows from 85% to full size as it fades in.
            float pop = 0.85f + 0.15f * a;
            float w = width.value * pop, h = height.value * pop;
            float x = g.guiWidth() / 2f - w / 2f;
            // move down below Spotify Island's own island when it is present
            float y = TOP + (FabricLoader.getInstance().isModLoaded("spotifyisland") ? 34 : 0);

            // the pill, morphing into the card
            c.shadow(x, y, w, h, h / 2f, 5f, 0.18f * a);
            // The radius starts at h / 2 for a round pill and moves towards 16 as the card opens;
            // for a 40-high card that is 16.
            c.rect(x, y, w, h, Math.min(h / 2f, Anim.lerp(h / 2f, 16f, Anim.clamp01(expand.value))),
                    Canvas.alpha(0xFF000000, a));
            c.flush();
            // Content is clipped to the morphing shape, so text cannot spill out while the shape
            // is still narrow.
            c.scissor(x, y, x + w, y + h);

            float e = Anim.clamp01(expand.value);
            // The pill content is gone by expand 0.4 and the card content only starts at 0.5, so
            // the two never overlap.
            float pillContent = a * (1f - Anim.smoothstep(0f, 0.4f, e));
            float cardContent = a * Anim.smoothstep(0.5f, 1f, e);

            if (pillContent > 0.01f) {
                float cx = x + 14f, cy = y + h / 2f;
                for (int i = 0; i < 3; i++) {
                    // Each dot lags the previous one by 0.9 radians, making a travelling wave;
                    // sizes range from 2.2 to 3.4 units.
                    float pulse = 0.5f + 0.5f * (float) Math.sin(time * 6f - i * 0.9f);
                    float s = 2.2f + 1.2f * pulse;
                    c.rect(cx + i * 6 - s / 2f, cy - s / 2f, s, s, s / 2f,
                            Canvas.alpha(0xFFFFFFFF, pillContent * (0.4f + 0.6f * pulse)));
                }
                c.text(title, cx + 18f, cy, 1f, Canvas.alpha(-1, pillContent), false);
            }

            if (cardContent > 0.01f) {
                float icon = 24f, ix = x + 9f, iy = y + (h - icon) / 2f;
                // Green badge on success, red on failure.
                int accent = success ? 0xFF30D158 : 0xFFFF453A;
                c.rect(ix, iy, icon, icon, icon / 2f, Canvas.alpha(accent, cardContent));
                c.textCentered(success ? "\u2714" : "!", ix + icon / 2f, iy + icon / 2f + 0.5f,
                        1f, Canvas.alpha(-1, cardContent), false);
                float tx = ix + icon + 9f;
                // Title at 36% and subtitle at 70% of the height; for h = 40 that is y + 14.4 and
                // y + 28.
                c.text(title, tx, y + h * 0.36f, 1f, Canvas.alpha(-1, cardContent), false);
                c.text(subtitle, tx, y + h * 0.70f, 1f, Canvas.alpha(0xFF98989F, cardContent), false);
            }
            // The scissor is closed before end() so it is undone inside the canvas pose push.
            c.endScissor();
        } finally {
            c.end();
        }
    }
}
