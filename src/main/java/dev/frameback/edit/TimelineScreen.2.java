package dev.frameback.edit;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.compat.FrameCopy;
import dev.frameback.compat.Mc;
import dev.frameback.export.ExportJob;
import dev.frameback.export.MontageExport;
import dev.frameback.replay.Clip;
import dev.frameback.replay.ClipReader;
import dev.frameback.replay.ReplaySession;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Icon;
import dev.frameback.ui.Theme;
import dev.frameback.ui.widget.Style;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class TimelineScreen extends Screen implements ReplayHost {
    private final Montage montage;
    private final Screen parent;

    private final Anim.Clock clock = new Anim.Clock();

    /** Embedded screen rendered outside the UI pass. */
    private Screen child;

    private double[] start = new double[0];
    private EditList[] edits = new EditList[0];
    private double total;
    private double pxPerMs;
    private double scrollMs;
    private boolean fit = true;
    /** Length of the laid-out content; the zoom-to-fit span. */
    private double viewLen = 10_000;
    private float scrollbarY;
    /** Side-pane and preview geometry for the current frame. */
    private float sideX, sideW, viewX, viewW;
    private float videoH = 36, musicH = 30, trackX, trackW, rulerY, videoY, fxY, panelY, panelH, toolbarY;
    private double playhead;
    private boolean playing;
    private Montage.Part previewPart;
    private double pendingSource = -1;
    private static boolean loadingClip;
    /** Re-entrancy guard around ReplaySession.startEditing. */
    private static boolean switching;
    private Path loadedClip;
    /** Clip being browsed outside the montage; the playhead stays frozen meanwhile. */
    private Path browsing;
    /** Copy of the outgoing part's frame during a fade transition. */
    private FrameCopy outgoing;
    /** Canvas scale unit. */
    private float unit = 1;
    /** Factor from GUI mouse coordinates to canvas coordinates. */
    private float k = 1;
    private long lastNanos = System.nanoTime();
    /** Copy of the rendered replay frame, taken in afterFrame(). */
    private FrameCopy frame;
    /** True while ExportJob.uiOnlyPass() runs from afterFrame(). */
    private static boolean uiPass;
    private float textY;
    private float musicY;

    private enum Drag {
        NONE, SLIDER, TEXT_POS, MARKER, SCROLLBAR, NEW_CLIP, NEW_FX, NEW_TRANSITION,
        MOVE_PART, TRIM_LEFT, TRIM_RIGHT, MOVE_FX, FX_LEFT, FX_RIGHT,
        MOVE_TEXT, TEXT_LEFT, TEXT_RIGHT, PLAYHEAD, SPLIT_SIDE, SPLIT_TIMELINE, MOVE_PANEL
    }
    private Drag drag = Drag.NONE;
    private double mouseX, mouseY;
    private boolean exportMenu;
    private final List<float[]> hitRects = new ArrayList<>();
    private final List<Runnable> hits = new ArrayList<>();
    private String toast;
    private long toastUntil;
    /** (label, x, y): drawn last so it layers over later-painted panes. */
    private Object[] tooltip;
    /** Visible y-band ([top, bottom]) for click targets; hits outside are dropped. */
    private float[] hitClip;
    private float controlsTop;
    private float controlsMeasured;
    /** Pinned y of the controls row; -1 when unpinned. */
    private float controlsPinned = -1;
    /** Overflow menu open. */
    private boolean moreMenu;
    /** Wizard step: 0 = off. */
    private int wizard;

    /**
     * Shows the montage at output time [t]: reuses the loaded session when the part's clip is
     * already loaded, otherwise loads the part's clip at the matching source position.
     */
    private void showAt(double t, boolean play) {
        browsing = null;
        if (montage.parts.isEmpty()) return;
        // No transport while an export runs.
        if (MontageExport.running()) return;
        int i = partAt(t);
        Montage.Part part = montage.parts.get(i);
        // Clamped into the part's output range, so a t inside the gap before the part maps to
        // local 0. With start=5000 and t=4000, local is 0.
        double local = Math.max(0.0, Math.min(edits[i].outputLength() - 1.0, t - start[i]));
        double source = edits[i].sourceAt(local);
        // Re-entrancy guard: startEditing can call back into this screen before it returns.
        if (switching) return;
        // Parts sharing a source clip reuse the loaded session instead of reloading it.
        if (loadingClip && (previewPart == part || part.clipFile().equals(loadedClip))) return;
        var s = ReplaySession.current();
        if (s != null && (previewPart == part || part.clipFile().equals(loadedClip))) {
            previewPart = part;
            // Playback speed follows the segment at the playhead.
            s.setExactSpeed(edits[i].segments().get(edits[i].indexAt(local)).speed);
            // Seek only when the source position actually moved.
            if (Math.abs(source - s.clock()) >= 1.0) { pendingSource = source; s.seek(source); }
            if (play) s.setPaused(false);
            return;
        }
        try {
            Clip clip = ClipReader.read(part.clipFile());
            if (Boolean.getBoolean("frameback.dev")) FramebackClient.LOGGER.info("[dev] preview loads {}", part.clip);
            previewPart = part;
            loadedClip = part.clipFile();
            pendingSource = -1;
            loadingClip = true;
            // switching is cleared in finally, even if startEditing throws. loadingClip stays true
            // until drive() sees the session ready.
            switching = true;
            try { ReplaySession.startEditing(clip, source, this, parent); }
            finally { switching = false; }
        } catch (IOException e) { toast(t("cant_load")); }
    }

    /** Loads a clip for browsing from its start offset; the timeline playhead stays frozen. */
    private void previewClip(Path clip) {
        if (switching || MontageExport.running()) return;
        try {
            Clip c = ClipReader.read(clip);
            playing = false;
            browsing = clip;
            previewPart = null; // the next timeline show loads its part again
            loadedClip = clip;
            pendingSource = -1;
            // Browsing bypasses the loading branch in drive(), which returns early while browsing
            // is set.
            loadingClip = false;
            switching = true;
            try { ReplaySession.startEditing(c, c.meta().startOffsetMs, this, parent); }
            finally { switching = false; }
        } catch (IOException e) { toast(t("cant_load")); }
    }

    /** Advance the playhead, and switch clips as it crosses parts / segments. */
    private void drive() {
        long now = System.nanoTime();
        // Capped at 250ms, so a long stall moves the playhead at most a quarter second.
        double dt = Math.min(250, (now - lastNanos) / 1e6);
        lastNanos = now;
        if (browsing != null) {
            // Browsing: keep the clip playing while it is short of its end; the playhead stays frozen.
            var b = ReplaySession.current();
            if (b != null && b.ready() && minecraft.level != null && minecraft.gui.screen() == this
                    && b.paused() && b.clock() < b.end() - 50) b.setPaused(false);
            return;
        }
        // Apply music fade-in/fade-out to the preview volume.
        if (playing && montage.music != null) {
            double vol = montage.musicVolume;
            // Linear fade-in. With musicFadeIn=2000 and playhead=500, volume is scaled by 0.25.
            if (montage.musicFadeIn > 0 && playhead < montage.musicFadeIn) vol *= playhead / montage.musicFadeIn;
            if (montage.musicFadeOut > 0 && total - playhead < montage.musicFadeOut)
                vol *= Math.max(0, (total - playhead) / montage.musicFadeOut);
            MusicPreview.setVolume((float) vol);
        }
        int gap = gapAt(playhead);
        if (playing && gap >= 0 && !loadingClip) {
            // In a gap: pause the replay and advance the playhead by wall time.
            var gs = ReplaySession.current();
            if (gs != null) gs.setPaused(true);
            playhead = Math.min(total, playhead + dt);
            // gap indexes the part that follows the gap, since start[gap] is where that part
            // begins.
            if (playhead >= start[gap]) showAt(playhead, true); // swap the moment the part begins
            return;
        }
        var s = ReplaySession.current();
        boolean ready = s != null && s.ready() && minecraft.level != null && minecraft.gui.screen() == this;
        if (loadingClip) {
            // The playhead keeps moving on wall time during a load, so it stays in step with the
            // music.
            if (playing) playhead = Math.min(total, playhead + dt);
            if (!ready) return;
            // Session ready: resume at the playhead if it is still inside the loaded part,
            // otherwise show the part under the playhead.
            loadingClip = false;
            int i = indexOf(previewPart);
            if (i >= 0 && partAt(playhead) == i) {
                double local = Math.max(0.0, Math.min(edits[i].outputLength() - 1.0, playhead - start[i]));
                double src = edits[i].sourceAt(local);
                // Seeks only when the target is more than 20ms ahead. A clock at or past the
                // target is left alone.
                if (src > s.clock() + 20) s.seek(src);
                s.setExactSpeed(edits[i].segments().get(edits[i].indexAt(local)).speed);
                s.setPaused(!playing);
            } else showAt(playhead, playing);
            return;
        }
        if (!ready) return;
        int i = indexOf(previewPart);
        if (i < 0) return;
        double source = s.clock();
        if (pendingSource >= 0) {
            // Wait until the session clock reaches a pending seek target.
            if (Math.abs(source - pendingSource) > 40 && source < pendingSource) return;
            pendingSource = -1;
            s.setPaused(!playing);
            // Music starts here once the seek settles; togglePlay and seek skip MusicPreview.play
            // while a seek is pending, so this is the only start in that case.
            if (playing) MusicPreview.play(playhead + montage.musicStart, montage.musicVolume);
        }
        if (!playing || s.paused()) return; // paused: the playhead stays where it is
        EditList e = edits[i];
        // Local k is a segment index and shadows the mouse-scale field k.
        int k = e.indexOfSource(source);
        // Within 60ms of a segment's end counts as finished, so the jump happens before playback
        // runs past the cut.
        if (k >= 0 && source < e.segments().get(k).end - 60) {
            // Inside a segment: the playhead follows the session clock.
            s.setExactSpeed(e.segments().get(k).speed);
            playhead = start[i] + e.outputAt(k, source);
            return;
        }
        int next = -1;
        for (int j = 0; j < e.segments().size(); j++)
            if (e.segments().get(j).start >= source - 1 && j != k) { next = j; break; }
        if (next >= 0) {
            s.seek(e.segments().get(next).start);
            s.setExactSpeed(e.segments().get(next).speed);
            playhead = start[i] + e.outputStart(next);
        } else if (i + 1 < montage.parts.size()) {
            // Jump to the next part's gap; show the part right away when it has no gap.
            playhead = start[i + 1] - montage.parts.get(i + 1).gapBefore;
            if (montage.parts.get(i + 1).gapBefore <= 0) showAt(playhead, true);
        } else { playing = false; MusicPreview.stop(); s.setPaused(true); playhead = total; }
    }

    private void togglePlay() {
        if (montage.parts.isEmpty()) return;
        playing = !playing;
        // At or within 1ms of the end, play restarts from 0.
        if (playing && playhead >= total - 1) playhead = 0;
        var s = ReplaySession.current();
        if (!playing) {
            MusicPreview.stop();
            if (s != null) s.setPaused(true);
        } else {
            showAt(playhead, true);
            if (pendingSource < 0) MusicPreview.play(playhead + montage.musicStart, montage.musicVolume);
        }
    }

    private void seek(double t) {
        playhead = Math.max(0, Math.min(total, t));
        MusicPreview.stop();
        showAt(playhead, playing);
        if (playing && pendingSource < 0) MusicPreview.play(playhead + montage.musicStart, montage.musicVolume);
    }

    private double xToMs(double x) { return scrollMs + (x - trackX) / pxPerMs; }
    private float msToX(double ms) { return (float)(trackX + (ms - scrollMs) * pxPerMs); }


    /** Registers a click target. While the controls row is pinned, targets off the pinned row
     *  extend the measured controls height; targets outside hitClip are dropped. */
    private void hit(float x, float y, float w, float h, Runnable action) {
        // Targets more than 0.5 off the pinned row grow controlsMeasured, measured from
        // controlsTop.
        if (controlsPinned >= 0 && Math.abs(y - controlsPinned) > 0.5f)
            controlsMeasured = Math.max(controlsMeasured, y + h - controlsTop);
        // Dropped only when the target lies wholly outside the band.
        if (hitClip != null && (y + h < hitClip[0] || y > hitClip[1])) return;
        // hitRects and hits are parallel lists; index i of one matches index i of the other.
        hitRects.add(new float[]{x, y, w, h});
        hits.add(action);
    }

    /** Draw a right-aligned button; returns its left edge (for chaining). Disabled = inert. */
    private float button(Canvas c, String label, float right, float y, int color, boolean enabled, Runnable action) {
        float w = c.width(label, 1) + 16, x = right - w;
        c.rect(x, y, w, 16, 6, fill(color, enabled, x, y, w));
        c.textCentered(label, x + w / 2, y + 8, 1, enabled ? Style.TEXT : Style.FAINT, false);
        if (enabled) hit(x, y, w, 16, action);
        return x;
    }
    /** Right-aligned icon + label button; returns its left edge. */
    private float button(Canvas c, Icon icon, String label, float right, float y, int color, boolean enabled, Runnable action) {
        // The 29px allows for the icon; the label starts at x + 19.
        float w = c.width(label, 1) + 29, x = right - w;
        int col = enabled ? Style.TEXT : Style.FAINT;
        c.rect(x, y, w, 16, 6, fill(color, enabled, x, y, w));
        c.icon(icon, x + 11, y + 8, 9, col);
        c.text(label, x + 19, y + 8, 1, col, false);
        if (enabled) hit(x, y, w, 16, action);
        return x;
    }

    /** Square icon button with an optional hover tooltip. Returns its left edge. */
    private float iconButton(Canvas c, Icon icon, float right, float y, int color, boolean enabled, String tip, Runnable action) {
        float w = 18, x = right - w;
        c.rect(x, y, w, 16, 6, fill(color, enabled, x, y, w));
        c.icon(icon, x + w / 2, y + 8, 9, enabled ? Style.TEXT : Style.FAINT);
        if (enabled) hit(x, y, w, 16, action);
        if (tip != null && mouseX >= x && mouseX <= right && mouseY >= y && mouseY <= y + 16)
            tooltip = new Object[]{tip, x + w / 2, y};
        return x;
    }

    /** Button fill: faded when disabled, brighter on hover. */
    private int fill(int color, boolean enabled, float x, float y, float w) {
        boolean over = enabled && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 16;
        if (!enabled) return Canvas.alpha(color, 0.35f);
        if (color == Style.CONTROL) return over ? Style.CONTROL_HOVER : Style.CONTROL;
        return Canvas.lerp(color, 0xFFFFFFFF, over ? 0.12f : 0f);
    }

    /** Flush the deferred tooltip LAST so it layers over later-painted panes (popovers, toasts). */
    private void drawTooltip(Canvas c) {
        if (tooltip == null) return;
        String text = (String) tooltip[0];
        // The tooltip box is 14px high and sits 18px above the target's top edge.
        float w = c.width(text, 1) + 12, cx = (float) tooltip[1], y = (float) tooltip[2] - 18;
        // Clamped to stay 4px inside both window edges.
        float x = Math.max(4, Math.min(width - w - 4, cx - w / 2));
        c.rect(x, y, w, 14, 5, 0xF0000000);
        c.text(text, x + 6, y + 7, 1, Style.TEXT, false);
        tooltip = null;
    }

    /** Eased press amount per keycap, keyed by its position. */
    private final Map<Long, Float> press = new HashMap<>();
    /** Last left-click position and time, for the keycap click flash. */
    private double clickX = -1, clickY = -1; private long clickAt;
    private static final float SIDE_MIN = 170;
    private static final float VIEW_MIN = 100;
    private long splitClickAt;
    private Drag splitClicked;
    private static long hCursor;
    private static long vCursor;
    private static long handCursor;
    private static long cursorNow;

    /** Keycap with a dark shadow slab beneath the colored face; the face sinks while pressed
     *  and brightens on hover. Returns the face's vertical sink for the label offset. */
    private float keycap(Canvas c, float x, float y, float w, float h, float r, int color, boolean enabled) {
        // The hover area includes the 2px shadow slab below the face.
        boolean over = enabled && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h + 2;
        // A recent click keeps the key down for a few frames even after release.
        boolean clicked = enabled && System.currentTimeMillis() - clickAt < 90
                && clickX >= x && clickX <= x + w && clickY >= y && clickY <= y + h + 2;
        boolean down = (over && minecraft.mouseHandler.isLeftPressed()) || clicked;
        // Packs the position at quarter-pixel resolution: the high 32 bits hold round(x*4) and the
        // low 32 bits round(y*4). For x=10.25 and y=5 that is (41 << 32) | 20. Keycaps drawn at
        // the same rounded position share one press value.
        long id = ((long) Math.round(x * 4) << 32) | (Math.round(y * 4) & 0xFFFFFFFFL);
        // Eases toward 1 while down and toward 0 otherwise, faster on press. From rest, three
        // pressed frames give 0.6, 0.84 and 0.936.
        float p = press.getOrDefault(id, 0f); p += ((down ? 1f : 0f) - p) * (down ? 0.6f : 0.3f);
        // A full press sinks the face 2px, onto the shadow slab drawn 2px below.
        press.put(id, p); float sink = 2 * p;
        // The alpha byte becomes the mix weight over the panel color. An alpha of 0x80 gives about
        // 0.5.
        if ((color >>> 24) != 0xFF)  // translucent color: flatten over the panel color
            color = Canvas.lerp(0xFF1C1C1E, color | 0xFF000000, (color >>> 24) / 255f);
        int base = Canvas.lerp(color, 0xFF000000, 0.45f), top = over ? Canvas.lerp(color, 0xFFFFFFFF, 0.12f) : color;
        c.rect(x, y + 2, w, h, r, base);
        c.rect(x, y + sink, w, h, r, Canvas.lerp(top, 0xFFFFFFFF, 0.08f), top);
        return sink;
    }

    /** True while this screen is open and its UI-only pass runs. */
    public static boolean inUiPass() {
        var s = Minecraft.getInstance().gui.screen();
        return s instanceof TimelineScreen t && TimelineScreen.uiPass;
    }
    /** Whether the screen must stay open: a clip is loading or the replay is rewinding. */
    public static boolean keepsScreen() {
        return TimelineScreen.loadingClip || ReplaySession.rewinding();
    }
    public void afterFrame() {
        // Created on first use.
        if (frame == null) frame = new FrameCopy("timeline");
        // Don't copy while a clip is loading.
        if (minecraft.level != null && !loadingClip) {
            frame.copy(Mc.mainTarget(minecraft));
            int i = partAt(playhead);
            // During the second half of a fade into the next part, also keep the outgoing frame.
            if (i + 1 < montage.parts.size() && "fade".equals(montage.parts.get(i).transition)
                    && start[i + 1] - playhead < montage.parts.get(i).transitionMs / 2.0) {
                if (outgoing == null) outgoing = new FrameCopy("timeline-outgoing");
                outgoing.copy(Mc.mainTarget(minecraft));
            }
        }
        // The finally resets the flag even on a throw, so later render calls do not stay in UI
        // mode.
        uiPass = true;
        try { ExportJob.uiOnlyPass(); } finally { uiPass = false; }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        Ambience.current = montage.ambience;
        // Outside the UI pass only the embedded child renders, with the cursor kept off it.
        if (!uiPass) {
            if (child != null && minecraft.player != null) {
                // The child is re-initialised whenever the GUI-scaled window size changes.
                if (child.width != minecraft.getWindow().getGuiScaledWidth()
                        || child.height != minecraft.getWindow().getGuiScaledHeight()) initChild(child);
                child.extractRenderStateWithTooltipAndSubtitles(g, -1000, -1000, delta);
            }
            return;
        }
        clock.tick();
        drive();
        Theme.applyStyle();
        // Scale the cursor into canvas coordinates.
        mouseX = mx * k; mouseY = my * k;
        // Click targets are rebuilt every frame, so a click acts on the previous frame's layout.
        hitRects.clear(); hits.clear();
        assignLanes();
        float timelineH = layoutPanes();
        rulerY = height - timelineH;
        videoY = rulerY + 12 + 2;
        fxY = videoY + videoH + 4;
        textY = fxY + fxH() + 3;
        musicY = textY + 18 + 3;
        toolbarY = rulerY - 22;
        panelY = 30;
        panelH = toolbarY - 6 - panelY;
        updateCursor();
        trackX = 64; trackW = width - trackX - 8;
        // Track the content length unless a drag is active, then clamp zoom and scroll to it.
        if (drag == Drag.NONE) viewLen = projectLength();
        // minPx fits the whole content in the track. The upper bound lets 400ms span the full
        // track; with trackW=800 that is 2 px/ms.
        double minPx = trackW / viewLen;
        if (fit || pxPerMs <= 0) pxPerMs = minPx;
        // When the content is shorter than 400ms, minPx exceeds the cap and wins.
        pxPerMs = Math.max(minPx, Math.min(trackW / 400.0, pxPerMs));
        // Keeps the right edge of the view from scrolling past viewLen.
        scrollMs = Math.max(0, Math.min(scrollMs, Math.max(0, viewLen - trackW / pxPerMs)));
        scrollbarY = musicY + musicH + 5;
        Canvas c = Canvas.begin(g, unit);
        try {
            c.rect(0, 0, width, height, 0, 0xFF0E0E10); // window backdrop: BELOW every pane

            drawTop(c);
            drawPanel(c);
            drawPreviewFrame(c);
            drawSplitters(c);
            if (browsing != null) {
                String label = t("browsing", when(browsing));
                float bx = viewX + 8, bw = c.width(label, 1) + 14;
                c.rect(bx, panelY + 8, bw, 16, 8, 0xCC000000);
                c.text(label, bx + 7, panelY + 16, 1, Style.TEXT, false);
            }
            drawToolbar(c);
            drawTimeline(c);
            drawScrollbar(c);
            drawDragGhost(c);
            // Popovers over all other chrome.
            if (exportMenu) drawExportMenu(c);
            if (moreMenu) drawMoreMenu(c);
            if (wizard > 0) drawWizard(c);
            // Tooltip last so it layers over everything else.
            drawTooltip(c);
            if (toast != null && System.currentTimeMillis() < toastUntil) {
                float w = c.width(toast, 1) + 20, tx = viewX + (viewW - w) / 2;
                c.rect(tx, 36, w, 18, 9, 0xE6000000);
                c.textCentered(toast, tx + w / 2, 45, 1, Style.TEXT, false);
            }
        } finally { c.end(); }
    }

    /** Clamps the stored timeline height to the window, splits the flexible part between the
     *  video and music lanes, and places the side pane and preview.
     *  Returns the clamped timeline height. */
    private float layoutPanes() {
        FramebackConfig cfg = FramebackConfig.get();
        // Fixed part of the timeline height.
        float fixed = 12 + fxH() + 18 + 32;
        // Keep room for the top bar, toolbar and a preview of at least 100px.
        float minH = fixed + 38, maxH = Math.max(minH, Math.min(fixed + 130, height - 26 - 28 - 100));
        // A stored height of 0 or less selects the default, fixed + 66.
        float selH = Math.max(minH, Math.min(maxH, cfg.montageTimelineH > 0 ? cfg.montageTimelineH
                : fixed + 66));
        float wave = selH - fixed;
        // Music gets 40% of the flexible height, clamped to 16..40. With wave=66, music is 26.4
        // and video 39.6.
        musicH = Math.max(16, Math.min(40, wave * 0.4f));
        videoH = wave - musicH;
        // Side pane width is clamped so the preview keeps at least 260px.
        float maxSide = Math.max(SIDE_MIN, Math.min(width * 0.5f, width - 24 - 260));
        sideW = cfg.montageSideHidden ? 0 : Math.max(SIDE_MIN, Math.min(maxSide, cfg.montageSideW));
        // A hidden side pane is moved far off-screen.
        if (sideW == 0) { sideX = -10000; viewX = 8; viewW = width - 16; }
        else if (cfg.montageSideRight) { sideX = width - 8 - sideW; viewX = 8; viewW = sideX - 8 - viewX; }
        else { sideX = 8; viewX = sideX + sideW + 8; viewW = width - 8 - viewX; }
        return selH;
    }

    /** True while the cursor is over the side pane's bounds. */
    private boolean overSide(double mx, double my) {
        return sideW > 0 && mx >= sideX && mx <= sideX + sideW && my >= panelY && my < toolbarY;
    }

    /** Splitter under the cursor, if any: the vertical seam beside the side pane, or the
     *  horizontal band between the preview panel and the toolbar. None while a popover is open. */
    private Drag splitterAt(double mx, double my) {
        if (wizard > 0 || exportMenu || moreMenu) return Drag.NONE;
        // The seam is at the view's right edge when the pane sits on the right, and at the pane's
        // right edge otherwise.
        float gx = FramebackConfig.get().montageSideRight ? viewX + viewW : sideX + sideW;
        // The grab band is 10px wide, starting 1px left of the seam.
        if (sideW > 0 && my >= panelY && my <= panelY + panelH && mx >= gx - 1 && mx <= gx + 9)
            return Drag.SPLIT_SIDE;
        if (my >= panelY + panelH - 1 && my <= toolbarY - 1 && mx >= 0 && mx <= width) return Drag.SPLIT_TIMELINE;
        return Drag.NONE;
    }

}
