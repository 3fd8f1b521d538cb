package dev.frameback.edit;

import dev.frameback.FramebackClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fills a montage with effects timed to the kills and to the music. A preset is a short recipe of
 * steps that gets loaded into the montage, so it can be redone.
 */
public enum Presets {
    /**
     * Each constant is a look (null keeps the montage's look), a ramp flag and its steps.
     */
    IMPACT(null, true,
        step("shake", -500, 500, 0.35f, 0.8f, null),
        step("shake", 0, 380, 1.2f, 1f, null),
        step("flicker", 0, 320, 0.9f, 1f, null),
        step("zoomblur", 0, 350, 1.0f, 1f, null),
        step("exposure", 0, 400, 0.7f, 1f, null),
        step("glint", 0, 400, 0.8f, 1f, null),
        beat("shake", 0, 220, 0.6f, 1f),
        beat("flicker", 0, 160, 0.35f, 1f)),
    CINEMATIC("dark", true,
        step("zoomin", -700, 700, 0.9f, 1f, null),
        step("fadeout", -250, 250, 1f, 1f, "#000000"), //black fading in right up to the moment
        step("exposure", 0, 600, 1.2f, 1f, null),
        step("zoomblur", 0, 450, 1.2f, 1f, null),
        step("shake", 0, 300, 0.7f, 0.8f, null),
        step("glow", 0, 1400, 0.8f, 1f, null),
        step("rays", 0, 900, 1f, 1f, null),
        beat("zoomblur", 0, 250, 0.45f, 1f)),
    BLOOD_RUSH(null, false,
        step("rgbsplit", -500, 500, 0.5f, 1f, null),
        step("rgbsplit", 0, 260, 1.6f, 1f, null),
        step("flash", 0, 300, 0.45f, 1f, "#FF1A2E"),
        step("shake", 0, 380, 1.3f, 1.1f, null),
        step("flicker", 0, 300, 0.7f, 1f, null),
        beat("shake", 0, 220, 0.7f, 1f),
        beat("rgbsplit", 0, 120, 0.6f, 1f)),
    DREAM(null, true,
        step("glow", -700, 1700, 1f, 1f, null), //the glow swells in just ahead of the kill
        step("blur", -400, 400, 0.3f, 1f, null),
        step("exposure", 0, 800, 1.3f, 0.8f, null),
        step("zoomblur", 0, 500, 0.8f, 1f, null),
        step("shake", 0, 300, 0.6f, 0.8f, null),
        step("rays", 0, 1200, 0.9f, 0.8f, null),
        beat("exposure", 0, 250, 0.35f, 1f)),
    HYPE(null, true,
        step("zoomin", -650, 650, 1.3f, 1f, null),
        step("shake", -650, 650, 0.45f, 1f, null),
        step("fisheye", 0, 240, 1.0f, 1f, null),
        step("zoomblur", 0, 400, 1.3f, 1f, null),
        step("rgbsplit", 0, 240, 1.6f, 1f, null),
        step("shake", 0, 420, 1.4f, 1.2f, null),
        step("flicker", 0, 350, 1.0f, 1f, null),
        step("exposure", 0, 450, 0.8f, 1f, null),
        step("glint", 0, 450, 1.0f, 1f, null),
        step("datamix", 0, 300, 1.0f, 1f, null),
        beat("shake", 0, 240, 0.8f, 1.1f),
        beat("zoomblur", 0, 220, 0.5f, 1f),
        beat("flicker", 0, 160, 0.4f, 1f)),
    VHS(null, false,
        step("vhs", -650, 650, 1f, 1f, null),
        step("shake", -650, 650, 0.4f, 1f, null),
        step("shake", 0, 350, 1.2f, 1f, null),
        step("rgbsplit", 0, 220, 1.3f, 1f, null),
        step("datamix", 0, 450, 1.2f, 1f, null),
        step("flicker", 0, 300, 0.9f, 1f, null),
        beat("shake", 0, 220, 0.6f, 1f),
        beat("rgbsplit", 0, 120, 0.5f, 1f)),
    NEON("neon", false,
        step("glow", -300, 700, 1f, 1f, null),
        step("rgbsplit", 0, 240, 1.2f, 1f, null),
        step("shake", 0, 350, 1.0f, 1f, null),
        step("flicker", 0, 300, 0.8f, 1f, null),
        step("zoomblur", 0, 350, 1.0f, 1f, null),
        step("glint", 0, 350, 0.8f, 1f, null),
        beat("shake", 0, 220, 0.6f, 1f),
        beat("exposure", 0, 220, 0.3f, 1f));

    /** Beats closer than this to a kill are skipped. */
    private static final double BEAT_GAP = 400;

    /**
     * offset and length are in ms from the kill or beat; a negative offset starts the effect
     * before it.
     */
    public record Step(String type, double offset, double length, float amount, float speed, String color, boolean onBeat) {}

    /** A step that rides on a kill. */
    private static Step step(String type, double offset, double length, float amount, float speed, String color) {
        return new Step(type, offset, length, amount, speed, color, false);
    }

    /** A step that rides on the music instead of a kill. */
    private static Step beat(String type, double offset, double length, float amount, float speed) {
        return new Step(type, offset, length, amount, speed, null, true);
    }

    public final String look;
    public final boolean ramp;
    public final List<Step> steps;

    Presets(String look, boolean ramp, Step... steps) {
        this.look = look;
        this.ramp = ramp;
        this.steps = List.of(steps);
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null for an unknown id.
     */
    public static Presets of(String id) {
        for (Presets p : values()) if (p.id().equals(id)) return p;
        return null;
    }

    /** Lay this preset over the whole montage, kills and music both. */
    public void apply(Montage m, List<Double> kills, List<Double> beats, double total) {
        clear(m); //reapplying starts fresh, effects you placed by hand are kept
        // Beats near a kill are skipped; the kill's own steps cover that moment.
        for (double beat : beats) {
            // With BEAT_GAP 400, a beat at 1100 next to a kill at 1000 is skipped.
            if (kills.stream().anyMatch(k -> Math.abs(k - beat) < BEAT_GAP)) continue;
            for (Step s : steps) if (s.onBeat) place(m, s, beat, total);
        }
        for (double kill : kills) {
            for (Step s : steps) if (!s.onBeat) place(m, s, kill, total);
        }
        if (look != null) m.look = look;
    }

    private static void place(Montage m, Step s, double at, double total) {
        // Clipped to 0..total, and anything left under 30 ms is dropped. A kill at 100 with offset
        // -500 and length 500 keeps 0..100; a kill at 10 keeps nothing.
        double start = Math.max(0, at + s.offset);
        double end = Math.min(total, at + s.offset + s.length);
        if (end - start < 30) return;
        Montage.Fx fx = new Montage.Fx(s.type, start, end - start);
        fx.amount = s.amount;
        fx.speed = s.speed;
        fx.color = s.color;
        fx.preset = true;
        m.effects.add(fx);
    }

    /** Styles in rotation through a mixed montage, one per kill in order. */
    private static final Presets[] MIX_ORDER = {IMPACT, NEON, BLOOD_RUSH, IMPACT, VHS, DREAM, HYPE, BLOOD_RUSH, NEON, HYPE};
    private static final String[] MIX_TRANSITIONS = {"flash", "zoom", "black", "flash", "fade", "zoom"};

    /**
     * A trailer mix: each kill in order gets the next style from the rotation, the last one gets the
     * cinematic finale, transitions rotate between parts, and the whole montage fades in and out.
     */
    public static void mix(Montage m, List<Double> kills, List<Double> beats, double total) {
        clear(m);
        List<Double> sorted = new ArrayList<>(kills);
        sorted.sort(Double::compare);
        Presets[] style = new Presets[sorted.size()];
        for (int i = 0; i < sorted.size(); i++) {
            // A single kill gets IMPACT, not the finale.
            style[i] = i == sorted.size() - 1 && sorted.size() > 1 ? CINEMATIC : MIX_ORDER[i % MIX_ORDER.length];
        }
        for (double beat : beats) { //each stretch wears the look of the kill it leads up to
            if (sorted.stream().anyMatch(k -> Math.abs(k - beat) < BEAT_GAP)) continue;
            int next = 0;
            while (next < sorted.size() - 1 && sorted.get(next) < beat) next++;
            // With no kills there is no style to pick, so no beat effects are placed.
            if (style.length == 0) break;
            for (Step s : style[next].steps) if (s.onBeat) place(m, s, beat, total);
        }
        for (int i = 0; i < sorted.size(); i++) {
            for (Step s : style[i].steps) if (!s.onBeat) place(m, s, sorted.get(i), total);
        }
        // These are placed at 0 with absolute offsets. Under 1500 ms the fadeout is clipped to
        // start at 0.
        place(m, step("fadein", 0, 900, 1f, 1f, "#000000"), 0, total);
        place(m, step("zoomin", 0, 2200, 0.8f, 1f, null), 0, total); //opening ease-in
        place(m, step("glow", 0, 1600, 0.8f, 1f, null), 0, total);
        place(m, step("fadeout", total - 1500, 1500, 1f, 1f, "#000000"), 0, total);
        // Every part but the last gets a transition, cycling every six.
        for (int i = 0; i + 1 < m.parts.size(); i++) m.parts.get(i).transition = MIX_TRANSITIONS[i % MIX_TRANSITIONS.length];
        // The mix always ends on the cinematic look, whatever the styles' own looks are.
        m.look = "cinematic";
    }

    /** Take the preset effects back out, so redoing it doesn't pile them up. */
    public static void clear(Montage m) {
        // Effects without the preset flag, the ones placed by hand, stay.
        m.effects.removeIf(f -> f.preset);
    }

    public static void devSelfCheck() {
        // Only AssertionError is caught; any other exception from the check propagates.
        try {
            selfCheck();
            FramebackClient.LOGGER.info("[dev] presets self-check passed");
        } catch (AssertionError e) {
            FramebackClient.LOGGER.error("[dev] presets self-check FAILED: {}", e.getMessage());
        }
    }

    static void selfCheck() {
        Montage m = new Montage();
        // The beat at 1100 is within BEAT_GAP of the kill and the one at 3000 lies past total, so
        // only the six kill steps land; those starting at 1000 are cut to 100 ms.
        IMPACT.apply(m, List.of(1000.0), List.of(1100.0, 3000.0), 1100);
        long killSteps = IMPACT.steps.stream().filter(s -> !s.onBeat()).count();
        if (m.effects.size() != killSteps) throw new AssertionError("impact placed " + m.effects.size());
        for (Montage.Fx f : m.effects) if (f.start + f.length > 1100.01) throw new AssertionError(f.type + " runs past the end");

        // The first two kills get IMPACT and NEON, so rays can only come from the CINEMATIC finale
        // on the third.
        mix(m, List.of(1000.0, 3000.0, 6000.0), List.of(2000.0, 4500.0), 8000);
        if (m.effects.stream().noneMatch(f -> f.type.equals("rays"))) throw new AssertionError("mix has no finale");
        if (m.effects.stream().noneMatch(f -> f.type.equals("fadein")) || m.effects.stream().noneMatch(f -> f.type.equals("fadeout")))
            throw new AssertionError("mix has no fades");

        // Applying a preset replaces what the previous one placed.
        HYPE.apply(m, List.of(1000.0), List.of(), 5000);
        // HYPE's exposure has amount 0.8; any other amount is left over from IMPACT, NEON or
        // CINEMATIC in the mix.
        if (m.effects.stream().anyMatch(f -> f.type.equals("exposure") && f.amount != 0.8f))
            throw new AssertionError("old preset left behind");
    }

}
