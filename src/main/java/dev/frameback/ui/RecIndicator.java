/*
 * Draws a capsule in the top-left corner while a long recording is running, holding a pulsing red
 * dot, "REC" and the elapsed time. The shown spring drives the fade, a slide down from above and
 * part of the width, while the width spring follows the text width. Nothing is drawn during export
 * capture or a replay session.
 */
package dev.frameback.ui;

import dev.frameback.export.ExportJob;
import dev.frameback.record.LongRecording;
import dev.frameback.replay.ReplaySession;
import dev.frameback.ui.render.Spring;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The recording indicator: a dark capsule with a pulsing dot and the elapsed time,
 *  springing in and out. */
public final class RecIndicator {
    private static final Spring shown = Anim.bouncy(0f);
    private static final Spring width = Anim.bouncy(0f);
    private static final Anim.Clock clock = new Anim.Clock();
    private static float time;

    private RecIndicator() {}

    public static void render(GuiGraphicsExtractor g) {
        float dt = clock.tick();
        // Returning here skips the spring updates, so both springs hold their values until drawing
        // resumes.
        if (ExportJob.capturing() || ReplaySession.active()) return;
        time += dt;
        boolean on = LongRecording.running();
        shown.target = on ? 1f : 0f;
        shown.update(dt);
        float a = Anim.clamp01(shown.value);
        if (a < 0.01f) return;

        // Example: 125 seconds gives "2:05"; 3725 seconds gives "1:02:05".
        long s = LongRecording.seconds();
        // an hour or more gets a third field
        String label = s >= 3600
                ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);

        Canvas c = Canvas.begin(g);
        try {
            float h = 16f; // gui units
            // 28 units cover the dot and the gaps; the rest is the width of both texts.
            width.target = 28f + c.width("REC", 1f) + c.width(label, 1f);
            width.update(dt);
            // Shrinks to 60% while faded out, but never narrower than h, which keeps a circle.
            float w = Math.max(h, width.value * (0.6f + 0.4f * a));
            // Slides down from 10 units above its resting place as it fades in.
            float x = 6f, y = 6f + (1 - a) * -10f;

            c.shadow(x, y, w, h, h / 2f, 4f, 0.2f * a);
            // dark capsule with a faint rim
            c.rect(x, y, w, h, h / 2f, Canvas.alpha(0xE6000000, a));
            c.ring(x, y, w, h, h / 2f, Canvas.alpha(0x22FFFFFF, a), Canvas.alpha(0x0FFFFFFF, a));

            // pulsing dot
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 4.2f);
            // The dot's diameter pulses between 6 and 7.2 units around a centre 9 units from the
            // left edge.
            float d = 6f + pulse * 1.2f;
            c.rect(x + 8f - d / 2f + 1f, y + h / 2f - d / 2f, d, d, d / 2f,
                    Canvas.alpha(Canvas.lerp(0xFFE0243A, 0xFFFF4D5E, pulse), a));

            c.text("REC", x + 15f, y + h / 2f, 1f, Canvas.alpha(0xFFFFFFFF, a), false);
            // The time sits 5 units after "REC", in grey.
            c.text(label, x + 15f + c.width("REC", 1f) + 5f, y + h / 2f, 1f, Canvas.alpha(0xFFB4B4BC, a), false);
        } finally {
            c.end();
        }
    }
}
