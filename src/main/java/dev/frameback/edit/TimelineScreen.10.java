package dev.frameback.edit;

import dev.frameback.compat.FrameCopy;
import dev.frameback.replay.ReplaySession;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Icon;
import dev.frameback.ui.widget.Style;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.gui.screens.Screen;

public final class TimelineScreen extends Screen implements ReplayHost {

    /**
     * Static, so hit times outlive this screen. A clip with no entry reads as an empty list
     * everywhere, which counts the same as a clip with no hits.
     */
    private static final Map<Path, List<Double>> HITS = new ConcurrentHashMap<>();

    private final Montage montage;
    private final Screen parent;

    private double total;
    private Montage.Part previewPart;
    private static boolean loadingClip;
    private float k = 1;
    private FrameCopy frame;
    private final List<float[]> hitRects = new ArrayList<>();
    private final List<Runnable> hits = new ArrayList<>();
    private String toast;
    private static long cursorNow;

    private int wizard;
    private long wizardPageAt;
    private int wizardHitsFrom;

    private final List<Path> autoClips = new ArrayList<>();
    private final Set<Path> autoSkip = new HashSet<>();
    private Presets autoPreset = Presets.IMPACT;
    private boolean autoMix = true;
    private boolean autoFlash = true;
    private String autoOrder = "timeline";

    private void drawWizard(Canvas c) {
        c.flush();
        c.rect(0, 0, width, height, 0, 0xC8000000);
        float w = Math.min(520, width - 40), h = Math.min(330, height - 40);
        float x = (width - w) / 2f, y = (height - h) / 2f;
        c.shadow(x, y, w, h, 14, 18, 0.5f);
        c.rect(x, y, w, h, 14, 0xFF1C1C20, 0xFF16161A);
        c.ring(x, y, w, h, 14, 0x22FFFFFF, 0x11FFFFFF);
        // The card itself swallows clicks so they do not reach the timeline below.
        wizardHitsFrom = hitRects.size();
        hitRects.add(new float[]{x, y, w, h});
        hits.add(() -> {});
        float pad = 18, bottom = y + h - 30;
        long shown = System.currentTimeMillis() - wizardPageAt;

        // Pages 1–3 are the guide, 4 is the checklist, 5 is clip order and style. Any higher value
        // falls through to the confirm page.
        if (wizard <= 3) {
            c.text(t("auto.guide.step", wizard, 3), x + pad, y + 18, 1, Style.ACCENT, false);
            c.text(t("auto.guide.title." + wizard), x + pad, y + 34, 1.5f, Style.TEXT, false);
            wrap(c, t("auto.guide.text." + wizard), x + pad, y + 54, w - pad * 2, Style.MUTED);
            drawExample(c, x + pad, y + 112, w - pad * 2, h - 160, wizard);
            for (int i = 1; i <= 3; i++) c.rect(x + w / 2f - 22 + (i - 1) * 16, bottom + 6, 8, 4, 2, i == wizard ? Style.ACCENT : 0x44FFFFFF);
            // The button stays disabled for the first 2.5 s on a page. The label counts 3 −
            // shown/1000, so it shows (3), then (2) from 1000 ms, then (1) from 2000 ms, and
            // becomes ready at 2501 ms.
            boolean ready = shown > 2500;
            String next = wizard == 3 ? t("auto.guide.got_it") : t("auto.next");
            button(c, ready ? next : next + " (" + (3 - shown / 1000) + ")", x + w - pad, bottom, Style.ACCENT, ready, () -> nextPage(wizard == 3 ? 4 : wizard + 1));
            if (wizard > 1) button(c, t("auto.back"), x + pad + c.width(t("auto.back"), 1) + 16, bottom, Style.CONTROL, true, () -> nextPage(wizard - 1));
            return;
        }

        if (wizard == 4) {
            c.text(t("auto.check.title"), x + pad, y + 24, 1.5f, Style.TEXT, false);
            boolean song = montage.music != null, marks = !montage.markers.isEmpty();
            float cy0 = y + 54;
            cy0 = checkRow(c, song, t(song ? "auto.check.song_ok" : "auto.check.song"), x + pad, cy0, w - pad * 2);
            cy0 = checkRow(c, marks, marks ? t("auto.check.markers_ok", montage.markers.size()) : t("auto.check.markers"), x + pad, cy0, w - pad * 2);
            long withHits = autoClips.stream().filter(p -> !HITS.getOrDefault(p, List.of()).isEmpty()).count();
            checkRow(c, withHits > 0, withHits > 0 ? t("auto.check.clips_ok", withHits) : t("auto.check.clips"), x + pad, cy0, w - pad * 2);
            button(c, t("auto.cancel"), x + pad + c.width(t("auto.cancel"), 1) + 16, bottom, Style.CONTROL, true, () -> wizard = 0);
            // Blockers come one at a time: missing song first, then missing markers. Next is only
            // enabled once at least one clip has hits.
            if (!song) button(c, t("music.add"), x + w - pad, bottom, Style.ACCENT, true, () -> { wizard = 0; pickMusic(); });
            else if (!marks) button(c, t("auto.check.go_mark"), x + w - pad, bottom, Style.ACCENT, true, () -> { wizard = 0; toast(t("auto.check.mark_hint")); });
            else button(c, t("auto.next"), x + w - pad, bottom, Style.ACCENT, withHits > 0, () -> nextPage(5));
            c.text(t("auto.guide.again"), x + pad, bottom - 18, 1, Style.FAINT, false);
            // The "again" link restarts the guide at page 1.
            hit(x + pad, bottom - 24, c.width(t("auto.guide.again"), 1), 12f, () -> nextPage(1));
            return;
        }

        if (wizard == 5) {
            c.text(t("auto.order.title"), x + pad, y + 24, 1.5f, Style.TEXT, false);
            String[] orders = {"timeline", "oldest", "newest", "hits"};
            chips(c, t("auto.order.sort"), x + pad, y + 40, w - pad * 2, orders.length,
                    i -> t("auto.order." + orders[i]), i -> orders[i].equals(autoOrder), i -> sortAutoClips(orders[i]));
            float ly = y + 92, rowH = 18;
            float listH = h - 92 - 64;
            // Only whole rows that fit are listed. With h = 330, listH = 174 and fits = 9. Clips
            // past that are neither drawn nor counted in used.
            int fits = (int) (listH / rowH);
            int used = 0, beats = montage.markers.size();
            c.scissor(x, ly, x + w, ly + listH);
            for (int i = 0; i < autoClips.size() && i < fits; i++) {
                Path clip = autoClips.get(i);
                int n = HITS.getOrDefault(clip, List.of()).size();
                // A clip can only be on if it has hits and is not in autoSkip. Clips without hits
                // get no checkbox hit area.
                boolean on = !autoSkip.contains(clip) && n > 0;
                float ry = ly + i * rowH;
                float box = keycap(c, x + pad, ry + 2, 12, 12, 3, on ? Style.ACCENT : 0xFF3A3A3C, n > 0);
                if (on) c.icon(Icon.CHECK, x + pad + 6, ry + 8 + box, 9, Style.TEXT);
                // If remove finds nothing the clip was on, so it gets added to the skip set.
                // Either way the checkbox flips.
                if (n > 0) hit(x + pad, ry + 2, 12, 12, () -> { if (!autoSkip.remove(clip)) autoSkip.add(clip); });
                c.text(when(clip), x + pad + 20, ry + 8, 1, on ? Style.TEXT : Style.FAINT, false);
                // Enabled clips claim markers in list order. With 2 markers and 3 enabled clips,
                // the third shows the no-marker text.
                String info = n == 0 ? t("auto.order.no_hits")
                        : !on ? t("auto.order.off")
                        : used < beats ? t("auto.order.marker", used + 1, n) : t("auto.order.no_marker");
                c.text(info, x + pad + 120, ry + 8, 1, on && used < beats ? Style.MUTED : Style.FAINT, false);
                if (on) used++;
                // The lambdas need an effectively final copy of the index.
                int pos = i;
                // The button is disabled on the last row, so pos + 1 stays in range. Any manual
                // swap switches the sort label to custom.
                button(c, "↓", x + w - pad, ry + 1, Style.CONTROL, i + 1 < autoClips.size(), () -> { Collections.swap(autoClips, pos, pos + 1); autoOrder = "custom"; });
                button(c, "↑", x + w - pad - 26, ry + 1, Style.CONTROL, i > 0, () -> { Collections.swap(autoClips, pos, pos - 1); autoOrder = "custom"; });
            }
            c.endScissor();
            // The style button cycles: mix, then each preset in turn, then none.
            float oy = y + h - 58;
            String style = t("auto.order.style", autoMix ? t("fx.preset_mix") : autoPreset == null ? t("auto.order.none") : t("fx.preset_" + autoPreset.id()));
            float sw = c.width(style, 1) + 22, sx = x + pad;
            c.rect(sx, oy - 2, sw, 16, 6, fill(0xFF8B5CF6, true, sx, oy - 2, sw));
            c.icon(Icon.SPARKLES, sx + 9, oy + 6, 8, Style.TEXT);
            c.text(style, sx + 17, oy + 6, 1, Style.TEXT, false);
            hit(sx, oy - 2, sw, 16, () -> {
                Presets[] all = Presets.values();
                if (autoMix) { autoMix = false; autoPreset = all[0]; }
                else if (autoPreset == null) autoMix = true;
                else autoPreset = autoPreset.ordinal() + 1 < all.length ? all[autoPreset.ordinal() + 1] : null;
            });
            toggle(c, t("auto.order.flash"), autoFlash, sx + sw + 14, oy, () -> autoFlash = !autoFlash);
            button(c, t("auto.back"), x + pad + c.width(t("auto.back"), 1) + 16, bottom, Style.CONTROL, true, () -> nextPage(4));
            // Next needs at least one enabled clip among the listed rows.
            button(c, t("auto.next"), x + w - pad, bottom, Style.ACCENT, used > 0, () -> nextPage(6));
            return;
        }

        c.text(t("auto.sure.title"), x + pad, y + 24, 1.5f, Style.TEXT, false);
        long using = autoClips.stream().filter(p -> !autoSkip.contains(p) && !HITS.getOrDefault(p, List.of()).isEmpty()).count();
        // Only as many markers get filled as there are usable clips. Five clips on three markers
        // reads 3 of 3.
        wrap(c, t("auto.sure.text", Math.min(using, montage.markers.size()), montage.markers.size()), x + pad, y + 50, w - pad * 2, Style.MUTED);
        button(c, t("auto.back"), x + pad + c.width(t("auto.back"), 1) + 16, bottom, Style.CONTROL, true, () -> nextPage(5));
        button(c, t("auto.sure.go"), x + w - pad, bottom, 0xFF8B5CF6, true, this::applyAutoEdit);
    }

    private float checkRow(Canvas c, boolean ok, String text, float x, float y, float w) {
        c.rect(x, y, 14, 14, 7, ok ? 0xFF2BB673 : 0xFF5A2328);
        if (ok) c.icon(Icon.CHECK, x + 7, y + 7, 9, Style.TEXT);
        else c.textCentered("!", x + 7, y + 7, 1, Style.TEXT, false);
        wrap(c, text, x + 22, y + 3, w - 22, ok ? Style.TEXT : Style.MUTED);
        // Every row advances a fixed 30 px, however many lines the text wrapped to.
        return y + 30;
    }

    /** Keycap checkbox plus its label.
     * Returns the right edge so rows can keep building to the right. */
    private float toggle(Canvas c, String label, boolean on, float x, float y, Runnable flip) {
        float sink = keycap(c, x, y, 12, 12, 3, on ? Style.ACCENT : 0xFF3A3A3C, true);
        if (on) c.icon(Icon.CHECK, x + 6, y + 6 + sink, 9, Style.TEXT);
        c.text(label, x + 18, y + 6, 1, Style.TEXT, false);
        float w = 18 + c.width(label, 1);
        hit(x, y - 2, w, 16, flip);
        return x + w;
    }

    private void wrap(Canvas c, String text, float x, float y, float w, int color) {
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // The first word of a line is always placed, even when it alone is wider than w. Empty
            // text leaves line empty and draws nothing.
            if (!line.isEmpty() && c.width(line + " " + word, 1) > w) {
                c.text(line.toString(), x, y + 4, 1, color, false);
                y += 12;
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) c.text(line.toString(), x, y + 4, 1, color, false);
    }

    /** A small animated scene of what each guide page teaches:
     * three clips and three beats. */
    private void drawExample(Canvas c, float x, float y, float w, float h, int page) {
        c.rect(x, y, w, h, 10, 0xFF101013);
        // Animation phase runs from 0 to 1 and repeats every 4 s.
        double t = System.currentTimeMillis() % 4000 / 4000.0;
        float lx = x + 12, lw = w - 24, songY = y + h - 26, clipY = y + 16;
        float[] beats = {0.22f, 0.55f, 0.85f};
        // A fake waveform with bumps on the beats; decoration only.
        for (float px = 0; px < lw; px += 3) {
            double v = 0.25 + 0.2 * Math.sin(px * 0.21) + 0.15 * Math.sin(px * 0.07);
            // Each beat adds a peak of 0.7 that falls to zero about 0.039 of the width away from
            // it.
            for (float b : beats) v += Math.max(0, 0.7 - Math.abs(px / lw - b) * 18);
            float bh = (float) Math.min(16, v * 14);
            c.rect(lx + px, songY + 8 - bh / 2, 2, bh, 0, 0x6634C77B);
        }
        c.icon(Icon.MUSIC, lx - 6, songY + 8, 9, 0xFF34C77B);
        for (float b : beats) {
            float bx = lx + lw * b;
            c.rect(bx - 0.5f, clipY - 4, 1, songY - clipY + 22, 0, page >= 1 ? 0x88FFD60A : 0);
            c.triangleDown(bx - 4, clipY - 10, 8, 6, 0xFFFFD60A);
        }
        if (page == 1) {
            float px = (float) (lx + lw * t);
            c.rect(px - 0.5f, clipY - 10, 1.5f, songY - clipY + 28, 0, Style.ACCENT);
            c.textCentered(t("auto.example.press_m"), px, clipY + 18, 1, Style.TEXT, true);
            return;
        }
        // Three clips that slide into place so each kill lands on a beat.
        float[] starts = {0f, 0.36f, 0.68f}, ends = {0.36f, 0.68f, 1f}, kills = {0.22f, 0.55f, 0.85f};
        // On page 2 the clips finish sliding at t = 0.625, 2.5 s into each cycle, then hold. Page
        // 3 shows them already in place.
        float slide = page == 2 ? (float) Math.min(1, t * 1.6) : 1f;
        for (int i = 0; i < 3; i++) {
            // The middle clip starts 0.12 to the left and the others 0.09 to the right. The offset
            // shrinks to 0 as slide reaches 1.
            float off = (1 - slide) * (i == 1 ? -0.12f : 0.09f);
            float cx = lx + lw * (starts[i] + off), cw = lw * (ends[i] - starts[i]) - 3;
            c.rect(cx, clipY, cw, 22, 5, 0xFF6E56CF);
            for (int k = 0; k < 4; k++) c.rect(cx + cw * (0.15f + k * 0.12f), clipY + 16, 1.5f, 4, 0, 0xFFFFD60A);
            float kx = lx + lw * (kills[i] + off);
            c.rect(kx - 2, clipY + 2, 4, 18, 2, 0xFFFF4F6D);
            if (slide >= 1f) c.textCentered("☠", kx, clipY - 2, 1, 0xFFFF4F6D, true);
        }
        c.textCentered(t(page == 2 ? "auto.example.kill" : "auto.example.order"), x + w / 2, songY - 14, 1, Style.TEXT, true);
    }

    private void applyMix() {
        // Needs both markers and parts. Without them only a toast is shown and before() is never
        // called.
        if (montage.markers.isEmpty() || montage.parts.isEmpty()) { toast(t("preset.no_markers")); return; }
        before();
        dev.frameback.edit.Presets.mix(montage, montage.markers, MusicPreview.beats(montage.musicStart), total);
        changed();
        toast(t("preset.applied", t("fx.preset_mix"), montage.markers.size()));
    }

    private void applyPreset(dev.frameback.edit.Presets p) {
        if (p == null) return;
        if (montage.markers.isEmpty() || montage.parts.isEmpty()) { toast(t("preset.no_markers")); return; }
        before();
        p.apply(montage, montage.markers, MusicPreview.beats(montage.musicStart), total);
        changed();
        toast(t("preset.applied", t("fx.preset_" + p.id()), montage.markers.size()));
    }

    private void applyAutoEdit() {
        List<Path> use = autoClips.stream()
                .filter(p -> !autoSkip.contains(p) && !HITS.getOrDefault(p, List.of()).isEmpty()).toList();
        // && binds tighter, so this is autoMix || (autoPreset != null && autoPreset.ramp).
        boolean ramp = autoMix || autoPreset != null && autoPreset.ramp;
        AutoEdit.Result r = AutoEdit.build(use, montage.markers, HITS, ramp);
        // The wizard closes even when nothing could be built.
        wizard = 0;
        if (r == null) { toast(t("auto.none")); return; }
        before();
        montage.parts = new ArrayList<>(r.parts());
        // Effects are placed on the built kill times, not on the markers. montage.length() is used
        // because parts were just replaced.
        if (autoMix) Presets.mix(montage, r.kills(), MusicPreview.beats(montage.musicStart), montage.length());
        else if (autoPreset != null) autoPreset.apply(montage, r.kills(), MusicPreview.beats(montage.musicStart), montage.length());
        else Presets.clear(montage);
        // Outside the mix, cuts get the flash transition only while Flash is on.
        if (!autoMix) for (int i = 0; i + 1 < montage.parts.size(); i++)
            montage.parts.get(i).transition = autoFlash ? "flash" : null;
        // The old preview part no longer belongs to the new parts list.
        previewPart = null;
        changed();
        seek(0);
        toast(r.missed() > 0 ? t("auto.done_missed", r.used(), r.missed()) : t("auto.done_n", r.used()));
    }

    private void autoEdit() {
        before();
        // Only parts whose clip has hits get slowed rows.
        for (var p : montage.parts) {
            List<Double> h = HITS.getOrDefault(p.clipFile(), List.of());
            if (!h.isEmpty()) p.rows = dev.frameback.edit.SlowMo.onHits(p.rows, h);
        }
        // Runs after the rows change and before hitsOf and total are read below; keep that order.
        layout();
        // Drops every existing effect before the zooms are added.
        montage.effects.removeIf(f -> true);
        for (int i = 0; i < montage.parts.size(); i++) {
            for (double h : hitsOf(i))
                montage.effects.add(new Montage.Fx("zoom", h, Montage.defaultLength("zoom")));
            // Every cut gets a flash, but not the end of the last part.
            if (i + 1 < montage.parts.size())
                montage.parts.get(i).transition = "flash";
        }
        // An 800-long fade ending at total, only when total exceeds 1500. With total 6000 it runs
        // from 5200 to 6000.
        if (total > 1500.0) montage.effects.add(new Montage.Fx("fade", total - 800.0, 800.0));
        montage.look = "vivid";
        changed();
        toast(t("auto.done"));
    }

    @Override
    public void removed() {
        if (cursorNow != 0) setCursor(0);
        // The frame is kept while a clip is loading or while this screen is still the shown one.
        if (!loadingClip && frame != null && minecraft.gui.screen() != this) { frame.close(); frame = null; }
    }

    @Override
    public void onClose() {
        Ambience.current = null;
        // Clear the static flag so a later removed() is free to close the frame.
        loadingClip = false;
        MusicPreview.close();
        // Saved before leaving, whichever way this screen exits.
        montage.save();
        ReplaySession s = ReplaySession.current();
        // An active replay session handles the exit itself. Otherwise control returns to the
        // parent screen.
        if (s != null) s.exit(); else minecraft.gui.setScreen(parent);
    }

}
