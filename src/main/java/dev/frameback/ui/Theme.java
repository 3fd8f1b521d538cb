package dev.frameback.ui;

import dev.frameback.FramebackConfig;
import dev.frameback.ui.render.Spring;
import dev.frameback.ui.widget.Style;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * The palettes the whole UI draws from, with a spring blend between them when the theme changes,
 * plus each theme's surface art, animated effect, motion, toggle style and sound.
 */
public final class Theme {

    /** A theme's animated atmosphere, drawn by {@link #drawEffect}. */
    public enum Effect {
        NONE, EMBERS, STARS, REDSTONE, SPARKLE, CAUSTICS
    }

    /**
     * How a {@code Spring} settles: a feel named for what it is, so a palette says
     * {@link #SNAPPY} rather than two numbers meaning nothing on their own.
     */
    public enum Motion {
        /**
         * The baseline spring.
         */
        DEFAULT(300f, 25f),
        /**
         * Quick to its mark and landing with a small give.
         */
        SNAPPY(430f, 22f),
        /**
         * Slow and soft.
         */
        FLOATY(150f, 16f),
        /**
         * Tight and exact.
         */
        CRISP(380f, 33f),
        /**
         * Gentle and unhurried.
         */
        CALM(210f, 26f);

        public final float stiffness;
        public final float damping;

        Motion(float stiffness, float damping) {
            this.stiffness = stiffness;
            this.damping = damping;
        }
    }

    /**
     * How a toggle inside this theme is drawn.
     */
    public enum Toggle {
        SWITCH, LEVER, CRYSTAL
    }

    /**
     * One theme: its colours, and optionally a block texture for the surface, an effect, a motion
     * profile, a toggle style and a sound. A palette that leaves these at their defaults is a plain
     * flat surface.
     */
    public record Palette(String key, int panel, int card, int raised, int raisedHover, int line, int text,
            int muted, int faint, int accent, int accentDeep, int warm,
            // The art and the feel; the short constructor leaves them at flat defaults.
            String texture, float grain, Effect effect, Motion motion, Toggle toggle, String sound, float chimePitch,
            boolean light) {

        /**
         * A plain flat palette: no texture, no effect, default motion and switch, no sound.
         */
        Palette(String key, int panel, int card, int raised, int raisedHover, int line, int text, int muted,
                int faint, int accent, int accentDeep, int warm) {
            this(key, panel, card, raised, raisedHover, line, text, muted, faint, accent, accentDeep, warm,
                    null, 0f, Effect.NONE, Motion.DEFAULT, Toggle.SWITCH, null, 1f, false);
        }

        /**
         * True when the surface is going to show real art rather than flat
         * colour.
         */
        public boolean material() {
            return texture != null;
        }
    }

    /** Every theme; {@link #byKey} falls back to "frameback" for an unknown key. */
    public static final List<Palette> ALL = List.of(
            new Palette("redstone", 0xFF0E0B0B, 0xD9161111, 0xFF241A1A, 0xFF2F2222, 0xFF3A2626, 0xFFF7EEEE,
                    0xFFA89292, 0xFF6E5A5A, 0xFFFF2B2B, 0xFFC81010, 0xFFFF6B5B, "deepslate_bricks", 0.55f,
                    Effect.REDSTONE, Motion.CRISP, Toggle.LEVER, "block.lever.click", 0.9f, false),
            new Palette("nether", 0xFF140A08, 0xD91C0F0C, 0xFF2A1612, 0xFF371D17, 0xFF3D201A, 0xFFFFF1EA,
                    0xFFB89488, 0xFF7A5A50, 0xFFFF6A1F, 0xFFE04A0A, 0xFFFFB347, "nether_bricks", 0.6f,
                    Effect.EMBERS, Motion.SNAPPY, Toggle.SWITCH, "block.lava.pop", 0.8f, false),
            new Palette("end", 0xFF0A0812, 0xD912101C, 0xFF1C1829, 0xFF262036, 0xFF2C2540, 0xFFF6F2FF,
                    0xFFA39BC0, 0xFF6A6285, 0xFFC77DFF, 0xFF9D4EDD, 0xFFE0AAFF, "obsidian", 0.75f,
                    Effect.STARS, Motion.FLOATY, Toggle.SWITCH, "block.end_portal_frame.fill", 1.3f, false),
            new Palette("amethyst", 0xFF0E0A14, 0xD9161020, 0xFF221A30, 0xFF2C223E, 0xFF33274A, 0xFFFBF5FF,
                    0xFFB6A3CF, 0xFF7A6A92, 0xFFB57BFF, 0xFF8E54E9, 0xFFE4C7FF, "amethyst_block", 0.45f,
                    Effect.SPARKLE, Motion.CALM, Toggle.CRYSTAL, "block.amethyst_block.chime", 1.4f, false),
            new Palette("prismarine", 0xFF07110F, 0xD90D1A18, 0xFF142622, 0xFF1B312C, 0xFF1E3833, 0xFFEFFFFB,
                    0xFF8FB5AC, 0xFF5A7A72, 0xFF3DDBB4, 0xFF17B890, 0xFF8AF0D6, "dark_prismarine", 0.55f,
                    Effect.CAUSTICS, Motion.CALM, Toggle.SWITCH, "block.bubble_column.bubble_pop", 1.1f, false),
            new Palette("book", 0xFFF1E6CF, 0xE6FBF4E4, 0xFFE6D8BA, 0xFFDCCBA7, 0xFFD3C29E, 0xFF2B2117,
                    0xFF7A6650, 0xFFA8957A, 0xFF8B3A2A, 0xFF6E2A1D, 0xFFB5542F, "birch_planks", 0.18f,
                    Effect.NONE, Motion.DEFAULT, Toggle.SWITCH, "item.book.page_turn", 1.0f, true),
            new Palette("frameback", 0xF20D0D10, 0xFF16161A, 0xFF202026, 0xFF2A2A32, 0xFF2B2B33, 0xFFF4F4F6,
                    0xFF8E8E98, 0xFF5C5C66, 0xFFFF5468, 0xFFE03A5C, 0xFFFF8A5B),
            new Palette("midnight", 0xF20A0E1A, 0xFF111827, 0xFF1A2335, 0xFF243049, 0xFF243049, 0xFFF1F5FF,
                    0xFF8A97B5, 0xFF566079, 0xFF3B82FF, 0xFF2563EB, 0xFF60A5FA),
            new Palette("emerald", 0xF20A120F, 0xFF101C17, 0xFF182821, 0xFF20352C, 0xFF1F3329, 0xFFF0FFF7,
                    0xFF86A898, 0xFF56705F, 0xFF22C55E, 0xFF16A34A, 0xFF4ADE80),
            new Palette("sunset", 0xF2140E0A, 0xFF1E1610, 0xFF2A1F16, 0xFF36281C, 0xFF33261B, 0xFFFFF7F0,
                    0xFFB09A86, 0xFF76634F, 0xFFFF8A1F, 0xFFEA6A0A, 0xFFFFC14D),
            new Palette("grape", 0xF2100B17, 0xFF181122, 0xFF231931, 0xFF2E2140, 0xFF2C2040, 0xFFF8F2FF,
                    0xFFA394B8, 0xFF6A5C80, 0xFFA855F7, 0xFF9333EA, 0xFFE879F9),
            new Palette("ice", 0xF20A1114, 0xFF0F1A1F, 0xFF16252C, 0xFF1E323B, 0xFF1D3038, 0xFFF0FCFF,
                    0xFF86A3AE, 0xFF56717B, 0xFF06B6D4, 0xFF0891B2, 0xFF67E8F9));

    // Text drawn on top of the accent
    public static final int ON_ACCENT = 0xFFFFFFFF;

    /**
     * byKey reads ALL, so ALL must stay declared above these fields; static fields initialise in
     * source order.
     */
    private static Palette from = byKey("frameback");
    private static Palette to = from;
    /**
     * 0 = from, 1 = to.
     */
    private static final Spring mix = new Spring(120f, 22f, 1f);
    private static final Anim.Clock clock = new Anim.Clock();
    /**
     * Counts 4 ms steps, not rendered frames.
     */
    private static long lastStep;
    /**
     * The blend, computed at most once per frame step and read by every widget.
     */
    private static Palette now = from;

    private Theme() {
    }

    /**
     * Found by key, falling back to the default entry so stale config never crashes the screen.
     */
    public static Palette byKey(String key) {
        // Palettes are the shared instances in ALL, so callers can compare them with ==.
        for (Palette p : ALL)
            if (p.key().equals(key))
                return p;
        for (Palette p : ALL)
            if (p.key().equals("frameback"))
                return p;
        // Reached only if ALL has no "frameback" entry.
        return ALL.get(0);
    }

    /**
     * Saves the theme and, when it differs from the current target, starts the blend to it with
     * the theme's click.
     */
    public static void set(String key) {
        Palette next = byKey(key);
        // Read before the save, so the palette on screen is not replaced by the new key.
        Palette shown = current();
        // Saved even when the key is unchanged.
        FramebackConfig.get().theme = next.key();
        FramebackConfig.get().save();
        if (next == to)
            return;
        // current() may be a blended copy partway through a previous blend. Starting from it means
        // a mid-blend change carries on from the colours on screen instead of jumping.
        from = shown; // retarget from wherever the blend has got to
        to = next;
        mix.snap(0f);
        mix.target = 1f;
        // Comes after the config save because click() reads the saved theme, so the new theme's
        // sound plays.
        click();
    }

    /**
     * The blended palette, advanced one spring step at most every 4 ms. A theme changed in the
     * config while no blend is running is picked up here without a transition.
     */
    public static Palette current() {
        Palette wanted = byKey(FramebackConfig.get().theme);
        // A config change made mid-blend waits until the blend reaches 1, then lands at once with
        // no transition.
        if (wanted != to && mix.value >= 1f) {
            to = wanted;
            from = wanted;
        }
        // Every call within the same 4 ms bucket reuses now, so all widgets drawn in one step see
        // the same palette. For example, nanoTime 1_000_000_000 falls in bucket 250.
        long step = System.nanoTime() / 4_000_000L;
        if (step != lastStep) {
            lastStep = step;
            mix.update(clock.tick());
            // Clamped so that a spring overshooting 1 cannot push the colours past either end of
            // the blend.
            float t = Anim.clamp01(mix.value);
            // Only the colours are mixed. The key, art, effect, motion, toggle, sound and light
            // flag switch to the target at once.
            now = t >= 1f ? to
                    : new Palette(to.key(), blend(from.panel(), to.panel(), t), blend(from.card(), to.card(), t),
                            blend(from.raised(), to.raised(), t), blend(from.raisedHover(), to.raisedHover(), t),
                            blend(from.line(), to.line(), t), blend(from.text(), to.text(), t),
                            blend(from.muted(), to.muted(), t), blend(from.faint(), to.faint(), t),
                            blend(from.accent(), to.accent(), t), blend(from.accentDeep(), to.accentDeep(), t),
                            blend(from.warm(), to.warm(), t), to.texture(), to.grain(), to.effect(), to.motion(),
                            to.toggle(), to.sound(), to.chimePitch(), to.light());
            // Updated only when a step runs, together with now.
            Style.ACCENT = now.accent();
        }
        return now;
    }

    /**
     * The palette the blend is heading to.
     */
    public static Palette target() {
        // Called for its side effect of picking up a theme changed in the config.
        current();
        return to;
    }

    /**
     * The tint for the mod's icon: 0 (the untouched art) for the "frameback" theme, the accent
     * otherwise.
     */
    public static int iconTint() {
        current();
        // With the "frameback" theme this returns 0, so FramebackIcon draws its art untouched.
        return to.key().equals("frameback") ? 0 : to.accent();
    }

    /**
     * The saved theme's motion profile.
     */
    public static Motion motion() {
        // Read from the config rather than the blend, so a new theme's motion applies at once.
        return byKey(FramebackConfig.get().theme).motion();
    }

    /**
     * Copies the current palette's text colours into {@link Style}, with chrome tones picked for
     * a light or dark theme.
     */
    public static void applyStyle() {
        Palette p = current();
        Style.TEXT = p.text();
        Style.MUTED = p.muted();
        Style.FAINT = p.faint();
        // Light themes get dark overlays and dark themes get light ones, so chrome contrasts with
        // either.
        Style.CARD = p.light() ? 0x14000000 : 0x1FFFFFFF;
        Style.HAIRLINE = p.light() ? 0x1A000000 : 0x1AFFFFFF;
        Style.CONTROL = p.light() ? 0x1F000000 : 0x2EFFFFFF;
        Style.CONTROL_HOVER = p.light() ? 0x33000000 : 0x45FFFFFF;
        Style.TRACK = p.light() ? 0x26000000 : 0x40FFFFFF;
    }

    /**
     * Puts the {@link Style} colours back to their defaults.
     */
    public static void resetStyle() {
        Style.TEXT = 0xFFFFFFFF;
        Style.MUTED = 0xFF98989F;
        Style.FAINT = 0xFF6E6E73;
        Style.CARD = 0x1FFFFFFF;
        Style.HAIRLINE = 0x1AFFFFFF;
        Style.CONTROL = 0x2EFFFFFF;
        Style.CONTROL_HOVER = 0x45FFFFFF;
        Style.TRACK = 0x40FFFFFF;
    }

    /**
     * Paints a theme surface: the panel colour, then for material themes the tiled block texture
     * and a gradient wash over it that keeps cards and text readable.
     */
    public static void paintSurface(Canvas c, float x, float y, float w, float h, float blend) {
        Palette p = current();
        // Material themes draw the panel fully opaque so the texture tiles sit on a solid base.
        // Flat themes keep the panel's own alpha.
        c.rect(x, y, w, h, 0, Canvas.alpha(p.material() ? p.panel() | 0xFF000000 : p.panel(), blend));
        if (!p.material()) {
            return;
        }
        // Scaled by the blend progress so the texture fades in during a theme change. Below 0.01
        // both the tiles and the wash are skipped.
        float strength = blend * p.grain() * Anim.clamp01(mix.value);
        if (strength < 0.01f) {
            return;
        }
        // The palette's block texture, tiled at the theme's grain strength.
        var tex = Identifier.withDefaultNamespace("textures/block/" + p.texture() + ".png");
        // Each 16×16 texture is drawn as a 40 px tile. The last row and column can overrun the
        // panel, which the scissor clips.
        float tile = 40; // on-screen size of one texture tile
        c.scissor(x, y, x + w, y + h);
        for (float ty = y; ty < y + h; ty += tile)
            for (float tx = x; tx < x + w; tx += tile)
                c.image(tex, tx, ty, tile, tile, 16, 16, strength);
        c.endScissor();
        // The wash over the art: a pale one for light themes, a dark one otherwise.
        int top = p.light() ? 0x73F7EEDB : 0x59000000;
        int bottom = p.light() ? 0x99F7EEDB : 0x99000000;
        c.rect(x, y, w, h, 0, Canvas.alpha(top, blend), Canvas.alpha(bottom, blend));
    }

    /**
     * Starts a pulse along the redstone effect's lines.
     */
    public static void signal() {
        signalAt = System.nanoTime();
    }

    private static long signalAt;

    /**
     * Whether effects may run now: the player asked for them and the client runs at 40 fps or more.
     */
    public static boolean effectsOn() {
        // Below 40 fps the effects are skipped entirely.
        return FramebackConfig.get().themeEffects && Minecraft.getInstance().getFps() >= 40;
    }

    /**
     * Draws the theme's effect across a panel, scissored to it. {@code time} is seconds;
     * {@code mx/my} is the cursor, used by the stars and sparkle effects.
     */
    public static void drawEffect(Canvas c, float x, float y, float w, float h, float time, double mx, double my,
            float blend) {
        Palette p = current();
        // Almost-faded panels (blend under 0.05) skip the effect.
        if (p.effect() == Effect.NONE || !effectsOn() || blend < 0.05f) {
            return;
        }
        c.scissor(x, y, x + w, y + h);
        switch (p.effect()) {
        case EMBERS -> embers(c, x, y, w, h, time, blend);
        case STARS -> stars(c, x, y, w, h, time, mx, my, blend);
        case REDSTONE -> redstone(c, x, y, w, h, time, blend);
        case SPARKLE -> sparkle(c, x, y, w, h, time, mx, my, blend);
        case CAUSTICS -> caustics(c, x, y, w, h, time, blend);
        default -> {
        }
        }
        c.endScissor();
    }

    /**
     * A cheap integer hash mapped to [0, 1), so each particle follows its own deterministic
     * loop with no stored state.
     */
    private static float rnd(int i, int s) {
        // int overflow wraps, so the multiplications scramble bits without any range check.
        int h = i * 374761393 + s * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Keeps 24 bits and divides by 2^24, so the result is at most 0xFFFFFF / 0x1000000, which
        // is always below 1.
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / (float) 0x1000000;
    }

    /**
     * Embers: rise, sway, flicker and fade out.
     */
    private static void embers(Canvas c, float x, float y, float w, float h, float time, float a) {
        int n = 22;
        for (int i = 0; i < n; i++) {
            float speed = 10f + 14f * rnd(i, 1);
            // Seconds to rise from 6 px below the panel to past its top. With h = 200 and speed 10
            // that is 22 s.
            float life = (h + 20f) / speed;
            // A per-particle phase offset, so the embers don't rise in step. The modulo restarts
            // each one at the bottom.
            float t = (time + rnd(i, 2) * life) % life;
            float py = y + h + 6 - t * speed;
            float px = x + rnd(i, 3) * w + (float) Math.sin(time * (0.8f + rnd(i, 4)) + i) * 6f;
            // Fades in over the first 1.5 s and out over the top 40 px.
            float fade = Math.min(1f, t / 1.5f) * Math.min(1f, (py - y) / 40f);
            float flicker = 0.6f + 0.4f * (float) Math.sin(time * 9f + i * 1.7f);
            float s = 1.2f + 1.6f * rnd(i, 5);
            c.rect(px - s, py - s, s * 2, s * 2, s, Canvas.alpha(0xFFFF8A2A, a * 0.18f * fade * flicker)); // glow
            c.rect(px - s / 2, py - s / 2, s, s, s / 2, Canvas.alpha(0xFFFFC46B, a * 0.75f * fade * flicker));
        }
    }

    /**
     * Twinkling stars that shift slightly against the cursor, by their depth.
     */
    private static void stars(Canvas c, float x, float y, float w, float h, float time, double mx, double my,
            float a) {
        int n = 34;
        // The cursor's offset from the panel centre, at 1%. A cursor 100 px right gives 1, so the
        // deepest star (depth 1.3) shifts 7.8 px left.
        float px = (float) (mx - (x + w / 2)) * 0.010f;
        float py = (float) (my - (y + h / 2)) * 0.010f;
        for (int i = 0; i < n; i++) {
            float depth = 0.3f + rnd(i, 1); // parallax weight
            float sx = x + rnd(i, 2) * w - px * depth * 6f;
            float sy = y + rnd(i, 3) * h - py * depth * 6f;
            // Brightness swings between 0.35 and 1.
            float tw = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(time * (0.7f + rnd(i, 4) * 1.6f) + i * 2.1f));
            float s = 0.7f + 1.1f * rnd(i, 5);
            c.rect(sx - s / 2, sy - s / 2, s, s, s / 2,
                    Canvas.alpha(i % 5 == 0 ? 0xFFE0AAFF : 0xFFFFFFFF, a * 0.80f * tw));
        }
    }

    /**
     * Redstone: dim power lines across the panel, and after each {@link #signal()} a bright pulse
     * sweeping from left to right.
     */
    private static void redstone(Canvas c, float x, float y, float w, float h, float time, float a) {
        float since = (System.nanoTime() - signalAt) / 1_000_000_000f;
        for (int i = 0; i < 4; i++) {
            // Four lines at 22%, 42%, 62% and 82% of the height, each nudged down by up to 10 px.
            float ly = y + h * (0.22f + 0.20f * i) + rnd(i, 1) * 10f;
            float idle = 0.12f + 0.06f * (float) Math.sin(time * 1.4f + i);
            c.rect(x, ly, w, 1f, 0, Canvas.alpha(0xFF8A0A0A, a * idle * 2f));
            // the specks riding each line
            for (int d = 0; d < 6; d++)
                c.rect(x + w * rnd(i * 7 + d, 2), ly - 1f, 3f, 3f, 1.5f, Canvas.alpha(0xFFB31010, a * idle * 2.5f));
            // the pulse: sweeps across for 0.9s after each signal
            if (since < 0.9f) {
                // The head runs from x - 30 to x + w + 30 over 0.9 s. Each lower line trails the
                // one above it by 14 px.
                float head = x + (w + 60) * (since / 0.9f) - 30 - i * 14;
                float fade = 1f - since / 0.9f;
                c.rect(head - 30f, ly - 1.5f, 30f, 4f, 2f, Canvas.alpha(0xFFFF2B2B, a * 0.5f * fade));
                c.rect(head - 4f, ly - 2.5f, 6f, 6f, 3f, Canvas.alpha(0xFFFF8080, a * fade));
            }
        }
    }

    /**
     * Four-pointed twinkles popping in and out at random spots, with a soft glow under the cursor.
     */
    private static void sparkle(Canvas c, float x, float y, float w, float h, float time, double mx, double my,
            float a) {
        // a soft gathering light under the cursor
        if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
            // Three stacked discs of radius 66, 44 and 22 px; where they overlap, the alpha adds
            // up, so the centre is brightest.
            for (int r = 3; r >= 1; r--) {
                float s = 22f * r;
                c.rect((float) mx - s, (float) my - s, s * 2, s * 2, s, Canvas.alpha(0xFFB57BFF, a * 0.035f));
            }
        }
        int n = 9;
        for (int i = 0; i < n; i++) {
            float life = 2.4f + rnd(i, 1) * 2.0f;
            float t = (time + rnd(i, 2) * life) % life;
            // Rises over 0.4 s and falls over 0.8 s, then stays off for the rest of a 2.4–4.4 s
            // life.
            float pop = t < 0.4f ? t / 0.4f : Math.max(0, 1f - (t - 0.4f) / 0.8f); // twinkle envelope
            if (pop <= 0.01f)
                continue;
            // Counts completed lives, so each new life seeds a new spot.
            int cycle = (int) ((time + rnd(i, 2) * life) / life);
            float sx = x + rnd(i * 31 + cycle, 3) * w;
            float sy = y + rnd(i * 17 + cycle, 4) * h;
            float s = 4f * pop;
            // a little four-point star: two crossed bars
            c.rect(sx - s, sy - 0.5f, s * 2, 1f, 0.5f, Canvas.alpha(0xFFE4C7FF, a * pop));
            c.rect(sx - 0.5f, sy - s, 1f, s * 2, 0.5f, Canvas.alpha(0xFFE4C7FF, a * pop));
        }
    }

    /**
     * Caustics: a few broad, soft light blobs drifting slowly and brightening and dimming out of
     * phase.
     */
    private static void caustics(Canvas c, float x, float y, float w, float h, float time, float a) {
        int n = 7;
        for (int i = 0; i < n; i++) {
            float s = 50f + 60f * rnd(i, 1);
            // Centres swing up to 45% of the panel either side of the middle. Blobs can extend
            // past the edges, where the scissor clips them.
            float cx = x + w * (0.5f + 0.45f * (float) Math.sin(time * (0.08f + 0.05f * rnd(i, 2)) + i * 1.9f));
            float cy = y + h * (0.5f + 0.45f * (float) Math.cos(time * (0.07f + 0.04f * rnd(i, 3)) + i * 2.7f));
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.6f + i);
            c.rect(cx - s, cy - s * 0.6f, s * 2, s * 1.2f, s * 0.6f, Canvas.alpha(0xFF8AF0D6, a * (0.025f + 0.025f * pulse)));
        }
    }

    /**
     * Plays the saved theme's interface sound, when it has one and UI sounds are on.
     */
    public static void click() {
        Palette p = byKey(FramebackConfig.get().theme);
        if (p.sound() == null || !FramebackConfig.get().uiSounds) {
            return;
        }
        // Each sound id gets its SoundEvent once and reuses it.
        SoundEvent event = sounds.computeIfAbsent(p.sound(),
                id -> SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(id)));
        // chimePitch is not applied here; the click always plays with the fixed values below.
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(event, 1f, 0.45f));
    }

    /**
     * Used only from click() at run time, so declaring it after its use is fine.
     */
    private static final Map<String, SoundEvent> sounds = new HashMap<>();

    /**
     * The theme's completion pitch, for code that plays its own sound.
     */
    public static float chimePitch() {
        return byKey(FramebackConfig.get().theme).chimePitch();
    }

    private static int blend(int a, int b, float t) {
        return Canvas.lerp(a, b, t);
    }
}
