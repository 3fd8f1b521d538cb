package dev.frameback.edit;

import dev.frameback.clip.ClipWriter;
import dev.frameback.export.MontageExport;
import dev.frameback.replay.ReplaySession;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Theme;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/** Timeline montage editor with a zoomable ruler-based track set:
 *  video parts, effects, texts, music, and draggable markers. */
public final class TimelineScreen extends Screen implements ReplayHost {

    private static final float[] SPEEDS = {0.25f, 0.5f, 0.75f, 1f, 1.5f, 2f};
    /** Hit times per clip file. */
    private static final java.util.Map<java.nio.file.Path, java.util.List<Double>> HITS = new java.util.concurrent.ConcurrentHashMap<>();

    private final Montage montage;
    private final java.util.Deque<Montage> undo = new java.util.ArrayDeque<>();
    private double[] start = new double[0];
    /**
     * start[i] is the output time where part i begins. Each part spans start[i] to start[i] plus
     * edits[i].outputLength().
     */
    private EditList[] edits = new EditList[0];
    private double total;

    private double pxPerMs;
    private double scrollMs;            // time at the left edge of the track
    private boolean fit = true;         // keep the whole project in view
    // Time span the scrollbar covers.
    private double viewLen = 10_000;
    private Double selMarker;
    private float scrollbarY;
    private float sideX;
    private float videoH = 36;
    private float musicH = 30;
    private float trackX, trackW;
    private float rulerY, videoY, fxY;
    private double playhead;
    private boolean playing;
    private Montage.Part previewPart;
    private boolean wantPreview = true;
    private float k = 1;                // scale from mouse coordinates to panel pixels
    private Montage.Part selPart;
    private Montage.Fx selFx;
    private Montage.Part selTr;
    private Montage.Text selText;
    private boolean selMusic;
    private boolean typing;                     // a text selected and ready to be typed in
    private float textY, musicY;
    private boolean snapping = true;
    private List<Path> library = List.of();

    /** What a press-and-drag is doing. */
    private enum Drag { NONE, SLIDER, TEXT_POS, MARKER, SCROLLBAR, NEW_CLIP, NEW_FX,
        NEW_TRANSITION, MOVE_PART, TRIM_LEFT, TRIM_RIGHT, MOVE_FX, FX_LEFT, FX_RIGHT,
        MOVE_TEXT, TEXT_LEFT, TEXT_RIGHT, PLAYHEAD, SPLIT_SIDE, SPLIT_TIMELINE,
        MOVE_PANEL }
    private Drag drag = Drag.NONE;
    /** What the active drag carries: a clip {@link Path}, an item id string,
     *  or a part. */
    private Object payload;
    private double downX;
    private double downMs;
    private double mouseX, mouseY;
    private double[] origRow;
    private boolean ripple;
    private double origLen;
    private double origGapSelf;
    private double origGapNext;
    private final Map<Montage.Text, float[]> textRects = new IdentityHashMap<>();
    private final float[] textAt = new float[2];
    private double origStart;
    private double origLength;
    private boolean exportMenu;
    private final List<float[]> hitRects = new ArrayList<>();
    private final List<Runnable> hits = new ArrayList<>();
    private String toast;
    private double clickX = -1;
    private double clickY = -1;
    private long clickAt;
    private boolean controlsHidden;
    private boolean moreMenu;
    private boolean keepMore;

    static String len(double ms) {
        // Rounds to whole seconds and clamps negatives to 0. Example: 61 500 ms gives "1:02".
        // Minutes are not folded into hours.
        long s = Math.round(Math.max(0, ms) / 1000);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /** Speed shown compactly: {@code 0.25 → "0.25×"}, {@code 2 → "2×"}. */
    private static String fmt(float speed) {
        // Locale.ROOT keeps '.' as the separator the regexes strip. Example: "1.50" becomes "1.5"
        // and "1.00" becomes "1".
        String s = String.format(java.util.Locale.ROOT, "%.2f", speed)
            .replaceAll("0+$", "").replaceAll("\\.$", "");
        return s + "×";
    }

    private void split() {
        int i = partAt(playhead);
        Montage.Part p = montage.parts.get(i);
        double source = edits[i].sourceAt(playhead - start[i]);
        Montage.Part right = p.copy();
        List<double[]> left = new ArrayList<>();
        List<double[]> rightRows = new ArrayList<>();
        for (double[] r : p.rows) {
            // Rows are read as {source start, source end, speed}. A row ending exactly at the cut
            // goes left, one starting exactly there goes right, and a straddling row is split in
            // two with the same speed.
            if (r[1] <= source) { left.add(r); continue; }
            if (r[0] >= source) { rightRows.add(r); continue; }
            left.add(new double[]{r[0], source, r[2]});
            rightRows.add(new double[]{source, r[1], r[2]});
        }
        // A cut on a row boundary or at either end of the part leaves one side empty. The method
        // then returns before the undo snapshot, so nothing is recorded.
        if (left.isEmpty() || rightRows.isEmpty()) return;
        before();
        p.rows = left;
        // A part's transition sits at the cut after it, so the new split point gets none.
        p.transition = null;
        right.rows = rightRows;
        // The right half follows the left with no gap.
        right.gapBefore = 0;
        montage.parts.add(i + 1, right);
        selPart = right;
        changed();
    }

    private void cycleSpeed(float current) {
        // An unmatched speed leaves k at SPEEDS.length, so the next pick is SPEEDS[(6 + 1) % 6],
        // which is 0.5×. 2× wraps round to 0.25×.
        int k = 0;
        while (k < SPEEDS.length && Math.abs(SPEEDS[k] - current) > 0.01f) k++;
        before();
        for (double[] r : selPart.rows) r[2] = SPEEDS[(k + 1) % SPEEDS.length];
        changed();
    }

    /** Slow the selected part down around the hits of its clip. */
    private void slowmoOnHits() {
        before();
        selPart.rows = SlowMo.onHits(selPart.rows, HITS.getOrDefault(selPart.clipFile(), List.of()));
        changed();
        toast(t("slowmo_done"));
    }

    /** Add a copy of the selected effect at every hit of every part, skipping
     *  hits that already have an effect of that type within 200 ms. */
    private void fxOnAllHits() {
        String type = selFx.type;
        before();
        int added = 0;
        for (int i = 0; i < montage.parts.size(); i++) {
            for (double h : hitsOf(i)) {
                boolean taken = false;
                for (Montage.Fx f : montage.effects)
                    taken |= f.type.equals(type) && Math.abs(f.start - h) < 200;
                if (!taken) {
                    montage.effects.add(selFx.at(h));
                    added++;
                }
            }
        }
        changed();
        toast(t("added_n", added));
    }

    /** Delete the selected item(s). */
    private void deleteSelected() {
        before();
        if (selPart != null) {
            int i = indexOf(selPart);
            // Without ripple the next part absorbs the removed span, so every
            // later cut keeps its position.
            if (!ripple && i >= 0 && i + 1 < montage.parts.size())
                montage.parts.get(i + 1).gapBefore += selPart.gapBefore + selPart.length();
            montage.parts.remove(selPart);
        }
        if (selFx != null) montage.effects.remove(selFx);
        if (selText != null) montage.texts.remove(selText);
        selPart = null; selFx = null; selText = null; typing = false;
        changed();
        if (indexOf(previewPart) < 0) { previewPart = null; wantPreview = true; }
    }

    /** Insertion index for a drop at pixel x: before the first part whose
     *  middle lies past the drop point, else at the end. */
    private int insertIndex(double x) {
        double ms = xToMs(x);
        for (int i = 0; i < start.length; i++)
            if (ms < start[i] + edits[i].outputLength() / 2) return i;
        return start.length;
    }

    private void zoomBy(double factor, double aroundX) {
        double at = xToMs(aroundX);
        fit = false;
        // Zoom in no further than 400 ms across the track, out no further
        // than the whole view length.
        pxPerMs = Math.max(trackW / viewLen, Math.min(trackW / 400.0, pxPerMs * factor));
        // The 1e-9 margin lets the fully zoomed-out state count as fit despite rounding.
        if (pxPerMs <= trackW / viewLen + 1e-9) fit = true;
        // Set after clamping, so the time under the cursor stays put.
        scrollMs = at - (aroundX - trackX) / pxPerMs;
    }

    /** The longest thing on the project: the output, the music, and any marker,
     *  effect or text past it, with some slack. */
    private double projectLength() {
        double end = total;
        // The music plays from musicStart, so only what is left of it counts.
        if (montage.music != null)
            end = Math.max(end, MusicPreview.lengthMs() - montage.musicStart);
        for (double m : montage.markers) end = Math.max(end, m);
        for (Montage.Fx f : montage.effects) end = Math.max(end, f.start + f.length);
        for (Montage.Text tx : montage.texts) end = Math.max(end, tx.start + tx.length);
        // Example: content ending at 20 000 ms gives 21 300 ms. A project is never shown shorter
        // than 10 s.
        return Math.max(10_000, end * 1.04 + 500);
    }

    private void drawScrollbar(Canvas c) {
        c.rect(trackX, scrollbarY, trackW, 6, 3, 0x14FFFFFF);
        float x0 = (float) (trackX + scrollMs / viewLen * trackW);
        float w  = (float) Math.max(14, trackW / pxPerMs / viewLen * trackW);
        boolean over = drag == Drag.SCROLLBAR
            || mouseY >= scrollbarY - 3 && mouseY <= scrollbarY + 9 && mouseX >= x0 && mouseX <= x0 + w;
        c.rect(Math.min(x0, trackX + trackW - w), scrollbarY, w, 6, 3,
            over ? 0x88FFFFFF : 0x44FFFFFF);
        float end = (float) (trackX + total / viewLen * trackW);
        c.rect(end - 0.5f, scrollbarY - 1, 1, 8, 0, 0x88FF4F6D);   // out-point
    }

    /** Hand the project to the exporter: save first — the export reads the file —
     *  and close the editor for the Montages page. */
    private void export(dev.frameback.FramebackConfig.SizeTarget size) {
        exportMenu = false;
        playing = false;
        // Must come before the export starts, since the export reads the saved file.
        montage.save();
        ReplaySession s = ReplaySession.current();
        if (s != null) s.setPaused(true);
        MontageExport.start(montage, size,
            new dev.frameback.screen.MontagesScreen(
                new dev.frameback.screen.LibraryScreen(new net.minecraft.client.gui.screens.TitleScreen())));
    }

    // ── Mouse ─────────────────────────────────────────────────────────────

    @Override public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // Hit-testing works in panel pixels; the mouse arrives in scaled ones —
        // convert once here and all hit-testing below stays in panel space.
        final double mx = e.x() * k, my = e.y() * k;
        mouseX = mx; mouseY = my;
        // Where and when the press happened.
        clickX = mx; clickY = my;
        clickAt = System.currentTimeMillis();
        // Topmost rect wins: rects were pushed in drawing order.
        for (int i = hitRects.size() - 1; i >= 0; i--) {
            float[] r = hitRects.get(i);
            if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]) {
                // While the wizard is open, rects pushed before its own (below wizardHitsFrom) are
                // ignored.
                if (wizard > 0 && i < wizardHitsFrom) continue;
                Theme.click();                      // every button, one voice
                boolean wasMore = moreMenu;     // a hit that chose an item closes it;
                hits.get(i).run();              // clicking the button itself toggles it.
                // keepMore is set by a hit that wants the menu to stay open. It is reset on every
                // hit.
                if (wasMore && !keepMore) moreMenu = false;
                keepMore = false;
                return true;
            }
        }
        if (wizard > 0) return true;                // the wizard takes all input
        // A press outside every rect while a menu is open only closes the menu.
        if (exportMenu || moreMenu) { moreMenu = false; exportMenu = false; return true; }
        // Splitters take a left press before anything else.
        if (e.button() == 0) {
            Drag split = splitterAt(mx, my);
            if (split != Drag.NONE) return pressSplitter(split);
        }
        downX = mx;
        downMs = xToMs(mx);
        // A text shown at the playhead can be grabbed by its on-screen box
        // to move it.
        if (e.button() == 0)
            for (var entry : textRects.entrySet()) {
                float[] r = entry.getValue();
                Montage.Text tx = entry.getKey();
                // Only texts visible at the playhead can be grabbed.
                if (!montage.texts.contains(tx) || playhead < tx.start
                    || playhead > tx.start + tx.length) continue;
                if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]) {
                    clearSelection();
                    selText = tx;
                    before();
                    drag = Drag.TEXT_POS;
                    textAt[0] = tx.x; textAt[1] = tx.y;
                    return true;
                }
            }
        // While the controls are shown over the panel, its items are not hit.
        Object item = controls() && !controlsHidden ? null : panelItemAt(mx, my);
        // Right-click removes a clip from the bin.
        if (item instanceof java.nio.file.Path clip && e.button() == 1) {
            before();
            montage.bin.remove(clip.getFileName().toString());
            changed();
            library = montage.bin.stream()
                .map(n -> ClipWriter.clipsDir().resolve(n)).filter(java.nio.file.Files::exists).toList();
            return true;
        }
        // A preset chip applies its preset.
        if (item instanceof String s && s.startsWith("fx:preset_")) {
            String id = s.substring("fx:preset_".length());
            if (id.equals("mix")) applyMix();
            else applyPreset(Presets.of(id));
            return true;
        }
        // A single click previews a clip in the monitor; dragging it onto the
        // timeline stays the way to place one.
        if (item instanceof java.nio.file.Path clip && mx <= sideX + 8 + 56.88889f)
            { previewClip(clip); return true; }
        if (item != null) {
            payload = item;
            // Any other item starts a drag onto the timeline.
            drag = item instanceof java.nio.file.Path    ? Drag.NEW_CLIP
                : ((String) item).startsWith("fx:") ? Drag.NEW_FX : Drag.NEW_TRANSITION;
            return true;
        }
        // The hit band reaches 4 px beyond the drawn bar on each side.
        if (my >= scrollbarY - 4 && my <= scrollbarY + 10 && mx >= trackX && mx <= trackX + trackW) {
            fit = false;
            float x0 = (float) (trackX + scrollMs / viewLen * trackW);
            float w  = (float) (trackW / pxPerMs / viewLen * trackW);
            if (mx < x0 || mx > x0 + w)  // outside the thumb: jump so it centres here
                scrollMs = (mx - trackX) / trackW * viewLen - trackW / pxPerMs / 2;
            drag = Drag.SCROLLBAR;
            return true;
        }
        if (my >= rulerY && my < videoY) {
            for (Double mk : montage.markers)
                if (Math.abs(mx - msToX(mk)) < 5) {
                    // Markers match within 5 px of the press.
                    if (e.button() == 1) {               // right-click deletes
                        before(); montage.markers.remove(mk);
                        if (mk.equals(selMarker)) selMarker = null;
                        changed();
                    } else {
                        clearSelection();
                        selMarker = mk; before(); drag = Drag.MARKER;
                    }
                    return true;
                }
            // Consumed so the right press does not move the playhead.
            if (e.button() == 1) return true;   // right-click elsewhere: nothing to do
            drag = Drag.PLAYHEAD;
            seek(xToMs(mx));
            return true;
        }
        if (my >= videoY && my <= videoY + videoH && mx >= trackX) {
            for (int i = 0; i + 1 < montage.parts.size(); i++)
                if (Math.abs(mx - msToX(start[i + 1])) < 7
                    && montage.parts.get(i).transition != null) {
                    if (e.button() == 1) {
                        before();
                        montage.parts.get(i).transition = null;
                        if (selTr == montage.parts.get(i)) selTr = null;
                        changed();
                    } else {
                        clearSelection();
                        selTr = montage.parts.get(i);    // select the cut's transition
                    }
                    return true;
                }
            clearSelection();
            for (int i = 0; i < montage.parts.size(); i++) {
                float x0 = msToX(start[i]);
                float x1 = msToX(start[i] + edits[i].outputLength());
                if (mx < x0 || mx > x1) continue;
                selPart = montage.parts.get(i); payload = selPart; before();
                origLen = selPart.length();
                origGapSelf = selPart.gapBefore;
                origGapNext = i + 1 < montage.parts.size() ? montage.parts.get(i + 1).gapBefore : 0;
                // Rows are non-contiguous once parts are cut, so each trim
                // anchors to the row at its own end.
                if (mx - x0 < 6) { drag = Drag.TRIM_LEFT; origRow = selPart.rows.get(0).clone(); }
                else if (x1 - mx < 6) { drag = Drag.TRIM_RIGHT; origRow = selPart.rows.get(selPart.rows.size() - 1).clone(); }
                else { undo.pop(); drag = Drag.MOVE_PART; } // no edit made yet — drop the snapshot
                return true;
            }
            return true;
        }
        if (my >= textY && my <= textY + 18 && mx >= trackX) {
            clearSelection();
            // Iterating from last to first picks the topmost of overlapping items.
            for (int i = montage.texts.size() - 1; i >= 0; i--) {
                Montage.Text tx = montage.texts.get(i);
                float x0 = msToX(tx.start), x1 = msToX(tx.start + tx.length);
                if (mx < x0 - 2 || mx > x1 + 2) continue;
                selText = tx; before();
                origStart = tx.start; origLength = tx.length;
                drag = mx - x0 < 4 ? Drag.TEXT_LEFT : x1 - mx < 4 ? Drag.TEXT_RIGHT : Drag.MOVE_TEXT;
                return true;
            }
            return true;
        }
        if (my >= musicY && my <= musicY + musicH && mx >= trackX) {
            clearSelection();
            // A press on an empty music track opens the picker.
            if (montage.music == null) pickMusic();
            else selMusic = true;
            return true;
        }
        if (my >= fxY && my <= fxY + fxH() && mx >= trackX) {
            clearSelection();
            // The lane under the press is clamped into range. An effect is hit only in its own
            // lane.
            int lane = Math.max(0, Math.min(laneCount - 1, (int) ((my - fxY - 2) / laneH())));
            for (int i = montage.effects.size() - 1; i >= 0; i--) {
                Montage.Fx fx = montage.effects.get(i);
                float x0 = msToX(fx.start), x1 = msToX(fx.start + fx.length);
                if (mx < x0 - 2 || mx > x1 + 2 || lanes.getOrDefault(fx, 0) != lane) continue;
                selFx = fx; before();
                origStart = fx.start; origLength = fx.length;
                drag = mx - x0 < 4 ? Drag.FX_LEFT : x1 - mx < 4 ? Drag.FX_RIGHT : Drag.MOVE_FX;
                return true;
            }
            return true;
        }
        return false;
    }

    /** Lane of each effect on the FX track, and how many lanes are in use. */
    private final Map<Montage.Fx, Integer> lanes = new IdentityHashMap<>();
    private int laneCount = 1;
    private static final int GUIDE_PAGES = 3;
    private static final int STEP_CHECK = 4;
    private static final int STEP_ORDER = 5;
    private static final int STEP_SURE = 6;
    private int wizard;
    private long wizardPageAt;
    private int wizardHitsFrom;

    /** Greedy lane packing: each effect, in start order, goes to the first lane
     *  whose last effect has ended by its start — at most three lanes, the last
     *  one taking whatever does not fit above. */
    private void assignLanes() {
        lanes.clear();
        List<Montage.Fx> byStart = new ArrayList<>(montage.effects);
        byStart.sort(Comparator.comparingDouble(f -> f.start));
        double[] laneEnd = new double[3];
        // -1 lets an effect starting at 0 take lane 0.
        Arrays.fill(laneEnd, -1);
        laneCount = 1;
        for (Montage.Fx f : byStart) {
            int lane = 0;
            while (lane < 2 && laneEnd[lane] > f.start) lane++;
            // Math.max keeps a lane's end from shrinking when an overlapping effect is forced into
            // the last lane.
            laneEnd[lane] = Math.max(laneEnd[lane], f.start + f.length);
            lanes.put(f, lane);
            laneCount = Math.max(laneCount, lane + 1);
        }
    }

    private float fxH() {
        // Example heights: 1 lane gives 20, 2 lanes give 32, 3 lanes give 46.
        return laneCount == 1 ? 20f : laneCount * 14 + 4;
    }

    private float laneH() {
        // Example lane heights: 18 for one lane, 14 for two or three.
        return (fxH() - 4f) / laneCount + (laneCount == 1 ? 2 : 0);
    }

    /** Markers, part starts and the end of the output, sorted. */
    private List<Double> points() {
        List<Double> p = new ArrayList<>(montage.markers);
        for (double st : start) p.add(st);
        p.add(total);
        p.sort(Double::compare);
        return p;
    }

    /** The nearest snap target within 6 px of {@code ms}, else {@code ms}. */
    private double snap(double ms) {
        if (!snapping) return ms;
        double best = ms;
        // Six pixels expressed in ms. Each closer target narrows the reach, so the nearest one
        // wins.
        double reach = 6 / pxPerMs;
        List<Double> targets = points();
        // The playhead is left out while it is being dragged, or it would snap to itself.
        if (drag != Drag.PLAYHEAD) targets.add(playhead);
        for (int i = 0; i < start.length; i++) targets.addAll(hitsOf(i));
        for (double tg : targets) {
            if (Math.abs(tg - ms) < reach) {
                reach = Math.abs(tg - ms);
                best = tg;
            }
        }
        return best;
    }

    /** Snap a block by its start, or by its end when the start finds nothing. */
    private double snapBlock(double st, double length) {
        double s2 = snap(st);
        // Unchanged means no target was found for the start, so the end is tried.
        if (s2 != st) return s2;
        return snap(st + length) - length;
    }

    /** Move the playhead to the previous or next snap point. */
    private void jump(int dir) {
        // With no point in that direction, jump to 0 or to the end of the output.
        double target = dir < 0 ? 0 : total;
        for (double p : points()) {
            // The 5 ms margin stops the point under the playhead from being chosen again. Points
            // are sorted, so the last one below is the previous.
            if (dir < 0 && p < playhead - 5) target = p;
            if (dir > 0 && p > playhead + 5) { target = p; break; }
        }
        seek(target);
    }

    private void deleteMarker() {
        if (selMarker == null) return;
        before();
        montage.markers.remove(selMarker);
        selMarker = null;
        changed();
    }

    /** Remove the marker at the playhead, or add one if there is none. */
    private void toggleMarker() {
        before();
        // Removes every marker within 4 px. Before() runs either way, so a toggle always adds an
        // undo step.
        if (!montage.markers.removeIf(m -> Math.abs(m - playhead) < 4 / pxPerMs)) {
            montage.markers.add(playhead);
            toast(t("marker.added"));
        }
        changed();
    }

    private void duplicateSelected() {
        before();
        if (selPart != null) montage.parts.add(indexOf(selPart) + 1, selPart.copy());
        if (selFx != null) montage.effects.add(selFx.at(selFx.start + selFx.length));
        if (selText != null) {
            Montage.Text copy = new Montage.Text(selText.text, selText.start + selText.length, selText.length);
            copy.size = selText.size;
            copy.color = selText.color;
            copy.x = selText.x;
            copy.y = selText.y;
            montage.texts.add(copy);
        }
        changed();
    }

    private void clearSelection() {
        selMarker = null;
        selPart = null;
        selFx = null;
        selTr = null;
        selText = null;
        selMusic = false;
        typing = false;
    }

    /** The transition after {@code current}, wrapping; the first one if unknown. */
    private static String nextTransition(String current) {
        String[] all = Montage.TRANSITIONS;
        for (int i = 0; i < all.length; i++)
            if (all[i].equals(current)) return all[(i + 1) % all.length];
        return all[0];
    }
}
