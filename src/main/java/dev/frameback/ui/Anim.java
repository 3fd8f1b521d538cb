package dev.frameback.ui;

import dev.frameback.ui.render.Spring;

/**
 * The springs and easing helpers the screens, the toast and the HUD indicator animate with.
 */
public final class Anim {

    private Anim() {
    }

    /**
     * The theme's own spring, which may overshoot its target.
     */
    public static Spring bouncy(float v) {
        Theme.Motion m = Theme.motion();
        return new Spring(m.stiffness, m.damping, v);
    }

    /**
     * The theme's stiffness, critically damped, so it settles without passing its target.
     */
    public static Spring smooth(float v) {
        float k = Theme.motion().stiffness;
        return new Spring(k, 2f * (float) Math.sqrt(k), v);
    }

    /**
     * The fast hover response: the snappiest preset, whatever the theme.
     */
    public static Spring quick(float v) {
        return new Spring(Theme.Motion.SNAPPY.stiffness, Theme.Motion.SNAPPY.damping, v);
    }

    public static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * 0 at or below {@code from}, 1 at or above {@code to}, eased in between.
     */
    public static float smoothstep(float from, float to, float v) {
        float t = clamp01((v - from) / (to - from));
        return t * t * (3f - 2f * t);
    }

    /**
     * Real time between frames, for the springs of one screen or widget.
     */
    public static final class Clock {
        private long lastNanos;

        /**
         * Seconds since this clock's last tick: 0 on the first, and at most 0.1 as in
         * {@link Backdrop#tick()}, so a stalled or paused frame does not make springs jump.
         */
        public float tick() {
            long now = System.nanoTime();
            float dt = lastNanos == 0 ? 0f : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
            lastNanos = now;
            return dt;
        }
    }
}
