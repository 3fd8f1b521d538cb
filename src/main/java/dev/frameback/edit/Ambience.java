package dev.frameback.edit;

import dev.frameback.replay.ReplaySession;

/**
 * Bridge from the edit data to the render: while a replay plays, the scene pulls its
 * overrides from here instead of the recording.
 */
public final class Ambience {
    /**
     * Written from other threads; on() reads it once into a local so the null check and the use
     * see the same object.
     */
    public static volatile Montage.Ambience current;

    private Ambience() {}

    /** The overrides to apply now, or null when the recording should show through. */
    private static Montage.Ambience on() {
        var ambience = current;
        return ambience != null && ReplaySession.active() ? ambience : null;
    }

    /** The recorded day time moved to the override's time of that day, or {@code recorded} unchanged. */
    public static long dayTime(long recorded) {
        var ambience = on();
        if (ambience == null || ambience.time < 0) return recorded;
        // floorMod keeps the result in the recorded day even for negative times: recorded 50000
        // and time 6000 give dayStart 48000 and return 54000.
        long dayStart = recorded - Math.floorMod(recorded, 24000L);
        return dayStart + ambience.time;
    }

    /** A forced rain level instead of the recorded one, or {@code recorded} unchanged. */
    public static float rain(float recorded) {
        var ambience = on();
        if (ambience == null || ambience.weather == null) return recorded;
        // Any weather other than "clear" counts as full rain, so both "rain" and "thunder" give 1.
        return ambience.weather.equals("clear") ? 0 : 1;
    }

    public static float thunder(float recorded) {
        var ambience = on();
        if (ambience == null || ambience.weather == null) return recorded;
        return ambience.weather.equals("thunder") ? 1 : 0;
    }

    public static int sky(int rgb) {
        var ambience = on();
        return ambience == null || ambience.sky < 0 ? rgb : mix(rgb, ambience.sky, ambience.skyAmount);
    }

    public static int fog(int rgb) {
        var ambience = on();
        return ambience == null || ambience.fog < 0 ? rgb : mix(rgb, ambience.fog, ambience.fogAmount);
    }

    /** Blends two RGB colours, keeping the alpha byte of the first. */
    public static int mix(int rgb, int to, float amount) {
        // Amount is clamped to 0..1, so out-of-range values give one colour or the other, never an
        // overshoot.
        float a = Math.max(0, Math.min(1, amount));
        int r = Math.round(((rgb >> 16) & 0xFF) * (1 - a) + ((to >> 16) & 0xFF) * a);
        int g = Math.round(((rgb >> 8) & 0xFF) * (1 - a) + ((to >> 8) & 0xFF) * a);
        int b = Math.round((rgb & 0xFF) * (1 - a) + (to & 0xFF) * a);
        return (rgb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
