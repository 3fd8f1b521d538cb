package dev.frameback;

import java.lang.reflect.Method;

/**
 * The dev hooks, active only with {@code -Dframeback.dev=true}. Without the flag the
 * DevHooks class is never looked up.
 */
public final class Dev {
    /**
     * True only when the property is set to "true", ignoring case.
     */
    private static final boolean ON = Boolean.getBoolean("frameback.dev");
    /** The per-frame hook, or null. Resolved once here. */
    private static final Runnable FRAME;

    static {
        Runnable frame = null;
        if (ON) {
            try {
                // Looked up by name, so a build without DevHooks still loads. A missing class or
                // method leaves FRAME null.
                Class<?> c = Class.forName("dev.frameback.DevHooks");
                Method install = c.getDeclaredMethod("install");
                Method tick = c.getMethod("frame");
                // Runs once, when Dev is first initialised.
                install.invoke(null);
                frame = () -> {
                    // A failing hook is swallowed on every frame, so it never stops rendering.
                    try { tick.invoke(null); } catch (ReflectiveOperationException e) { /* best effort */ }
                };
            } catch (ReflectiveOperationException e) {
                // dev class missing → stays off
            }
        }
        FRAME = frame;
    }

    private Dev() {
    }

    /** For callers to touch so the class loads in dev runs. */
    static void install() {
        // FRAME was resolved in the static block above.
    }

    /** Called once per frame; runs the dev hook if there is one. */
    public static void frame() {
        // FRAME is null when the flag is off or the hooks weren't found, so this does nothing.
        if (FRAME != null) FRAME.run();
    }
}
