package dev.frameback.ui.render;

/**
 * Damped harmonic oscillator, integrated in fixed sub-steps of at most 1/240 s per update.
 */
public final class Spring {

    /**
     * Sub-steps capped at 1/240 s keep the Euler integration stable for stiff springs.
     */
    private static final float STEP = 1f / 240f;

    private final float stiffness;
    private final float damping;
    /**
     * Setting target starts an animation and keeps the current velocity.
     */
    public float value;
    public float target;
    private float velocity;

    public Spring(float stiffness, float damping, float initial) {
        this.stiffness = stiffness;
        this.damping = damping;
        this.value = initial;
        this.target = initial;
    }

    public void update(float dt) {
        // Caps dt at 0.1 s, at most 24 sub-steps. A dt of zero or less does nothing.
        dt = Math.min(dt, 0.1f); // clamp stalls so the spring can't explode
        while (dt > 0) {
            float h = Math.min(dt, STEP);
            float accel = -stiffness * (value - target) - damping * velocity;
            // Velocity is updated first and the new value is used for the position step
            // (semi-implicit Euler, unit mass).
            velocity += accel * h;
            value += velocity * h;
            dt -= h;
        }
        // Snap to the target when nearly at rest to avoid perpetual micro-motion.
        if (Math.abs(value - target) < 0.0001f && Math.abs(velocity) < 0.001f) {
            value = target;
            velocity = 0f;
        }
    }

    /** Jumps to a value and zeroes velocity (no animation). */
    public void snap(float v) {
        target = v;
        value = v;
        velocity = 0f;
    }
}
