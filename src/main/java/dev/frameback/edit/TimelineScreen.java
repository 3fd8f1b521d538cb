/*
 * Edits a montage, a row of parts cut from recorded clips with optional gaps between them, plus
 * effects, texts, markers, music and ambience, and previews it through a live replay session.
 * layout() turns the parts into start times and EditLists. Every edit calls before() first for an
 * undo snapshot and changed() after it to re-lay out, save and re-prepare the music. Each frame,
 * afterFrame() copies the replay image and runs the UI-only pass, in which extractRenderState()
 * advances playback with drive(), draws every pane and records click rectangles through hit().
 * Mouse handlers then resolve presses against those rectangles, topmost first. showAt() loads or
 * seeks the replay session for the part under the playhead, and the static flags loadingClip and
 * switching carry that loading state across calls.
 */
package dev.frameback.edit;

import com.mojang.blaze3d.platform.Window;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.clip.ClipMeta;
import dev.frameback.clip.ClipWriter;
import dev.frameback.compat.FrameCopy;
import dev.frameback.compat.Mc;
import dev.frameback.export.BlurPresets;
import dev.frameback.export.ExportJob;
import dev.frameback.export.MontageExport;
import dev.frameback.replay.Clip;
import dev.frameback.replay.ClipReader;
import dev.frameback.replay.ReplaySession;
import dev.frameback.replay.SelfPlayback;
import dev.frameback.screen.LibraryScreen;
import dev.frameback.screen.Thumbs;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Icon;
import dev.frameback.ui.Theme;
import dev.frameback.ui.render.Gfx;
import dev.frameback.ui.widget.Style;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * The montage timeline editor.
 */
public final class TimelineScreen extends Screen implements ReplayHost {
    /**
     * When true, the side pane shows the active tab's list even though something is selected; a
     * tab click sets it, and a change of selection (seen in drawPanel through lastSel) clears it
     * so the new selection's controls open.
     */
    private boolean controlsHidden;
    /** Overflow menu open. */
    private boolean moreMenu;
    /** The right edge the "more" menu is anchored to. */
    private float moreX;
    // --- auto-edit wizard ---
    /** Wizard step: 0 = off. */
    /**
     * 0 closed, 1-3 guide pages, 4 clip picker.
     */
    private int wizard;

    /**
     * Clips offered to the auto edit, in the chosen order.
     */
    private final List<Path> autoClips = new ArrayList<>();
    /**
     * Sizes in logical pixels: TOP_H is the top bar height and also the export menu's top edge,
     * and SIDE_W is the side-pane width that a splitter double-click or a layout reset restores.
     */
    private static final float TOP_H = 26, SIDE_W = 248, RULER_H = 12, FX_H = 20, TEXT_H = 18, LABEL_W = 58, EDGE = 4;
    /**
     * Steps walked by cycleSpeed, wrapping from 2 back to 0.25; a speed not in the list (after
     * snapping) lands on index 1, 0.5, because the search ends at 6 and (6 + 1) % 6 is 1.
     */
    private static final float[] SPEEDS = {0.25f, 0.5f, 0.75f, 1, 1.5f, 2};
    /**
     * ARGB colours: a part block, the selected part block, and the small hit ticks drawn along a
     * part's bottom edge and in the wizard example.
     */
    private static final int VIDEO = 0xFF6E52FF, VIDEO_SEL = 0xFF8C76FF, HIT = 0xFFFFD60A;
    /** Hit times per clip file, loaded off the thread. */
    private static final Map<Path, List<Double>> HITS = new ConcurrentHashMap<>();

    // ---- State (multi-part) ----------------------------------------------------------------------------------
    /** The whole editable project. */
    private final Montage montage;
    /**
     * Passed to ReplaySession.startEditing as the screen to go back to, and shown directly by
     * onClose when no replay session is running.
     */
    private final Screen parent;
    /**
     * Whole-montage snapshots: before() pushes the current state onto undo, drops the oldest past
     * 100, and clears redo because a fresh edit makes the redo chain meaningless.
     */
    private final Deque<Montage> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    /**
     * Ticked once per UI pass at the start of extractRenderState, ahead of drive().
     */
    private final Anim.Clock clock = new Anim.Clock();
    /** Embedded screen rendered outside the UI pass. */
    private Screen child;

    /** Where each part lands on the timeline. */
    private double[] start = new double[0];
    /**
     * One EditList per part, parallel to start and montage.parts; rebuilt together with them by
     * layout(), so index i of all three always refers to the same part after any change.
     */
    private EditList[] edits = new EditList[0];
    // ---- View (zoom/pan) -------------------------------------------------------------------------------------
    // scrollMs: time at the left edge of the track
    private double total, pxPerMs, scrollMs;
    /** Whether the whole timeline currently fits the track. */
    // keep the whole project in view
    /** Frame the whole timeline instead of following a fixed-length window. */
    private boolean fit = true;
    /** Length of the laid-out content; the zoom-to-fit span. */
    // Time span the scrollbar covers.
    /** The following window's length in ms. */
    private double viewLen = 10000;
    /** A chosen marker, selected for dragging or deleting (null for none). */
    private Double selMarker;
    /**
     * Top of the horizontal scrollbar, recomputed each frame to sit 5 px under the music lane;
     * mouseClicked uses it for the scrollbar's hit band.
     */
    private float scrollbarY;
    /** Side-pane and preview geometry for the current frame. */
    private float sideX, sideW, viewX, viewW;
    // ---- Layout, regions stacked from the top ------------------------------------------------------------------
    private float videoH = 36, musicH = 30, trackX, trackW;
    /**
     * Recomputed each UI pass from the timeline height down: the ruler sits at height minus the
     * timeline height, the clips lane 14 below it, then effects, text and music lanes, with the
     * toolbar 22 above the ruler and the panels filling from y 30 to just above the toolbar.
     */
    private float rulerY, videoY, fxY, panelY, panelH, toolbarY;
    // ---- Playhead + preview ----------------------------------------------------------------------------------
    private double playhead;
    private boolean playing;
    /**
     * Part whose clip the running replay session is showing, compared by identity; null makes the
     * next showAt treat every part as new unless its clip file equals loadedClip.
     */
    private Montage.Part previewPart;
    /**
     * Source time of a seek the session clock has not yet reached, or -1; while it is set drive()
     * holds the playhead and only starts the music once the clock arrives within 40 ms or past it.
     */
    private double pendingSource = -1;
    /** Load the preview on the first tick. */
    private boolean wantPreview = true;
    /**
     * Set when showAt hands a clip to ReplaySession.startEditing and cleared by drive() once the
     * session reports ready; static so keepsScreen(), which has no instance, can read it.
     */
    private static boolean loadingClip;
    /** Re-entrancy guard around ReplaySession.startEditing. */
    private static boolean switching;
    /**
     * Clip file of the running session; a part whose clip equals it reuses the session with a seek
     * instead of a reload, which is how split halves of one clip play without reloading.
     */
    private Path loadedClip;
    /** Clip being browsed outside the montage; the playhead stays frozen meanwhile. */
    private Path browsing;
    /** Copy of the outgoing part's frame during a fade transition. */
    private FrameCopy outgoing;

    /** Canvas scale unit. */
    /** A logical pixel in real pixels; every size is in it. */
    private float unit = 1;
    /** Factor from GUI mouse coordinates to canvas coordinates. */
    // scale from mouse coordinates to panel pixels
    private float mouseScale = 1;
    /**
     * drive() measures the wall time between frames from this, for gaps and for playhead advance
     * while a clip loads.
     */
    private long lastNanos = System.nanoTime();
    /** Copy of the rendered replay frame, taken in afterFrame(). */
    private FrameCopy frame;
    /** True while ExportJob.uiOnlyPass() runs from afterFrame(). */
    private static boolean uiPass;

    // ---- Selection + drag + inspector -----------------------------------------------------------------------------
    private Montage.Part selPart;
    private Montage.Fx selFx;
    // the part whose transition is being edited
    private Montage.Part selTr;
    // selected text layer
    private Montage.Text selText;
    // selMusic: music settings are open
    // typing: whether the selected text is being typed into
    // typing: a text selected and ready to be typed in
    private boolean selMusic, typing;
    /**
     * Tops of the text and music lanes, set each frame below the effects lane.
     */
    private float textY, musicY;
    /**
     * When off, snap() returns its input unchanged; toggled by the N key and by the more menu.
     */
    private boolean snapping = true;
    /**
     * Selected left-panel tab: 0 clip library, 1 effects, 3 ambience, others transitions.
     */
    private int tab;
    /**
     * Clip library listed in tab 0.
     */
    private List<Path> library = List.of();
    /**
     * Scroll offset shared by the clip list, the effect and transition tiles and the ambience
     * body; a tab click resets it to 0.
     */
    private float libraryScroll;

    /** What a press-and-drag is doing. */
    private enum Drag { NONE, SLIDER, TEXT_POS, MARKER, SCROLLBAR, NEW_CLIP, NEW_FX, NEW_TRANSITION, MOVE_PART, TRIM_LEFT, TRIM_RIGHT, MOVE_FX, FX_LEFT, FX_RIGHT, MOVE_TEXT, TEXT_LEFT, TEXT_RIGHT, PLAYHEAD, SPLIT_SIDE, SPLIT_TIMELINE, MOVE_PANEL }
    /**
     * Set by a press in mouseClicked, read by mouseDragged each move, and reset to NONE at the
     * start of mouseReleased, which then commits according to the old value.
     */
    private Drag drag = Drag.NONE;
    /** What the active drag carries: a clip {@link Path}, an item id string,
     *  or a part. */
    /**
     * Item being dragged: a clip path, an effect or transition id, or a part.
     */
    private Object payload;
    /** mouseX: Last pointer x. */
    private double downX, downMs, mouseX, mouseY;
    /**
     * Copy of the trimmed row taken at press time; each drag step recomputes from it plus the
     * total pointer delta, so moves never accumulate rounding.
     */
    private double[] origRow;
    /**
     * When false, trimming or deleting a part shifts the neighbouring gap by the same amount so
     * later parts keep their times; when true, later parts slide with the change.
     */
    private boolean ripple;
    /**
     * Part length, its own gap and the next part's gap at press time; the non-ripple trims spend
     * these gaps and never let them go below zero.
     */
    private double origLen, origGapSelf, origGapNext;
    /** Active slider drag. */
    private float sliderX, sliderW, sliderY;
    /**
     * Preview image rectangle (x, y, w, h) of the last frame; TEXT_POS drags divide pointer deltas
     * by its width and height to get position fractions.
     */
    private float[] previewRect;
    /**
     * On-screen boxes of the texts visible at the playhead, rebuilt each frame in drawPreviewFrame
     * and keyed by identity so two texts with equal content stay apart.
     */
    private final Map<Montage.Text, float[]> textRects = new IdentityHashMap<>();
    /**
     * Unclamped text position while dragging.
     */
    private final float[] textAt = new float[2];
    /**
     * Setter of the slider being dragged, captured at press; mouseDragged feeds it the pointer's
     * 0..1 position along the bar.
     */
    private DoubleConsumer slider;
    /**
     * Start and length of the effect or text being moved or trimmed, taken at press so each drag
     * step works from them.
     */
    private double origStart, origLength;
    /**
     * Post-export popup.
     */
    private boolean exportMenu;
    /**
     * Parallel to hits: entry i is the {x, y, w, h} area of action i. Both lists are cleared at
     * the start of each UI pass and filled in drawing order, so later (upper) items sit at higher
     * indices.
     */
    private final List<float[]> hitRects = new ArrayList<>();
    private final List<Runnable> hits = new ArrayList<>();
    /**
     * Small status/toast line.
     */
    private String toast;
    /**
     * Wall-clock millisecond until which the toast line is drawn.
     */
    private long toastUntil;
    /**
     * Tick counter shared by every system-property driven script in tick(); each active script
     * increments it on its own.
     */
    private int devTicks;
    /** (label, x, y): drawn last so it layers over later-painted panes. */
    private Object[] tooltip;
    private static final float KEY_DEPTH = 2;

    /**
     * Lays out at once so start, edits and total exist before init or the first tick, then starts
     * background hit reads for every part's clip and prepares the music preview.
     */
    public TimelineScreen(Montage montage, Screen parent) {
        super(Component.literal(montage.name));
        this.montage = montage;
        this.parent = parent;
        layout();
        for (Montage.Part p : montage.parts) loadHits(p.clipFile());
        MusicPreview.prepare(montage.music);
    }

    /**
     * Resolves a key under "frameback.timeline." with format arguments to a plain string.
     */
    private static String t(String key, Object... a) {
        return Component.translatable("frameback.timeline." + key, a).getString();
    }

    @Override protected void init() {
        Window win = Minecraft.getInstance().getWindow();
        int gs = Gfx.guiScale();
        // For a 1920x1080 window at gui scale 3: the width allows 3 and the height 2.7, so unit is
        // 2.7; it never exceeds the gui scale and never drops below 1.
        unit = Math.max(1, Math.min(gs, Math.min(win.getWidth() / 640f, win.getHeight() / 400f)));
        // mouseScale converts gui-scaled pixels to this screen's logical pixels. In the example above, mouseScale =
        // 3 / 2.7 ≈ 1.11, so a 640-wide gui becomes about 711 units wide.
        mouseScale = gs / unit;
        // From here on width and height are in logical units; every layout number in this screen
        // uses them, and mouse handlers multiply incoming coordinates by mouseScale to match.
        width = (int) (width * mouseScale);
        height = (int) (height * mouseScale);
        // Fill an empty bin from the clips already on the timeline.
        if (montage.bin.isEmpty()) {
            // Each clip name is added once, in the order its first part appears.
            for (Montage.Part p : montage.parts) if (!montage.bin.contains(p.clip)) montage.bin.add(p.clip);
            // Saved only when something was added, so an empty montage is not rewritten on open.
            if (!montage.bin.isEmpty()) montage.save();
        }
        // Bin names are resolved against the clips directory and files that no longer exist are
        // left out; the bin order is kept.
        library = montage.bin.stream().map(n -> ClipWriter.clipsDir().resolve(n)).filter(Files::exists).toList();
    }

    /** Opens the library picker and adds the chosen clips to the bin. */
    private void importClips() {
        // The picker's callback snapshots, appends each picked file name not yet in the bin,
        // saves, and shows this screen again.
        minecraft.gui.setScreen(LibraryScreen.picker(this, clips -> {
            before();
            for (Path c : clips) if (!montage.bin.contains(c.getFileName().toString())) montage.bin.add(c.getFileName().toString());
            changed();
            minecraft.gui.setScreen(this);
        }));
    }

    @Override public Screen child() { return child; }

    /**
     * A previous child other than the incoming one is told it was removed before being replaced;
     * setting the same child again only re-initialises it.
     */
    @Override public void setChild(Screen screen) {
        if (child != null && child != screen) child.removed();
        child = screen;
        if (screen != null) initChild(screen);
    }

    /**
     * Initialised at the window's gui-scaled size, not at this screen's logical width and height,
     * because the child draws in the ordinary gui pass.
     */
    private void initChild(Screen screen) {
        int w = minecraft.getWindow().getGuiScaledWidth();
        int h = minecraft.getWindow().getGuiScaledHeight();
        screen.init(w, h);
    }

    /**
     * Keeps the replay running behind the editor; Escape is handled in keyPressed, and the empty
     * background lets the world render through.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean shouldCloseOnEsc() { return false; }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {}

    // ---- layout & edits ----

    private void layout() {
        // start[i] is the sum of all earlier gaps and output lengths plus the part's own gap. With
        // gaps 0 and 500 and output lengths 3000 and 2000, start is [0, 3500] and total 5500. The
        // playhead is clamped to the new total.
        int n = montage.parts.size();
        start = new double[n];
        edits = new EditList[n];
        double at = 0;
        for (int i = 0; i < n; i++) {
            at += montage.parts.get(i).gapBefore;
            start[i] = at;
            edits[i] = montage.parts.get(i).edit();
            at += edits[i].outputLength();
        }
        total = at;
        playhead = Math.max(0, Math.min(playhead, total));
    }

    private int partAt(double t) {
        // Scans from the last part down for the first start at or before t; a time inside part i's
        // gap returns i - 1, and a time before the first start, or an empty list, returns 0.
        for (int i = start.length - 1; i >= 0; i--) if (t >= start[i]) return i;
        return 0;
    }

    private int gapAt(double t) {
        // A gap covers [start - gap, start): with start 3500 and gap 500, t 3000 through 3499.99
        // return that part's index; -1 means no gap contains t.
        for (int i = 0; i < start.length; i++) {
            double g = montage.parts.get(i).gapBefore;
            if (g > 0 && t >= start[i] - g && t < start[i]) return i;
        }
        return -1;
    }

    private int indexOf(Montage.Part p) {
        // Identity search, so a copied part never matches its original; null or a removed part
        // gives -1.
        for (int i = 0; i < montage.parts.size(); i++) if (montage.parts.get(i) == p) return i;
        return -1;
    }

    private void before() {
        // Called before every edit; copy() gives the snapshot, and past 100 entries the oldest is
        // dropped.
        undo.push(montage.copy());
        if (undo.size() > 100) undo.removeLast();
        redo.clear();
    }

    private void changed() {
        // Called after every edit: re-lays out so start, edits and total match the parts, writes
        // the montage, and prepares the music preview for the current song.
        layout();
        montage.save();
        MusicPreview.prepare(montage.music);
    }

    private void undo(boolean back) {
        // back true undoes, false redoes: the current state goes onto the opposite stack and the
        // popped state is restored. Selections and the preview part are cleared because they may
        // point at objects no longer in the restored lists.
        Deque<Montage> from = back ? undo : redo, to = back ? redo : undo;
        if (from.isEmpty()) return;
        to.push(montage.copy());
        montage.restore(from.pop());
        selPart = null;
        selFx = null;
        selTr = null;
        selText = null;
        typing = false;
        previewPart = null;
        changed();
    }

    private void toast(String s) {
        // Replaces any toast on screen and keeps it for 1.6 s.
        toast = s;
        toastUntil = System.currentTimeMillis() + 1600;
    }

    /** Reads the clip's hit events in the background; an empty list stands in until then. */
    private void loadHits(Path clip) {
        // The empty list is stored before the read starts, so repeat calls for the same clip
        // return at once and readers see no hits until the background read replaces it; a failed
        // read leaves the empty list.
        if (HITS.containsKey(clip)) return;
        HITS.put(clip, List.of());
        CompletableFuture.runAsync(() -> {
            try {
                Clip c = ClipReader.read(clip);
                List<Double> out = new ArrayList<>();
                SelfPlayback self = c.self();
                // event type 6 is a hit
                for (int i = 0; i < self.eventCount(); i++) if (self.eventType(i) == 6) out.add((double) self.eventTime(i));
                HITS.put(clip, out);
            } catch (Exception e) {
                FramebackClient.LOGGER.debug("Frameback: no hits for {}", clip, e);
            }
        });
    }

    /** Hits of part i, in timeline ms; hits cut out of the edit are dropped. */
    private List<Double> hitsOf(int i) {
        // Each source-time hit is placed in the first segment containing it, half-open at its end,
        // and mapped to output time plus the part's start; hits in cut-out source ranges match no
        // segment and are left out.
        List<Double> out = new ArrayList<>();
        EditList e = edits[i];
        for (double h : HITS.getOrDefault(montage.parts.get(i).clipFile(), List.of())) {
            List<EditList.Segment> segs = e.segments();
            for (int k = 0; k < segs.size(); k++) if (h >= segs.get(k).start && h < segs.get(k).end) { out.add(start[i] + e.outputAt(k, h)); break; }
        }
        return out;
    }

    @Override public void tick() {
        // Runs the first show once parts exist and no export is running; deleteSelected and the
        // first dropped clip set wantPreview again.
        if (wantPreview && !montage.parts.isEmpty() && !MontageExport.running()) {
            wantPreview = false;
            showAt(playhead, playing);
        }
        // The remaining branches are scripts switched on by JVM system properties; each one
        // advances devTicks and acts on particular tick counts.
        if (Boolean.getBoolean("frameback.dev.montageSeek") && start.length > 1) devSeek(++devTicks);
        if (System.getProperty("frameback.dev.montageAt") != null && ++devTicks == 60) seek(Integer.getInteger("frameback.dev.montageAt").intValue());
        if ("ops".equals(System.getProperty("frameback.dev.tlSelect"))) devOps(++devTicks);
        if (Boolean.getBoolean("frameback.dev.tlLayout")) devLayout(++devTicks);
        // From tick 100, a seek fires whenever devTicks % 60 is 40, at ticks 100, 160, 220 and
        // 280, taking the four targets in order; at 340 the index reaches 4 and the script stops.
        if (Boolean.getBoolean("frameback.dev.rewind")) {
            devTicks++;
            double[] to = {8000, 1000, 6000, 500};
            if (devTicks >= 100 && devTicks % 60 == 40 && (devTicks - 100) / 60 < to.length) {
                seek(to[(devTicks - 100) / 60]);
                FramebackClient.LOGGER.info("[dev] rewind to {}", to[(devTicks - 100) / 60]);
            }
        }
        // Tick 1 runs the auto-edit and preset self-checks, tick 2 fills the bin with every clip
        // file in the clips directory and opens the wizard, and tick 200, once hit reads have had
        // time, applies the auto edit and logs where each part's last hit landed.
        if (Boolean.getBoolean("frameback.dev.autoApply")) {
            devTicks++;
            if (devTicks == 1) {
                try {
                    AutoEdit.selfCheck();
                    Presets.selfCheck();
                    FramebackClient.LOGGER.info("[dev] auto edit self-check passed");
                } catch (AssertionError e) {
                    FramebackClient.LOGGER.error("[dev] auto edit self-check FAILED: {}", e.getMessage());
                }
            }
            if (devTicks == 2) {
                try (Stream<Path> files = Files.list(ClipWriter.clipsDir())) {
                    files.filter(f -> f.toString().endsWith(".fbclip")).forEach(f -> {
                        if (!montage.bin.contains(f.getFileName().toString())) montage.bin.add(f.getFileName().toString());
                    });
                } catch (IOException e) {}
                openAutoEdit();
            }
            if (devTicks == 200) {
                sortAutoClips("hits");
                FramebackClient.LOGGER.info("[dev] auto clips by hits: {}",
                        autoClips.stream().limit(4).map(p -> p.getFileName() + "=" + HITS.getOrDefault(p, List.of()).size()).toList());
                applyAutoEdit();
                for (int i = 0; i < montage.parts.size(); i++) {
                    List<Double> hs = HITS.getOrDefault(montage.parts.get(i).clipFile(), List.of());
                    // The latest hit of the part's clip, or -1 when the clip has none;
                    // indexOfSource then finds its segment.
                    double kill = hs.stream().mapToDouble(Double::doubleValue).max().orElse(-1);
                    int k = edits[i].indexOfSource(kill);
                    FramebackClient.LOGGER.info("[dev] auto part {} rows {} kill {} segs {}", i,
                            montage.parts.get(i).rows.stream().map(Arrays::toString).toList(), kill,
                            edits[i].segments().stream().map(sg -> sg.start + "-" + sg.end + "@" + sg.speed).toList());
                    FramebackClient.LOGGER.info("[dev] auto part {}: kill at {} ms (marker {})", i,
                            k < 0 ? -1L : Math.round(start[i] + edits[i].outputAt(k, kill)),
                            i < montage.markers.size() ? Math.round(montage.markers.get(i)) : -1L);
                }
            }
        }
        if (Boolean.getBoolean("frameback.dev.autoPick")) {
            // Opens the clip picker at tick 100 and logs the bin, library and session state at
            // tick 300.
            if (++devTicks == 100) importClips();
            if (devTicks == 300) {
                FramebackClient.LOGGER.info("[dev] import: bin={} shown={} screen={} replay={}",
                        montage.bin.size(), library.size(), minecraft.gui.screen() == this,
                        ReplaySession.current() != null && ReplaySession.current().ready());
            }
        }
    }

    private void devOps(int t) {
        // Logs each part by characters 5 to 16 of its clip file name; names shorter than 16
        // characters would throw here.
        Supplier<String> parts = () -> montage.parts.stream().map(x -> x.clipFile().getFileName().toString().substring(5, 16)).toList().toString();
        try {
            switch (t) {
                case 120: {
                    before();
                    // Appends the last library clip as a new part, the same path a clip drop
                    // takes.
                    Montage.Part p = Montage.partOf(library.get(library.size() - 1));
                    montage.parts.add(montage.parts.size(), p);
                    loadHits(p.clipFile());
                    selPart = p;
                    changed();
                    FramebackClient.LOGGER.info("[dev] ops add: {}", parts.get());
                    break;
                }
                case 220: {
                    // Moves the last part to the front with a single undo snapshot.
                    Montage.Part p = montage.parts.get(montage.parts.size() - 1);
                    before();
                    montage.parts.remove(p);
                    montage.parts.add(0, p);
                    changed();
                    FramebackClient.LOGGER.info("[dev] ops move last to first: {}", parts.get());
                    break;
                }
                case 320:
                    selPart = montage.parts.get(0);
                    deleteSelected();
                    FramebackClient.LOGGER.info("[dev] ops delete first: {}", parts.get());
                    break;
                case 420:
                    undo(true);
                    FramebackClient.LOGGER.info("[dev] ops undo: {}", parts.get());
                    break;
                case 470:
                    togglePlay();
                    FramebackClient.LOGGER.info("[dev] ops play: {}", playing);
                    break;
                case 620:
                    FramebackClient.LOGGER.info("[dev] ops played to {} ms", (int) playhead);
                    break;
                // Pauses, seeks to the middle of the first part and splits there.
                case 700:
                    if (playing) togglePlay();
                    selPart = montage.parts.get(0);
                    seek(start[0] + edits[0].outputLength() / 2);
                    split();
                    FramebackClient.LOGGER.info("[dev] ops split: {} parts", montage.parts.size());
                    break;
                case 780: {
                    selPart = montage.parts.get(0);
                    float sp = selPart.rows.isEmpty() ? 1 : (float) selPart.rows.get(0)[2];
                    cycleSpeed(sp);
                    FramebackClient.LOGGER.info("[dev] ops speed {} -> {}", sp, selPart.rows.get(0)[2]);
                    break;
                }
                case 860:
                    toggleMarker();
                    FramebackClient.LOGGER.info("[dev] ops marker: {}", montage.markers);
                    break;
                case 940: {
                    undo(true);
                    int afterUndo = montage.markers.size();
                    undo(false);
                    FramebackClient.LOGGER.info("[dev] ops undo/redo marker: {} then {}", afterUndo, montage.markers.size());
                    break;
                }
                // Simulates dropping the shake effect on the effects lane at 1500 ms by setting
                // the drag state and sending a release.
                case 1020:
                    tab = 1;
                    controlsHidden = true;
                    payload = "fx:shake";
                    drag = Drag.NEW_FX;
                    devRelease(msToX(1500), fxY + 6);
                    FramebackClient.LOGGER.info("[dev] ops effect: {}", montage.effects.stream().map(f -> f.type).toList());
                    break;
                // Drops the fade transition on the seam before part 1.
                case 1100:
                    tab = 2;
                    controlsHidden = true;
                    payload = "tr:fade";
                    drag = Drag.NEW_TRANSITION;
                    devRelease(msToX(start[1]), videoY + videoH / 2);
                    FramebackClient.LOGGER.info("[dev] ops transition: {}", montage.parts.get(0).transition);
                    break;
                case 1180: {
                    String song = System.getProperty("frameback.dev.song");
                    if (song != null) {
                        before();
                        montage.music = song;
                        MusicPreview.prepare(song);
                        clearSelection();
                        selMusic = true;
                        changed();
                    }
                    FramebackClient.LOGGER.info("[dev] ops music: {}", montage.music);
                    break;
                }
                // Opens the more menu for the first part, anchored 28 units from the right edge.
                case 1260:
                    clearSelection();
                    selPart = montage.parts.get(0);
                    moreMenu = true;
                    moreX = width - 28;
                    FramebackClient.LOGGER.info("[dev] ops more menu");
                    break;
                case 1340:
                    moreMenu = false;
                    FramebackClient.LOGGER.info("[dev] ops done");
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            FramebackClient.LOGGER.error("[dev] ops failed", e);
        }
    }

    /** Releases a left click at screen coordinates x, y. */
    private void devRelease(float x, float y) {
        // Dividing by mouseScale turns this screen's logical coordinates back into the gui-scaled ones a
        // mouse event carries. This is the inverse of the width and height scaling in init.
        mouseReleased(new MouseButtonEvent(x / mouseScale, y / mouseScale, new MouseButtonInfo(0, 0)));
    }

    public void devTab(int t) {
        tab = t;
    }

    public void devSelect(String what) {
        // "tabN" sets the tab from the digit after "tab"; other values select an item or open a
        // popover directly.
        if (what.startsWith("tab")) { tab = what.charAt(3) - '0'; return; }
        if (what.equals("ops")) return;
        if (what.equals("more")) {
            selPart = montage.parts.get(0);
            moreMenu = true;
            // drawMoreMenu clamps the menu to width - w - 6, so this anchors it to the right edge.
            moreX = Float.MAX_VALUE;
            if (montage.markers.isEmpty()) montage.markers.add(1000.0);
            return;
        }
        if (what.equals("fx")) selFx = montage.effects.get(2);
        else if (what.equals("text")) selText = montage.texts.get(montage.texts.size() - 1);
        else if (what.startsWith("auto")) { openAutoEdit(); wizard = Integer.parseInt(what.substring(4)); }
        else if (what.equals("blur")) selFx = montage.effects.stream().filter(f -> f.type.equals("blur")).findFirst().orElse(null);
        else selTr = montage.parts.get(0);
    }

    private void devSeek(int t) {
        // With montageSplit set: at tick 100 seek to 4 s, split, seek to 2.5 s and play, then log
        // every 10 ticks; without it, rapid seeks across part 1's start and playback from 3 s
        // before it are logged instead.
        if (Boolean.getBoolean("frameback.dev.montageSplit")) {
            if (t == 100) {
                seek(4000);
                split();
                seek(2500);
                if (!playing) togglePlay();
            }
            if (t > 100 && t % 10 == 0) {
                FramebackClient.LOGGER.info("[dev] split t={} playhead={} part={} loading={}", t, (int) playhead, indexOf(previewPart), loadingClip);
            }
            return;
        }
        // Sixty seeks 50 ms apart within one tick, across the first 3 s of part 1.
        if (t == 100) for (int k = 0; k < 60; k++) seek(start[1] + k * 50);
        if (t == 300) {
            seek(start[1] - 3000);
            if (!playing) togglePlay();
        }
        if (t == 400 && minecraft.level != null && minecraft.getCameraEntity() != null) {
            Biome biome = minecraft.level.getBiome(minecraft.getCameraEntity().blockPosition()).value();
            FramebackClient.LOGGER.info("[dev] rain={} precipitation={}", minecraft.level.getRainLevel(1),
                    biome.getPrecipitationAt(minecraft.getCameraEntity().blockPosition(), minecraft.level.getSeaLevel()));
        }
        if (t >= 300 && t % 20 == 0) {
            FramebackClient.LOGGER.info("[dev] seek t={} playhead={} part={} loading={}", t, (int) playhead, indexOf(previewPart), loadingClip);
        }
    }

    /** Top and bottom of the clipped area being drawn, or null outside of it. */
    /** Visible y-band ([top, bottom]) for click targets; hits outside are dropped. */
    private float[] hitClip;
    /** Top of the scrolled controls body. */
    private float controlsTop;
    /** Flow height measured for the panel body currently being drawn. */
    private float controlsMeasured;
    /** Y of the footer row while the controls are drawn, -1 otherwise. */
    /** Pinned y of the controls row; -1 when unpinned. */
    private float controlsPinned = -1;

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
        // The part-local time is clamped to [0, output length - 1], so a time at the part's exact
        // end or in the gap after it maps to its last millisecond. With output length 3000 and t
        // 3400 past start 0, local becomes 2999.
        double local = Math.max(0.0, Math.min(edits[i].outputLength() - 1.0, t - start[i]));
        double source = edits[i].sourceAt(local);
        // A call made while startEditing is running returns here, after the part and source
        // position are known but before any session is touched.
        if (switching) return;
        // Parts sharing a source clip reuse the loaded session instead of reloading it.
        if (loadingClip && (previewPart == part || part.clipFile().equals(loadedClip))) return;
        // The reuse branch: the session already shows this part or another part of the same clip,
        // so only speed, position and pause state change.
        var s = ReplaySession.current();
        if (s != null && (previewPart == part || part.clipFile().equals(loadedClip))) {
            previewPart = part;
            // Playback speed follows the segment at the playhead.
            s.setExactSpeed(edits[i].segments().get(edits[i].indexAt(local)).speed);
            // Seek only when the source position actually moved.
            if (Math.abs(source - s.clock()) >= 1.0) { pendingSource = source; s.seek(source); }
            // play true unpauses; false leaves the session's pause state as it is.
            if (play) s.setPaused(false);
            return;
        }
        try {
            // Read before any state changes, so a failed read leaves the previous preview in place
            // and only shows a toast.
            Clip clip = ClipReader.read(part.clipFile());
            if (Boolean.getBoolean("frameback.dev")) FramebackClient.LOGGER.info("[dev] preview loads {}", part.clip);
            previewPart = part;
            loadedClip = part.clipFile();
            pendingSource = -1;
            // loadingClip stays set until drive() sees the session ready; switching only covers
            // the startEditing call, and the finally clears it even when that call throws.
            loadingClip = true;
            switching = true;
            try { ReplaySession.startEditing(clip, source, this, parent); }
            finally { switching = false; }
        } catch (IOException e) { toast(t("cant_load")); }
    }

    /** Loads a clip for browsing from its start offset; the timeline playhead stays frozen. */
    private void previewClip(Path clip) {
        // Browsing plays a clip from the library outside the montage; it is refused while a clip
        // switch or an export is in progress.
        if (switching || MontageExport.running()) return;
        try {
            Clip c = ClipReader.read(clip);
            playing = false;
            browsing = clip;
            // loadingClip stays false here: drive()'s browsing branch unpauses the clip once it is
            // ready and never touches the playhead.
            previewPart = null; // the next timeline show loads its part again
            loadedClip = clip;
            pendingSource = -1;
            loadingClip = false;
            switching = true;
            // The clip starts at its recorded start offset, the same point the library row's
            // length is measured from.
            try { ReplaySession.startEditing(c, c.meta().startOffsetMs, this, parent); }
            finally { switching = false; }
        } catch (IOException e) { toast(t("cant_load")); }
    }

    /** Advance the playhead, and switch clips as it crosses parts / segments. */
    private void drive() {
        long now = System.nanoTime();
        // Capped at 250 ms so a stalled frame, such as one spent loading, moves the playhead at
        // most a quarter second: a 1200 ms frame counts as 250.
        double dt = Math.min(250, (now - lastNanos) / 1e6);
        lastNanos = now;
        // While browsing, drive() only unpauses the clip when it is more than 50 ms short of its
        // end; the timeline playhead stays where it was.
        if (browsing != null) {
            // Browsing: keep the clip playing while it is short of its end; the playhead stays frozen.
            var b = ReplaySession.current();
            if (b != null && b.ready() && minecraft.level != null && minecraft.gui.screen() == this
                    && b.paused() && b.clock() < b.end() - 50) b.setPaused(false);
            return;
        }
        // Apply music fade-in/fade-out to the preview volume.
        if (playing && montage.music != null) {
            // Linear fade ramps on top of the chosen volume: with volume 0.8, fade-in 2000 and
            // playhead 500, the preview plays at 0.2; the fade-out uses the time left to total the
            // same way.
            double vol = montage.musicVolume;
            if (montage.musicFadeIn > 0 && playhead < montage.musicFadeIn) vol *= playhead / montage.musicFadeIn;
            if (montage.musicFadeOut > 0 && total - playhead < montage.musicFadeOut)
                vol *= Math.max(0, (total - playhead) / montage.musicFadeOut);
            MusicPreview.setVolume((float) vol);
        }
        // Gaps have no source video, so the session is paused and the playhead moves by wall time
        // until the next part's start.
        int gap = gapAt(playhead);
        if (playing && gap >= 0 && !loadingClip) {
            // In a gap: pause the replay and advance the playhead by wall time.
            var gs = ReplaySession.current();
            if (gs != null) gs.setPaused(true);
            playhead = Math.min(total, playhead + dt);
            // Once the playhead reaches the part, showAt loads or seeks it and playback continues
            // from the session clock.
            if (playhead >= start[gap]) showAt(playhead, true); // swap the moment the part begins
            return;
        }
        // ready requires a session, a loaded level and this screen being the one shown.
        var s = ReplaySession.current();
        boolean ready = s != null && s.ready() && minecraft.level != null && minecraft.gui.screen() == this;
        // While a clip loads the playhead keeps moving by wall time so picture and music catch up
        // once the session is ready.
        if (loadingClip) {
            if (playing) playhead = Math.min(total, playhead + dt);
            if (!ready) return;
            // Session ready: resume at the playhead if it is still inside the loaded part,
            // otherwise show the part under the playhead.
            loadingClip = false;
            // Session just became ready: if the playhead is still in the loaded part, fix
            // position, speed and pause state; otherwise load the part the playhead has moved
            // into.
            int i = indexOf(previewPart);
            // The session already started at the requested source time, so a seek is only needed
            // when the playhead has moved more than 20 ms beyond the session clock while loading.
            if (i >= 0 && partAt(playhead) == i) {
                double local = Math.max(0.0, Math.min(edits[i].outputLength() - 1.0, playhead - start[i]));
                double src = edits[i].sourceAt(local);
                if (src > s.clock() + 20) s.seek(src);
                s.setExactSpeed(edits[i].segments().get(edits[i].indexAt(local)).speed);
                s.setPaused(!playing);
            } else showAt(playhead, playing);
            return;
        }
        if (!ready) return;
        // No preview part, or one deleted since it loaded, means there is nothing to follow.
        int i = indexOf(previewPart);
        if (i < 0) return;
        // From here on the session clock, in source ms, drives the playhead rather than wall time.
        double source = s.clock();
        // A seek is outstanding: until the clock is within 40 ms of the target or past it, the
        // playhead holds still.
        if (pendingSource >= 0) {
            // Wait until the session clock reaches a pending seek target.
            if (Math.abs(source - pendingSource) > 40 && source < pendingSource) return;
            // Target reached: clear it, set the pause state and start the music at the playhead,
            // which togglePlay and seek left to this point.
            pendingSource = -1;
            s.setPaused(!playing);
            if (playing) MusicPreview.play(playhead + montage.musicStart, montage.musicVolume);
        }
        // A paused session or stopped playback leaves the playhead where it is.
        if (!playing || s.paused()) return; // paused: the playhead stays where it is
        // Otherwise the clock is either inside a segment, before the next segment of this part, or
        // past the part's last segment.
        EditList e = edits[i];
        // Local k is a segment index.
        int k = e.indexOfSource(source);
        // The last 60 ms of a segment count as its end, so the jump to the next segment or part
        // happens before the clock runs past the cut.
        if (k >= 0 && source < e.segments().get(k).end - 60) {
            // Inside a segment: the playhead follows the session clock.
            s.setExactSpeed(e.segments().get(k).speed);
            // The playhead is derived from the source clock, so it follows speed changes and the
            // session's own timing.
            playhead = start[i] + e.outputAt(k, source);
            return;
        }
        int next = -1;
        // Next segment is the first, other than the current one, that starts at or after the clock
        // less 1 ms; the 1 ms slack catches a clock sitting exactly on a segment start.
        for (int j = 0; j < e.segments().size(); j++)
            if (e.segments().get(j).start >= source - 1 && j != k) { next = j; break; }
        if (next >= 0) {
            // Seek over the cut-out source and place the playhead at the new segment's output
            // start.
            s.seek(e.segments().get(next).start);
            s.setExactSpeed(e.segments().get(next).speed);
            playhead = start[i] + e.outputStart(next);
        } else if (i + 1 < montage.parts.size()) {
            // Jump to the next part's gap; show the part right away when it has no gap.
            playhead = start[i + 1] - montage.parts.get(i + 1).gapBefore;
            // With no gap the next part is shown at once; with a gap, the gap branch above shows
            // it when the playhead reaches its start.
            if (montage.parts.get(i + 1).gapBefore <= 0) showAt(playhead, true);
        } else { playing = false; MusicPreview.stop(); s.setPaused(true); playhead = total; }
    }

    private void togglePlay() {
        // Playing from within 1 ms of the end restarts at 0.
        if (montage.parts.isEmpty()) return;
        playing = !playing;
        if (playing && playhead >= total - 1) playhead = 0;
        var s = ReplaySession.current();
        if (!playing) {
            MusicPreview.stop();
            if (s != null) s.setPaused(true);
        } else {
            // When showAt started a seek, the music waits for drive() to see the seek land;
            // otherwise it starts here at the playhead plus the song's start offset.
            showAt(playhead, true);
            if (pendingSource < 0) MusicPreview.play(playhead + montage.musicStart, montage.musicVolume);
        }
    }

    private void seek(double t) {
        // The playhead is clamped to [0, total]; the music is restarted rather than left playing
        // at the old offset.
        playhead = Math.max(0, Math.min(total, t));
        MusicPreview.stop();
        showAt(playhead, playing);
        if (playing && pendingSource < 0) MusicPreview.play(playhead + montage.musicStart, montage.musicVolume);
    }

    /**
     * Track pixels and timeline ms, inverse of each other: with trackX 64, scrollMs 2000 and 0.1
     * px/ms, x 164 is 3000 ms and 3000 ms is x 164.
     */
    private double xToMs(double x) { return scrollMs + (x - trackX) / pxPerMs; }
    private float msToX(double ms) { return (float)(trackX + (ms - scrollMs) * pxPerMs); }


    /** Registers a click target. While the controls row is pinned, targets off the pinned row
     *  extend the measured controls height; targets outside hitClip are dropped. */
    private void hit(float x, float y, float w, float h, Runnable action) {
        // A target off the pinned footer row counts toward the content height, measured from
        // controlsTop; drawControls stores that height for the next frame's scroll range.
        if (controlsPinned >= 0 && Math.abs(y - controlsPinned) > 0.5f)
            controlsMeasured = Math.max(controlsMeasured, y + h - controlsTop);
        // hitClip holds the visible y band of a scrolled body; a target entirely above or below it
        // gets no click area.
        if (hitClip != null && (y + h < hitClip[0] || y > hitClip[1])) return;
        hitRects.add(new float[]{x, y, w, h});
        hits.add(action);
    }

    /** Draw a right-aligned button; returns its left edge (for chaining). Disabled = inert. */
    private float button(Canvas c, String label, float right, float y, int color, boolean enabled, Runnable action) {
        // The button is 16 tall and as wide as the label plus 8 on each side; the caller gives the
        // right edge and gets the left one back to chain the next button.
        float w = c.width(label, 1) + 16, x = right - w;
        c.rect(x, y, w, 16, 6, fill(color, enabled, x, y, w));
        c.textCentered(label, x + w / 2, y + 8, 1, enabled ? Style.TEXT : Style.FAINT, false);
        if (enabled) hit(x, y, w, 16, action);
        return x;
    }
    /** Right-aligned icon + label button; returns its left edge. */
    private float button(Canvas c, Icon icon, String label, float right, float y, int color, boolean enabled, Runnable action) {
        // Label plus 29 leaves room for the 9-px icon centred 11 in from the left.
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
        // Fixed 18 x 16; a tooltip is queued only while the pointer is over it, and drawTooltip
        // draws it at the end of the frame.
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
        // Hover uses a fixed 16-px height matching the buttons; CONTROL has its own hover colour,
        // and any other colour is lightened 12% toward white.
        boolean over = enabled && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 16;
        if (!enabled) return Canvas.alpha(color, 0.35f);
        if (color == Style.CONTROL) return over ? Style.CONTROL_HOVER : Style.CONTROL;
        return Canvas.lerp(color, 0xFFFFFFFF, over ? 0.12f : 0f);
    }

    /** Flush the deferred tooltip LAST so it layers over later-painted panes (popovers, toasts). */
    private void drawTooltip(Canvas c) {
        if (tooltip == null) return;
        String text = (String) tooltip[0];
        // Placed 18 above its anchor and centred on it, then pushed in to keep 4 px from both
        // screen edges; the field is cleared so a tooltip lasts one frame unless drawn again.
        float w = c.width(text, 1) + 12, cx = (float) tooltip[1], y = (float) tooltip[2] - 18;
        float x = Math.max(4, Math.min(width - w - 4, cx - w / 2));
        c.rect(x, y, w, 14, 5, 0xF0000000);
        c.text(text, x + 6, y + 7, 1, Style.TEXT, false);
        tooltip = null;
    }

    /** Eased press amount per keycap, keyed by its position. */
    private final Map<Long, Float> press = new HashMap<>();
    /** Last left-click position and time, for the keycap click flash. */
    private double clickX = -1, clickY = -1; private long clickAt;
    /**
     * Minimum side-pane width; it is also the maximum's floor, so a narrow window keeps the pane
     * at 170.
     */
    private static final float SIDE_MIN = 170;
    private static final float VIEW_MIN = 100;
    /**
     * Time and splitter of the last splitter press; a second press on the same splitter within 350
     * ms is a double-click.
     */
    private long splitClickAt;
    private Drag splitClicked;
    /**
     * GLFW cursor handles created once on first use and kept for the process; cursorNow is the one
     * in effect so glfwSetCursor is called only on a change.
     */
    private static long hCursor;
    private static long vCursor;
    private static long handCursor;
    private static long cursorNow;

    /** Keycap with a dark shadow slab beneath the colored face; the face sinks while pressed
     *  and brightens on hover. Returns the face's vertical sink for the label offset. */
    private float keycap(Canvas c, float x, float y, float w, float h, float r, int color, boolean enabled) {
        // The hover box reaches 2 px below the face to cover the slab under it.
        boolean over = enabled && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h + 2;
        // A recent click keeps the key down for a few frames even after release.
        boolean clicked = enabled && System.currentTimeMillis() - clickAt < 90
                && clickX >= x && clickX <= x + w && clickY >= y && clickY <= y + h + 2;
        boolean down = (over && minecraft.mouseHandler.isLeftPressed()) || clicked;
        // Identifies the keycap by its position: x and y rounded to quarter units fill the high
        // and low 32 bits, so 10.25 becomes 41. A keycap that moves between frames starts with a
        // fresh press amount.
        long id = ((long) Math.round(x * 4) << 32) | (Math.round(y * 4) & 0xFFFFFFFFL);
        // Eases toward 1 while down at 60% of the remaining distance per frame and back toward 0
        // at 30%: from rest, a held key reaches 0.6, then 0.84, then 0.94, and the face sinks by 2
        // × that amount.
        float p = press.getOrDefault(id, 0f); p += ((down ? 1f : 0f) - p) * (down ? 0.6f : 0.3f);
        press.put(id, p); float sink = 2 * p;
        // A translucent colour is turned opaque by blending it over the panel grey by its own
        // alpha, so the slab and face shading stay solid.
        if ((color >>> 24) != 0xFF)  // translucent color: flatten over the panel color
            color = Canvas.lerp(0xFF1C1C1E, color | 0xFF000000, (color >>> 24) / 255f);
        // The slab is the colour darkened 45% toward black; the face is lightened 12% on hover and
        // drawn as a gradient from 8% lighter at the top.
        int base = Canvas.lerp(color, 0xFF000000, 0.45f), top = over ? Canvas.lerp(color, 0xFFFFFFFF, 0.12f) : color;
        c.rect(x, y + 2, w, h, r, base);
        c.rect(x, y + sink, w, h, r, Canvas.lerp(top, 0xFFFFFFFF, 0.08f), top);
        return sink;
    }

    /** True while this screen is open and its UI-only pass runs. */
    public static boolean inUiPass() {
        // True only when the shown screen is a TimelineScreen and the UI-only pass is running;
        // extractRenderState draws the editor only in that pass.
        var s = Minecraft.getInstance().gui.screen();
        return s instanceof TimelineScreen t && TimelineScreen.uiPass;
    }
    /** Whether the screen must stay open: a clip is loading or the replay is rewinding. */
    public static boolean keepsScreen() {
        // A load in progress or a replay rewind means the editor must stay as the shown screen.
        return TimelineScreen.loadingClip || ReplaySession.rewinding();
    }
    /**
     * Called after the replay frame renders: copies it into the preview texture, keeps the
     * outgoing copy during fades, then runs the UI-only pass with uiPass set, during which
     * extractRenderState draws the editor.
     */
    public void afterFrame() {
        if (frame == null) frame = new FrameCopy("timeline");
        // Don't copy while a clip is loading.
        if (minecraft.level != null && !loadingClip) {
            // Skipped while a clip loads, so the preview keeps the last good frame instead of a
            // half-loaded world.
            frame.copy(Mc.mainTarget(minecraft));
            // Copies the frame while the playhead is in part i within half the fade length before
            // the next cut; from the cut on, the condition fails and outgoing holds the last frame
            // before the cut. With 600 ms, that is the last 300 ms.
            int i = partAt(playhead);
            // During the second half of a fade into the next part, also keep the outgoing frame.
            if (i + 1 < montage.parts.size() && "fade".equals(montage.parts.get(i).transition)
                    && start[i + 1] - playhead < montage.parts.get(i).transitionMs / 2.0) {
                if (outgoing == null) outgoing = new FrameCopy("timeline-outgoing");
                outgoing.copy(Mc.mainTarget(minecraft));
            }
        }
        uiPass = true;
        // The finally resets the flag even if the pass throws, so the next ordinary render does
        // not draw the editor.
        try { ExportJob.uiOnlyPass(); } finally { uiPass = false; }
    }

    /**
     * Runs in two passes: the ordinary one draws only the embedded child, and the UI-only pass
     * from afterFrame draws the editor.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        Ambience.current = montage.ambience;
        // Outside the UI pass only the embedded child renders, with the cursor kept off it.
        if (!uiPass) {
            // The child is re-initialised when the gui size changed and drawn with the cursor far
            // off screen so nothing in it shows hover.
            if (child != null && minecraft.player != null) {
                if (child.width != minecraft.getWindow().getGuiScaledWidth()
                        || child.height != minecraft.getWindow().getGuiScaledHeight()) initChild(child);
                child.extractRenderStateWithTooltipAndSubtitles(g, -1000, -1000, delta);
            }
            return;
        }
        // Playback advances once per UI pass, so drive() runs at the frame rate.
        clock.tick();
        drive();
        Theme.applyStyle();
        // Scale the cursor into canvas coordinates.
        mouseX = mx * mouseScale; mouseY = my * mouseScale;
        // The hit lists are rebuilt by this frame's drawing, so a click always resolves against
        // what was last drawn.
        hitRects.clear(); hits.clear();
        // Lanes come first because fxH(), used by layoutPanes and the lane positions, depends on
        // laneCount.
        assignLanes();
        float timelineH = layoutPanes();
        // Lanes stack downward from the ruler: 12 px ruler plus 2, clips, 4, effects, 3, an 18-px
        // text lane, 3, then music.
        rulerY = height - timelineH;
        videoY = rulerY + 12 + 2;
        fxY = videoY + videoH + 4;
        textY = fxY + fxH() + 3;
        musicY = textY + 18 + 3;
        toolbarY = rulerY - 22;
        panelY = 30;
        panelH = toolbarY - 6 - panelY;
        updateCursor();
        // A 64-px gutter on the left holds the track labels.
        trackX = 64; trackW = width - trackX - 8;
        // Track the content length unless a drag is active, then clamp zoom and scroll to it.
        if (drag == Drag.NONE) viewLen = projectLength();
        // Zoom stays between the whole view length across the track and 400 ms across it: with
        // trackW 600 and viewLen 20000 that is 0.03 to 1.5 px/ms; fit mode pins it to the minimum,
        // and scroll is then clamped so the view never passes viewLen.
        double minPx = trackW / viewLen;
        if (fit || pxPerMs <= 0) pxPerMs = minPx;
        pxPerMs = Math.max(minPx, Math.min(trackW / 400.0, pxPerMs));
        scrollMs = Math.max(0, Math.min(scrollMs, Math.max(0, viewLen - trackW / pxPerMs)));
        scrollbarY = musicY + musicH + 5;
        // Every draw below is in logical units scaled by unit, and the finally ends the canvas
        // even if a draw throws.
        Canvas c = Canvas.begin(g, unit);
        try {
            c.rect(0, 0, width, height, 0, 0xFF0E0E10); // window backdrop: BELOW every pane

            drawTop(c);
            drawPanel(c);
            drawPreviewFrame(c);
            drawSplitters(c);
            // While browsing, a label over the preview names the clip being shown.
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
        // Clamps the stored timeline height to the window, splits the flexible part between the
        // clip and music lanes, and places the side pane and preview.
        FramebackConfig cfg = FramebackConfig.get();
        // Fixed part of the timeline height.
        float fixed = 12 + fxH() + 18 + 32;
        // Keep room for the top bar, toolbar and a preview of at least 100px.
        float minH = fixed + 38, maxH = Math.max(minH, Math.min(fixed + 130, height - 26 - 28 - 100));
        // With one effects lane the fixed part is 82: the height is kept between 120 and the
        // smaller of 212 and the window height less 154, and 0 in the config means the default of
        // 148.
        float selH = Math.max(minH, Math.min(maxH, cfg.montageTimelineH > 0 ? cfg.montageTimelineH
                : fixed + 66));
        // The rest goes to the lanes: 148 leaves 66, music gets 40% clamped to 16..40, here 26.4,
        // and the clip lane the other 39.6.
        float wave = selH - fixed;
        musicH = Math.max(16, Math.min(40, wave * 0.4f));
        videoH = wave - musicH;
        // Side pane width is clamped so the preview keeps at least 260px.
        float maxSide = Math.max(SIDE_MIN, Math.min(width * 0.5f, width - 24 - 260));
        // With a 711-unit window the side pane is limited to 355.5, half the width, and never
        // narrower than 170; hidden means width 0.
        sideW = cfg.montageSideHidden ? 0 : Math.max(SIDE_MIN, Math.min(maxSide, cfg.montageSideW));
        // A hidden pane is parked at x -10000 so no hit test ever lands on it; the preview then
        // spans the window less 8 px each side.
        if (sideW == 0) { sideX = -10000; viewX = 8; viewW = width - 16; }
        else if (cfg.montageSideRight) { sideX = width - 8 - sideW; viewX = 8; viewW = sideX - 8 - viewX; }
        else { sideX = 8; viewX = sideX + sideW + 8; viewW = width - 8 - viewX; }
        return selH;
    }

    /** True while the cursor is over the side pane's bounds. */
    private boolean overSide(double mx, double my) {
        // Only the pane body counts, from the panel top to the toolbar.
        return sideW > 0 && mx >= sideX && mx <= sideX + sideW && my >= panelY && my < toolbarY;
    }

    /** Splitter under the cursor, if any: the vertical seam beside the side pane, or the
     *  horizontal band between the preview panel and the toolbar. None while a popover is open. */
    private Drag splitterAt(double mx, double my) {
        // While the wizard or a popover is open, no splitter reacts.
        if (wizard > 0 || exportMenu || moreMenu) return Drag.NONE;
        float gx = FramebackConfig.get().montageSideRight ? viewX + viewW : sideX + sideW;
        // The side seam is a 10-px band from 1 px before the pane edge, on whichever side faces
        // the preview.
        if (sideW > 0 && my >= panelY && my <= panelY + panelH && mx >= gx - 1 && mx <= gx + 9)
            return Drag.SPLIT_SIDE;
        // The timeline splitter is the full-width band between the panel bottom and the toolbar.
        if (my >= panelY + panelH - 1 && my <= toolbarY - 1 && mx >= 0 && mx <= width) return Drag.SPLIT_TIMELINE;
        return Drag.NONE;
    }

    /**
     * Order of the effects tab: "preset_" items apply a preset when clicked instead of being
     * dragged, "text" creates a text layer when dropped, and the rest create effects of that type.
     */
    private static final String[] FX_ITEMS = {
        "preset_mix", "preset_impact", "preset_cinematic", "preset_blood_rush",
        "preset_dream", "preset_hype", "preset_vhs", "preset_neon",
        "text", "exposure", "flicker", "zoomblur",
        "datamix", "glint", "rays", "vhs", "shake", "zoom", "zoomin",
        "flash", "rgbsplit", "fisheye", "glow", "dim", "fade", "fadein", "fadeout", "blur", "vignette", "bars",
    };

    /**
     * Presses a splitter: a quick double-click resets it to its default size,
     * a single press grabs it for resizing.
     */
    private boolean pressSplitter(Drag which) {
        // A second press on the same splitter within 350 ms resets it, the side width to SIDE_W
        // and the timeline height to 0, which layoutPanes reads as the default; that press starts
        // no drag.
        FramebackConfig cfg = FramebackConfig.get();
        long now = System.currentTimeMillis();
        if (splitClicked == which && now - splitClickAt < 350) {
            if (which == Drag.SPLIT_SIDE) cfg.montageSideW = SIDE_W;
            else cfg.montageTimelineH = 0;
            cfg.save();
            splitClicked = null;
            return true;
        }
        splitClicked = which;
        splitClickAt = now;
        drag = which;
        return true;
    }

    /** Resizes whichever splitter is being dragged, following the cursor. */
    private void dragLayout(double mx, double my) {
        // Stores the raw cursor-derived size; layoutPanes clamps it every frame and releaseLayout
        // writes the clamped value back. On the right side the width is the distance from the
        // cursor to the right margin.
        FramebackConfig cfg = FramebackConfig.get();
        if (drag == Drag.SPLIT_SIDE) {
            cfg.montageSideW = (float) (cfg.montageSideRight
                ? this.width - 8 - mx - 4 : mx - 4 - sideX);
        } else if (drag == Drag.SPLIT_TIMELINE) {
            // The timeline height is the distance from the cursor to the window bottom less 25,
            // never below 1.
            cfg.montageTimelineH = (float) Math.max(1, this.height - my - 25);
        }
    }

    /** Commits a drag: saves the panel side and the current pane sizes. */
    private void releaseLayout(Drag was, double mx) {
        FramebackConfig cfg = FramebackConfig.get();
        // A panel grip released right of the window's middle puts the pane on the right.
        if (was == Drag.MOVE_PANEL) cfg.montageSideRight = mx > this.width / 2f;
        // Re-lays out with the new config so sideW and the returned height are clamped before
        // being stored.
        float tl = layoutPanes();
        if (was == Drag.SPLIT_SIDE) cfg.montageSideW = sideW;
        if (was == Drag.SPLIT_TIMELINE) cfg.montageTimelineH = tl;
        cfg.save();
    }

    /** Exercises the layout machinery by driving a grab/drag/release sequence and logging the result. */
    private void devLayout(int t) {
        // Runs every 80 ticks from tick 100; step 0 at tick 100 matches no case, and steps above 8
        // do nothing.
        if (t % 80 != 0 || t < 100) return;
        int step = (t - 100) / 80;
        FramebackConfig cfg = FramebackConfig.get();
        float sideGap = cfg.montageSideRight ? viewX + viewW + 4 : sideX + sideW + 4;
        float tlGap = (panelY + panelH + toolbarY - 3) / 2;
        switch (step) {
            case 1 -> { drag = Drag.NONE; // grab the side splitter and widen
                Drag d = splitterAt(sideGap, panelY + 40);
                pressSplitter(d);
                dragLayout(sideGap + 120, panelY + 40);
                devReleaseLayout(sideGap + 120); }
            case 2 -> { // grab the timeline splitter and shorten
                Drag d = splitterAt(this.width / 2f, tlGap);
                pressSplitter(d);
                dragLayout(this.width / 2f, tlGap - 80);
                devReleaseLayout(this.width / 2f); }
            case 3 -> { // grab the panel grip and move the panel to the right
                if (overGrip(sideX + 13, panelY + 17)) drag = Drag.MOVE_PANEL;
                devReleaseLayout(this.width - 40); }
            case 4 -> toggleSide(); // hide the side panel
            case 5 -> toggleSide(); // show again
            case 6 -> { // double-click the side splitter to reset its width
                pressSplitter(splitterAt(sideGap, panelY + 40));
                drag = Drag.NONE;
                pressSplitter(splitterAt(sideGap, panelY + 40)); }
            case 7 -> resetLayout();
            case 8 -> { cfg.montageSideRight = true; cfg.montageSideW = 190;
                cfg.montageTimelineH = 1; releaseLayout(Drag.SPLIT_TIMELINE, 0); }
            default -> { }
        }
        if (step <= 8) {
            FramebackClient.LOGGER.info("[dev] layout step {} drag={} side={} w={} right={} hidden={} tl={}",
                step, drag, splitterAt(sideGap, panelY + 40), cfg.montageSideW, cfg.montageSideRight,
                cfg.montageSideHidden, cfg.montageTimelineH);
        }
    }

    /** Commits a dev-driven release at an explicit cursor X. */
    private void devReleaseLayout(double mx) {
        Drag was = drag;
        drag = Drag.NONE;
        releaseLayout(was, mx);
    }

    private void resetLayout() {
        FramebackConfig cfg = FramebackConfig.get();
        cfg.montageSideW = SIDE_W;
        cfg.montageTimelineH = 0;
        cfg.montageSideRight = false;
        cfg.montageSideHidden = false;
        cfg.save();
    }

    private void toggleSide() {
        FramebackConfig cfg = FramebackConfig.get();
        cfg.montageSideHidden = !cfg.montageSideHidden;
        cfg.save();
    }

    /** Draws the pane drag handles; they light up on hover. */
    private void drawSplitters(Canvas c) {
        // Highlights the splitter being dragged, or the one under the pointer while no drag runs;
        // other drags highlight neither.
        Drag over = (drag == Drag.SPLIT_SIDE || drag == Drag.SPLIT_TIMELINE) ? drag
            : drag == Drag.NONE ? splitterAt(mouseX, mouseY) : Drag.NONE;
        if (sideW > 0) { // hidden side pane has no splitter to show
            float gx = (FramebackConfig.get().montageSideRight ? viewX + viewW : sideX + sideW) + 4;
            float cy = panelY + panelH / 2;
            boolean on = over == Drag.SPLIT_SIDE;
            c.rect(gx - 1, cy - (on ? 16 : 10), 2, on ? 32 : 20, 1, on ? Style.TEXT : 0x33FFFFFF);
        }
        float gy = (panelY + panelH + toolbarY - 3) / 2;
        float cx = this.width / 2f;
        boolean on = over == Drag.SPLIT_TIMELINE;
        c.rect(cx - (on ? 16 : 10), gy - 1, on ? 32 : 20, 2, 1, on ? Style.TEXT : 0x33FFFFFF);
        // While the grip is dragged, an outline shows where the pane would land, on the side of
        // the window the pointer is on.
        if (drag == Drag.MOVE_PANEL) { // ghost target while moving the panel
            boolean right = mouseX > this.width / 2f;
            float w = Math.max(sideW, SIDE_MIN);
            float x = right ? this.width - 8 - w : 8;
            c.rect(x, panelY, w, panelH, 12, 0x22FFFFFF);
            c.ring(x, panelY, w, panelH, 12, 0x66FFFFFF, 0x66FFFFFF);
        }
    }

    // Shows resize cursors over the splitters and a hand over the panel grip.
    private void updateCursor() {
        // During a drag the drag's own cursor wins; otherwise the cursor follows the splitter or
        // grip under the pointer.
        Drag over = drag != Drag.NONE ? drag : splitterAt(mouseX, mouseY);
        boolean grip = drag == Drag.MOVE_PANEL || (drag == Drag.NONE && overGrip(mouseX, mouseY));
        if (hCursor == 0) {
            hCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_HRESIZE_CURSOR);
            vCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_VRESIZE_CURSOR);
            handCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_HAND_CURSOR);
        }
        // 0 restores the standard arrow.
        long want = over == Drag.SPLIT_SIDE ? hCursor : over == Drag.SPLIT_TIMELINE ? vCursor
            : grip ? handCursor : 0;
        if (want != cursorNow) setCursor(want);
    }

    private void setCursor(long cursor) {
        cursorNow = cursor;
        GLFW.glfwSetCursor(windowHandle(), cursor);
    }

    private boolean overGrip(double mx, double my) {
        // Same area as the grip's hit rectangle in drawPanel.
        return sideW > 0 && mx >= sideX + 6 && mx <= sideX + 20 && my >= panelY + 8 && my <= panelY + 26;
    }

    private long windowHandle() {
        return minecraft.getWindow().handle();
    }

    private void drawTop(Canvas c) {
        c.rect(0, 0, this.width, TOP_H, 0, 0xFF141416);
        // The back button's right edge is chosen so its left edge lands at 6; left is then
        // advanced to its right edge for the title.
        float left = button(c, Icon.ARROW_LEFT, t("back"), 6 + c.width(t("back"), 1) + 29, 5, Style.CONTROL,
            true, this::onClose);
        left += c.width(t("back"), 1) + 29;
        boolean canExport = !montage.parts.isEmpty();
        float ew = c.width(t("export"), 1) + 29;
        // The export button is drawn by hand to put a chevron on its right; it is disabled with no
        // parts.
        float x = this.width - 6 - ew;
        c.rect(x, 5, ew, 16, 6, fill(Style.ACCENT, canExport, x, 5, ew));
        c.text(t("export"), x + 8, 13, 1, canExport ? Style.TEXT : Style.FAINT, false);
        c.icon(Icon.CHEVRON_DOWN, x + ew - 11, 13, 9, canExport ? Style.TEXT : Style.FAINT);
        if (canExport) hit(x, 5, ew, 16, () -> exportMenu = !exportMenu);
        // Right-side buttons chain leftward from the export button: auto edit, redo, undo, then
        // the pane toggle.
        x = button(c, Icon.WAND, t("auto"), x - 6, 5, Style.CONTROL,
            !montage.bin.isEmpty() || !montage.parts.isEmpty(), this::openAutoEdit);
        x = iconButton(c, Icon.REDO, x - 10, 5, Style.CONTROL, !redo.isEmpty(), t("redo"), () -> undo(false));
        x = iconButton(c, Icon.UNDO, x - 4, 5, Style.CONTROL, !undo.isEmpty(), t("undo"), () -> undo(true));
        // Toggle buttons read as toggles: enabled-but-off reads darker.
        FramebackConfig cfg = FramebackConfig.get();
        x = iconButton(c, cfg.montageSideRight ? Icon.PANEL_RIGHT : Icon.PANEL_LEFT, x - 10, 5,
            cfg.montageSideHidden ? Style.CONTROL : Style.CONTROL_HOVER, true,
            t(cfg.montageSideHidden ? "layout.show" : "layout.hide"), this::toggleSide);
        // The project name gets the space between the back button and the leftmost right button,
        // and the part count and length are drawn only if they fit too.
        String name = trim(c, montage.name, x - left - 20);
        c.text(name, left + 10, 13, 1, Style.TEXT, false);
        String info = t("info", montage.parts.size(), len(total));
        float ix = left + 16 + c.width(name, 1);
        if (ix + c.width(info, 1) < x - 10) c.text(info, ix, 13, 1, Style.MUTED, false);
    }

    /**
     * Clip rows are 44 tall and tiles 30 with a 3 gap; panelItemAt divides by 44 and 33, so these
     * and those divisors change together.
     */
    private static final float CLIP_ROW = 44, ITEM_ROW = 34, TILE_H = 30, TILE_GAP = 3;

    /** Width of an effect or transition tile in the side panel. */
    private float tileW() {
        return sideW - 16;
    }

    /** Shared clip -> metadata cache. */
    private static final Map<Path, ClipMeta> META = new ConcurrentHashMap<>();

    private float listTop() {
        // The list starts below the 26-px tab bar.
        return panelY + 34;
    }

    private float listBottom() {
        // Tabs 0 and 3 have a button in the footer and keep 32 px for it; the others keep 24 for a
        // hint line.
        return panelY + panelH - (tab == 0 || tab == 3 ? 32 : 24);
    }

    private void drawPanel(Canvas c) {
        // Nothing to draw while the side panel is collapsed.
        if (sideW <= 0) return;
        // Draws the tab bar, then either the selection's controls, the ambience body or the
        // current tab's list with its footer.
        float x = sideX, y = panelY, w = sideW, h = panelH;
        c.rect(x, y, w, h, 12, 0xF01A1A1E);
        // A selection opens its controls; switching tabs comes back to the list
        Object sel = selMusic ? "music" : selPart != null ? selPart : selFx != null ? selFx
            : selText != null ? selText : selTr;
        // Compared by reference; "music" stands for the music selection.
        if (sel != lastSel) { lastSel = sel; controlsHidden = false; }
        boolean showControls = controls() && !controlsHidden;
        // The grip lights up under the cursor: it is the panel's handle to drag
        boolean gripOn = drag == Drag.MOVE_PANEL || overGrip(mouseX, mouseY);
        c.icon(Icon.GRIP, x + 13, y + 17, 10, gripOn ? Style.TEXT : Style.FAINT);
        // Pressing the grip starts a MOVE_PANEL drag; releaseLayout decides the side.
        hit(x + 6, y + 8, 14, 18, () -> drag = Drag.MOVE_PANEL);
        if (gripOn && drag == Drag.NONE) tooltip = new Object[]{t("layout.move"), x + 13, y + 8f};
        String[] tabs = {t("tab.clips"), t("tab.effects"), t("tab.transitions"), t("tab.ambience")};
        Icon[] tabIcons = {Icon.FILM, Icon.SPARKLES, Icon.BLEND, Icon.SUN};
        float bx = x + 22, barW = w - 30;
        float labels = 0;
        for (String tb : tabs) labels += c.width(tb, 1) + 14;
        // With all four labels plus 16 px fitting, tabs show names and share the spare width
        // equally; otherwise each gets a quarter of the bar with an icon only and the name as a
        // tooltip.
        boolean named = labels + 16 <= barW; // names only when they all fit
        float spare = named ? (barW - labels) / 4 : 0;
        c.rect(bx, y + 8, barW, 18, 9, 0x26FFFFFF);
        float tabX = bx;
        for (int i = 0; i < 4; i++) {
            float tw = named ? c.width(tabs[i], 1) + 14 + spare : barW / 4;
            int ti = i;
            boolean on = i == tab && !showControls;
            boolean over = mouseX >= tabX && mouseX <= tabX + tw && mouseY >= y + 8 && mouseY <= y + 26;
            if (on) c.rect(tabX + 1, y + 9, tw - 2, 16, 8, Style.ACCENT);
            else if (over) c.rect(tabX + 1, y + 9, tw - 2, 16, 8, 0x14FFFFFF);
            int col = on ? Style.TEXT : Style.MUTED;
            if (named) {
                float cw = c.width(tabs[i], 1) + 14;
                float cx = tabX + (tw - cw) / 2;
                c.icon(tabIcons[i], cx + 4.5f, y + 17, 9, col);
                c.text(tabs[i], cx + 13, y + 17, 1, col, false);
            } else {
                c.icon(tabIcons[i], tabX + tw / 2, y + 17, 9, col);
                if (over) tooltip = new Object[]{tabs[i], tabX + tw / 2, y + 8f};
            }
            // A tab click also hides the controls and resets the scroll, so the tab's list shows
            // from the top.
            hit(tabX, y + 8, tw, 18, () -> {
                tab = ti; libraryScroll = 0; controlsHidden = true;
            });
            tabX += tw;
        }
        if (showControls) {
            drawControls(c, x, y + 26, w, h - 26);
            return;
        }
        float top = listTop(), bottom = listBottom();
        if (tab == 3) {
            drawAmbience(c, x, top, w, bottom, y + h);
            return;
        }
        // The list is clipped to its area; rows entirely outside it are skipped.
        c.scissor(x, top, x + w, bottom);
        Object over = panelItemAt(mouseX, mouseY);
        if (tab == 0) {
            if (library.isEmpty()) {
                c.textCentered(t("no_clips"), x + w / 2, top + 20, 1, Style.FAINT, false);
            }
            for (int i = 0; i < library.size(); i++) {
                // Row i sits 44 px below the one before it, shifted up by the scroll.
                float ry = top - libraryScroll + i * CLIP_ROW;
                if (ry + CLIP_ROW < top || ry > bottom) continue;
                Path clip = library.get(i);
                if (clip.equals(over)) c.rect(x + 4, ry, w - 8, CLIP_ROW - 4, 8, 0x22FFFFFF);
                Identifier thumb = Thumbs.get(clip);
                // 32-px tall, 16:9 thumbnail, sampled from a 320 x 180 image.
                float th = 32, tw = th * 16f / 9;
                if (thumb != null) {
                    c.image(thumb, x + 8, ry + 4, tw, th, 320, 180, 1);
                } else {
                    c.rect(x + 8, ry + 4, tw, th, 5, 0xFF2C2C2E);
                }
                // The play hint sits on the thumbnail; it turns bright with the cursor
                // on the thumbnail or while the clip is being browsed.
                if (clip.equals(over) || clip.equals(browsing)) {
                    boolean onThumb = mouseX >= x + 8 && mouseX <= x + 8 + tw;
                    c.rect(x + 8 + tw / 2 - 7, ry + 4 + th / 2 - 7, 14, 14, 7,
                        onThumb || clip.equals(browsing) ? 0xE6FFFFFF : 0x99000000);
                    c.icon(Icon.PLAY, x + 8 + tw / 2 + 0.5f, ry + 4 + th / 2, 7,
                        onThumb || clip.equals(browsing) ? 0xFF000000 : 0xFFFFFFFF);
                }
                c.text(when(clip), x + 14 + tw, ry + 12, 1, Style.TEXT, false);
                ClipMeta meta = meta(clip);
                // Shows the recorded length after the start offset, and the server when there is
                // one; blank until meta() has the data.
                String info = meta == null ? "" : len(meta.durationMs - meta.startOffsetMs)
                    + (meta.server == null ? "" : "  \u00b7  " + meta.server);
                c.text(trim(c, info, w - tw - 26), x + 14 + tw, ry + 25, 1, Style.MUTED, false);
            }
        } else {
            // Effects use FX_ITEMS, transitions Montage.TRANSITIONS; keys get "fx:" or "tr:" so
            // panelItemAt and the drag code tell them apart.
            String[] items = tab == 1 ? FX_ITEMS : Montage.TRANSITIONS;
            String prefix = tab == 1 ? "fx." : "tr.";
            float tw = tileW();
            float gx = x + 8;
            for (int i = 0; i < items.length; i++) {
                float tx = gx, ry = top - libraryScroll + i * (TILE_H + TILE_GAP);
                if (ry + TILE_H < top || ry > bottom) continue;
                String key = (tab == 1 ? "fx:" : "tr:") + items[i];
                boolean lit = key.equals(over);
                c.rect(tx, ry, tw, TILE_H, 8, lit ? 0x26FFFFFF : 0x0FFFFFFF);
                // Preset tiles share one dark swatch; other effects use their type's colour and
                // transitions one colour for all.
                int col = (tab == 1 && items[i].startsWith("preset_")) ? 0xFF3A3020
                    : fxColor(tab == 1 ? items[i] : "transition");
                c.rect(tx + 5, ry + 4, 22, 22, 6, col);
                icon(c, items[i], tab == 1, tx + 16, ry + 15, 1);
                c.text(trim(c, t(prefix + items[i]), tw - 40), tx + 34, ry + 10, 1, Style.TEXT, false);
                c.text(trim(c, t("desc." + prefix + items[i]), tw - 40), tx + 34, ry + 21, 1, Style.MUTED, false);
            }
        }
        c.endScissor();
        // The footer sits below the list, outside the scissor.
        if (tab == 0) {
            String label = t("import");
            float bw = c.width(label, 1) + 29;
            button(c, Icon.PLUS, label, x + (w + bw) / 2, y + h - 20, Style.ACCENT, true, this::importClips);
        } else {
            c.textCentered(t(tab == 1 ? "panel.effects" : "panel.transitions"),
                x + w / 2, y + h - 12, 1, Style.FAINT, false);
        }
    }

    // -1 is the "off" swatch; the others are plain RGB.
    private static final int[] AMB_COLORS = {
        -1, 0xFF8A3D, 0xFF6EC7, 0x9B5CFF, 0x3B8BFF, 0x3DD6C6, 0x7CFF6B, 0xFF3B3B, 0x14142A,
    };
    /**
     * Fixed times of day in ticks; -1 keeps the recorded time.
     */
    private static final int[] AMB_TIMES = {-1, 0, 6000, 12000, 18000};
    /**
     * null is the first weather chip and keeps the recorded weather.
     */
    private static final String[] AMB_WEATHER = {null, "clear", "rain", "thunder"};
    /** Content height of the ambience panel, measured during the previous draw. */
    private float ambienceHeight;
    /**
     * Selection seen last frame; when it changes, controlsHidden is cleared so the new selection's
     * controls open.
     */
    private Object lastSel;
    /** Scroll offset of the controls panel. */
    private float controlsScroll;
    /** How far the panel can scroll, measured during the previous frame. */
    private float controlsMax;
    /** Flow height of the controls, measured during the previous frame. */
    private float controlsHeight;

    /**
     * Draws the ambience body: time, weather, sky, fog, tint and brightness; its scroll range
     * comes from the height measured in the previous frame.
     */
    private void drawAmbience(Canvas c, float x, float top, float w, float bottom, float panelBottom) {
        Montage.Ambience a = montage.ambience;
        float lx = x + 12;
        float cw = w - 24;
        // The clamp uses last frame's height, so the first frame after content grows cannot scroll
        // to the new bottom yet.
        libraryScroll = Math.max(0, Math.min(libraryScroll,
                Math.max(0, ambienceHeight - (bottom - top))));
        float y0 = top - libraryScroll;
        float y = y0;

        // The body scrolls inside the clipped area.
        c.scissor(x, top, x + w, bottom);
        // Rows scrolled outside the clipped body get no click areas.
        hitClip = new float[] {top, bottom};
        try {
            // A negative time shows as recorded; otherwise it is shown as a clock time.
            y = chips(c, t("amb.time") + "  ·  " + (a.time < 0
                            ? t("amb.recorded") : clock(a.time)),
                    lx, y, cw, AMB_TIMES.length,
                    i -> t("amb.time." + i), i -> AMB_TIMES[i] == a.time,
                    i -> a.time = AMB_TIMES[i]);
            // The slider spans one in-game day of 24000 ticks.
            y = sliderRow(c, "", "", a.time < 0 ? 0.0 : a.time / 24000.0,
                    v -> a.time = (int) Math.round(v * 23999), lx, y - 12, cw);
            y = chips(c, t("amb.weather"), lx, y, cw, AMB_WEATHER.length,
                    i -> t("amb.weather." + i), i -> Objects.equals(AMB_WEATHER[i], a.weather),
                    i -> a.weather = AMB_WEATHER[i]);

            // A negative colour means the setting is off, so its amount is hidden.
            y = swatches(c, t("amb.sky"), lx, y, a.sky, v -> a.sky = v);
            if (a.sky >= 0) {
                y = sliderRow(c, t("amb.amount"), Math.round(a.skyAmount * 100) + "%",
                        a.skyAmount, v -> a.skyAmount = (float) v, lx, y, cw);
            }
            y = swatches(c, t("amb.fog"), lx, y, a.fog, v -> a.fog = v);
            if (a.fog >= 0) {
                y = sliderRow(c, t("amb.amount"), Math.round(a.fogAmount * 100) + "%",
                        a.fogAmount, v -> a.fogAmount = (float) v, lx, y, cw);
            }
            y = swatches(c, t("amb.tint"), lx, y, a.tint, v -> a.tint = v);
            if (a.tint >= 0) {
                y = sliderRow(c, t("amb.amount"), Math.round(a.tintAmount * 100) + "%",
                        a.tintAmount, v -> a.tintAmount = (float) v, lx, y, cw);
            }

            // Slider position 0.5 is the middle, which snaps to zero.
            y = sliderRow(c, t("amb.brightness"), (a.brightness > 0 ? "+" : "")
                            + Math.round(a.brightness * 100) + "%", (a.brightness + 1f) / 2f,
                    v -> a.brightness = (float) (Math.abs(v - 0.5) < 0.03
                            ? 0 : v * 2 - 1), lx, y, cw);
        } finally {
            hitClip = null;
            c.endScissor();
        }

        // Stored for the next frame's scroll clamp and for mouseScrolled; the 4 adds a margin
        // below the last row.
        ambienceHeight = y - y0 + 4;
        // Reset sits in the footer, outside the scrolled body.
        button(c, t("amb.reset"), x + (w + c.width(t("amb.reset"), 1) + 16) / 2f,
                panelBottom - 20, Style.CONTROL, true, () -> {
                    // Reset replaces the whole ambience with a new one, undoable as one step.
                    before();
                    montage.ambience = new Montage.Ambience();
                    changed();
                });
    }

    /** Time of day in hours and minutes for a tick count. */
    private static String clock(int ticks) {
        // Tick 0 is 06:00: 6000 gives 12:00 and 18000 gives 24 h, which wraps to 00:00.
        int minutes = (int) ((ticks / 1000.0 + 6) * 60) % (24 * 60);
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Draws a label and n equal-width keycap chips with 4-px gaps and returns the y below them;
     * each chip's click is one undoable edit.
     */
    private float chips(Canvas c, String label, float x, float y, float w, int n,
            IntFunction<String> name, IntPredicate on, IntConsumer pick) {
        c.text(label, x, y + 4, 1, Style.MUTED, false);
        y += 12;
        float gap = 4;
        // With width 200 and five chips, each is (200 - 16) / 5 = 36.8 wide.
        float cwid = (w - gap * (n - 1)) / n;
        float h = 16;
        for (int i = 0; i < n; i++) {
            float cx = x + i * (cwid + gap);
            boolean sel = on.test(i);
            float sink = keycap(c, cx, y, cwid, h, 8,
                    sel ? Style.ACCENT : 0xFF3A3A3C, true);
            c.textCentered(trim(c, name.apply(i), cwid - 4), cx + cwid / 2, y + h / 2 + sink,
                    1, sel ? Style.TEXT : Style.MUTED, false);
            final int ii = i;
            hit(cx, y, cwid, h, () -> {
                before();
                pick.accept(ii);
                changed();
            });
        }
        return y + h + 10;
    }

    /**
     * Selection is by equal colour value, so the off swatch (-1) is highlighted when the setting
     * is off; a click hands the plain RGB value or -1 to pick.
     */
    private float swatches(Canvas c, String label, float x, float y, int current,
            IntConsumer pick) {
        c.text(label, x, y + 4, 1, Style.MUTED, false);
        y += 12;
        float sw = 18;
        float gap = 5;
        for (int i = 0; i < AMB_COLORS.length; i++) {
            int col = AMB_COLORS[i];
            float sx = x + i * (sw + gap);
            if (col == current) {
                c.rect(sx - 2, y - 2, sw + 4, sw + 4 + 2, 7, Style.ACCENT);
            }
            // -1 is the "off" swatch.
            float sink = keycap(c, sx, y, sw, sw, 6,
                    col < 0 ? 0xFF2C2C2E : 0xFF000000 | col, true);
            if (col < 0) {
                // A dash marks the off swatch.
                c.rect(sx + 3, y + sw / 2 - 1 + sink, sw - 6, 2, 1, Style.MUTED);
            }
            hit(sx, y, sw, sw, () -> {
                before();
                pick.accept(col);
                changed();
            });
        }
        return y + sw + 10;
    }

    private boolean controls() {
        // True only when the selected item still exists in the montage; undo and deletes can leave
        // stale references, and those show the list instead.
        return (selMusic && montage.music != null) || (selPart != null && indexOf(selPart) >= 0)
                || (selFx != null && montage.effects.contains(selFx))
                || (selText != null && montage.texts.contains(selText))
                || (selTr != null && indexOf(selTr) >= 0 && selTr.transition != null);
    }

    /**
     * Draws the controls body scrolled inside the pane; the footer row is pinned to the bottom of
     * the content, which is at least the pane's height.
     */
    private void drawControls(Canvas c, float x, float y, float w, float h) {
        // The body scrolls inside the clipped area.
        float full = Math.max(h, controlsHeight + 30);
        controlsMax = full - h;
        controlsScroll = Math.max(0, Math.min(controlsScroll, controlsMax));
        float top = y - controlsScroll;
        controlsTop = top;

        // Footer row position while the body is drawn.
        controlsPinned = top + full - 22;
        controlsMeasured = 0;

        c.scissor(x, y, x + w, y + h);
        hitClip = new float[] {y, y + h};
        try {
            drawControlsBody(c, x, top, w, full);
        } finally {
            hitClip = null;
            controlsPinned = -1;
            // Measured during this draw; used by the next frame's scroll range and content height.
            controlsHeight = controlsMeasured;
            c.endScissor();
        }
    }

    /** Keeps the "more" menu open after one of its rows was clicked. */
    private boolean keepMore;

    /**
     * Picks the controls by priority: text, then music, then part, then effect or transition.
     */
    private void drawControlsBody(Canvas c, float x, float y, float w, float h) {
        if (selText != null && montage.texts.contains(selText)) {
            drawTextControls(c, x, y, w, h);
            return;
        }
        if (selMusic && montage.music != null) {
            drawMusicControls(c, x, y, w, h);
            return;
        }
        if (selPart != null && indexOf(selPart) >= 0) {
            drawClipControls(c, x, y, w, h);
            return;
        }
        // controls() is checked before this runs, so when no effect is selected the selected
        // transition is valid.
        boolean fx = selFx != null && montage.effects.contains(selFx);
        String type = fx ? selFx.type : selTr.transition;

        c.rect(x + 10, y + 9, 18, 18, 5, fxColor(fx ? type : "transition"));
        icon(c, type, fx, x + 19, y + 18, 1);
        c.text(t((fx ? "fx." : "tr.") + type), x + 34, y + 14, 1, Style.TEXT, false);
        c.text(t("controls"), x + 34, y + 24, 1, Style.MUTED, false);

        iconButton(c, Icon.CLOSE, x + w - 8, y + 10, Style.CONTROL, true, t("close"),
                this::clearSelection);

        float cy = y + 40;
        float lx = x + 12;
        float cw = w - 24;

        if (fx) {
            Montage.Fx f = selFx;
            // Length spans 80..3000 ms: 0.5 on the bar is 1540 ms.
            cy = sliderRow(c, t("ctl.length"),
                    f.length / 1000.0 < 1 ? Math.round(f.length) + " ms"
                            : String.format(Locale.ROOT, "%.1f s", f.length / 1000.0),
                    (f.length - 80) / 2920.0, v -> f.length = 80 + v * 2920, lx, cy, cw);

            // Coloured effects use the amount as opacity.
            boolean colour = Montage.coloured(type);
            // Coloured effects show the amount as opacity; the rest get a label that fits their
            // type.
            String strength = colour ? "ctl.opacity" : switch (type) {
                case "blur" -> "ctl.blur";
                case "bars" -> "ctl.bars";
                case "vignette" -> "ctl.darkness";
                case "zoomin" -> "ctl.zoom";
                default -> "ctl.strength";
            };
            // Opacity uses the amount directly; other strengths run 0..2 on the bar, so the bar
            // shows half the amount.
            cy = sliderRow(c, t(strength), Math.round(f.amount * 100) + "%",
                    colour ? f.amount : f.amount / 2, v -> f.amount = (float) (colour ? v : v * 2), lx, cy, cw);
            if (type.equals("shake") || type.equals("zoom")) {
                // Speed spans 0.25..3.0.
                cy = sliderRow(c, t("ctl.speed"), Math.round(f.speed * 100) + "%",
                        (f.speed - 0.25) / 2.75, v -> f.speed = (float) (0.25 + v * 2.75), lx, cy, cw);
            } else if (colour) {
                c.text(t("ctl.color"), lx, cy + 4, 1, Style.MUTED, false);
                cy += 12;
                float sw = 18;
                for (int i = 0; i < Montage.COLORS.length; i++) {
                    String col = Montage.COLORS[i];
                    float sx = lx + i * (sw + 6);
                    if (col.equals(Montage.colorOf(f))) {
                        c.rect(sx - 2, cy - 2, sw + 4, sw + 4 + 2, 7, Style.ACCENT);
                    }
                    keycap(c, sx, cy, sw, sw, 6, 0xFF000000 | Montage.rgb(col), true);
                    hit(sx, cy, sw, sw, () -> {
                        before();
                        f.color = col;
                        changed();
                    });
                }
                cy += sw + 10;
            }
            // Reset restores amount and speed to 1, clears the colour and sets the type's default
            // length.
            button(c, t("ctl.reset"), lx + cw, y + h - 22, Style.CONTROL, true, () -> {
                before();
                f.amount = 1;
                f.speed = 1;
                f.color = null;
                f.length = Montage.defaultLength(f.type);
                changed();
            });
        } else {
            // Transition chips in two columns, one keycap per transition type.
            Montage.Part p = selTr;
            c.text(t("ctl.type"), lx, cy + 4, 1, Style.MUTED, false);
            cy += 12;
            float chipW = (cw - 6) / 2;
            float chipH = 16;
            for (int i = 0; i < Montage.TRANSITIONS.length; i++) {
                String tr = Montage.TRANSITIONS[i];
                float cx = lx + (i % 2) * (chipW + 6);
                float ry = cy + (i / 2) * (chipH + 4);
                boolean on = tr.equals(p.transition);
                float sink = keycap(c, cx, ry, chipW, chipH, 8,
                        on ? Style.ACCENT : 0xFF3A3A3C, true);
                c.textCentered(t("tr." + tr), cx + chipW / 2, ry + chipH / 2 + sink, 1,
                        on ? Style.TEXT : Style.MUTED, false);
                hit(cx, ry, chipW, chipH, () -> {
                    before();
                    p.transition = tr;
                    changed();
                });
            }
            // Rows needed for the chips, rounded up, each 20 tall, plus a 6-px gap.
            cy += ((Montage.TRANSITIONS.length + 1) / 2) * (chipH + 4) + 6;
            // Duration spans 100..1500 ms.
            cy = sliderRow(c, t("ctl.duration"), Math.round(p.transitionMs) + " ms",
                    (p.transitionMs - 100) / 1400.0, v -> p.transitionMs = 100 + v * 1400, lx, cy, cw);
            // Only slide and wipe move in a direction, so only they show the direction row.
            if (p.transition.equals("slide") || p.transition.equals("wipe")) {
                c.text(t("ctl.direction"), lx, cy + 4, 1, Style.MUTED, false);
                cy += 12;
                float dw = (cw - 18) / 4;
                for (int i = 0; i < Montage.DIRECTIONS.length; i++) {
                    String d = Montage.DIRECTIONS[i];
                    float dx = lx + i * (dw + 6);
                    boolean on = d.equals(p.direction);
                    float sink = keycap(c, dx, cy, dw, chipH, 8,
                            on ? Style.ACCENT : 0xFF3A3A3C, true);
                    c.textCentered(new String[]{"←", "→", "↑", "↓"}[i], dx + dw / 2,
                            cy + chipH / 2 + sink, 1, on ? Style.TEXT : Style.MUTED, false);
                    hit(dx, cy, dw, chipH, () -> {
                        before();
                        p.direction = d;
                        changed();
                    });
                }
            }
            // Removing clears the transition on the part before the seam and the selection with
            // it.
            button(c, t("ctl.remove"), lx + cw, y + h - 22, 0xFF5A2328, true, () -> {
                before();
                p.transition = null;
                selTr = null;
                changed();
            });
        }
    }

    /** Header shared by the music panel and the clip panel. */
    private void controlsHeader(Canvas c, float x, float y, float w,
            int color, String title) {
        c.rect(x + 10, y + 9, 18, 18, 5, color);
        c.text(trim(c, title, w - 80), x + 34, y + 14, 1, Style.TEXT, false);
        c.text(t("controls"), x + 34, y + 24, 1, Style.MUTED, false);
        iconButton(c, Icon.CLOSE, x + w - 8, y + 10, Style.CONTROL, true, t("close"),
                this::clearSelection);
    }

    /**
     * Under a second as whole milliseconds, otherwise tenths of a second: 1540 gives "1.5 s".
     */
    private static String ms(double v) {
        return v < 1000 ? Math.round(v) + " ms"
                : String.format(Locale.ROOT, "%.1f s", v / 1000.0);
    }

    private void drawMusicControls(Canvas c, float x, float y, float w, float h) {
        controlsHeader(c, x, y, w, 0xFF1F8F5A, Path.of(montage.music).getFileName().toString());
        c.icon(Icon.MUSIC, x + 19, y + 18, 10, Style.TEXT);

        float cy = y + 40;
        float lx = x + 12;
        float cw = w - 24;
        // Keeps the slider range at least one second long.
        double song = Math.max(1000, MusicPreview.lengthMs());
        // With a 180000-ms song, 0.25 on the bar is 45000 ms, rounded to a multiple of 10.
        cy = sliderRow(c, t("ctl.song_start"), ms(montage.musicStart),
                montage.musicStart / song,
                // Snap to 10 ms steps.
                v -> montage.musicStart = Math.round(v * song / 10.0) * 10.0, lx, cy, cw);
        cy = sliderRow(c, t("ctl.song_volume"), Math.round(montage.musicVolume * 100) + "%",
                montage.musicVolume, v -> {
                    montage.musicVolume = (float) v;
                    MusicPreview.setVolume(montage.musicVolume);
                }, lx, cy, cw);
        cy = sliderRow(c, t("ctl.game_volume"), Math.round(montage.gameVolume * 100) + "%",
                montage.gameVolume, v -> montage.gameVolume = (float) v, lx, cy, cw);
        // Fades run 0..8000 ms in 100-ms steps: 0.33 on the bar gives 26.4, rounded to 26, so 2600
        // ms.
        cy = sliderRow(c, t("ctl.fade_in"),
                montage.musicFadeIn == 0 ? t("ctl.off") : ms(montage.musicFadeIn),
                montage.musicFadeIn / 8000.0, v -> montage.musicFadeIn = Math.round(v * 80) * 100.0, lx, cy, cw);
        cy = sliderRow(c, t("ctl.fade_out"),
                montage.musicFadeOut == 0 ? t("ctl.off") : ms(montage.musicFadeOut),
                montage.musicFadeOut / 8000.0, v -> montage.musicFadeOut = Math.round(v * 80) * 100.0, lx, cy, cw);

        // Remove and change sit side by side in the footer, change to the left.
        float bx = button(c, t("ctl.remove"), lx + cw, y + h - 22, 0xFF5A2328, true, () -> {
            before();
            montage.music = null;
            selMusic = false;
            changed();
        });
        button(c, t("music.change"), bx - 6, y + h - 22, Style.CONTROL, true, this::pickMusic);
    }

    private void drawClipControls(Canvas c, float x, float y, float w, float h) {
        Montage.Part p = selPart;
        controlsHeader(c, x, y, w, 0xFF6E56CF, when(p.clipFile()));

        float cy = y + 40;
        float lx = x + 12;
        float cw = w - 24;

        // The first row's speed stands for the part.
        float speed = p.rows.isEmpty() ? 1 : (float) p.rows.get(0)[2];
        cy = sliderRow(c, t("ctl.speed"), fmt(speed), (speed - 0.25) / 1.75, v -> {
            // Snap to steps of 0.05.
            double sp = Math.round((0.25 + v * 1.75) * 20) / 20.0;
            for (double[] r : p.rows) {
                r[2] = sp;
            }
            layout();
        }, lx, cy, cw);

        // The length is taken when the row is drawn; each fade is limited to half of it.
        double len = p.length();
        // Fades run 0..3000 ms in 100-ms steps.
        cy = sliderRow(c, t("ctl.fade_in"), p.fadeIn == 0 ? t("ctl.off") : ms(p.fadeIn),
                p.fadeIn / 3000.0, v -> p.fadeIn = Math.min(len / 2, Math.round(v * 30) * 100.0), lx, cy, cw);
        cy = sliderRow(c, t("ctl.fade_out"), p.fadeOut == 0 ? t("ctl.off") : ms(p.fadeOut),
                p.fadeOut / 3000.0, v -> p.fadeOut = Math.min(len / 2, Math.round(v * 30) * 100.0), lx, cy, cw);
        c.text(t("ctl.clip_hint"), lx, cy + 6, 1, Style.FAINT, false);
    }

    private void drawTextControls(Canvas c, float x, float y, float w, float h) {
        // Draws the text controls: edit toggle, length, size, position, colour.
        Montage.Text tx = selText;
        c.rect(x + 10, y + 9, 18, 18, 5, fxColor("text"));
        icon(c, "text", true, x + 19, y + 18, 1);
        c.text(trim(c, tx.text.isEmpty() ? " " : tx.text, w - 80), x + 34, y + 14, 1, Style.TEXT, false);
        c.text(t("controls"), x + 34, y + 24, 1, Style.MUTED, false);
        iconButton(c, Icon.CLOSE, x + w - 8, y + 10, Style.CONTROL, true, t("close"),
                this::clearSelection);

        float cy = y + 40;
        float lx = x + 12;
        float cw = w - 24;

        // Toggles typing into the text.
        float bw = c.width(typing ? t("text.done") : t("text.edit"), 1) + 16;
        button(c, typing ? t("text.done") : t("text.edit"), lx + bw, cy,
                Style.ACCENT, true, () -> typing = !typing);
        cy += 26;

        // Length spans 200..10000 ms and size 0.5..3.0.
        cy = sliderRow(c, t("ctl.length"), String.format(Locale.ROOT, "%.1f s", tx.length / 1000.0),
                (tx.length - 200) / 9800.0, v -> tx.length = 200 + v * 9800, lx, cy, cw);
        cy = sliderRow(c, t("ctl.size"), Math.round(tx.size * 100) + "%",
                (tx.size - 0.5) / 2.5, v -> tx.size = (float) (0.5 + v * 2.5), lx, cy, cw);

        // Preset placements, centred horizontally.
        float[] spots = {0.12f, 0.5f, 0.75f};
        // Each position chip centres the text horizontally at one of three heights; a chip is lit
        // only on an exact match, which the centre snap in mouseDragged can produce.
        cy = chips(c, t("ctl.position") + "  ·  " + t("ctl.drag_text"), lx, cy, cw, 3,
                i -> t("ctl.position." + i), i -> tx.x == 0.5f && tx.y == spots[i],
                i -> { tx.x = 0.5f; tx.y = spots[i]; });

        c.text(t("ctl.color"), lx, cy + 4, 1, Style.MUTED, false);
        cy += 12;
        float sw = 18;
        for (int i = 0; i < Montage.COLORS.length; i++) {
            int col = Montage.rgb(Montage.COLORS[i]);
            float sx = lx + i * (sw + 6);
            // Compared by RGB value against the text's stored colour.
            if (col == tx.color) {
                c.rect(sx - 2, cy - 2, sw + 4, sw + 4 + 2, 7, Style.ACCENT);
            }
            keycap(c, sx, cy, sw, sw, 6, 0xFF000000 | col, true);
            hit(sx, cy, sw, sw, () -> {
                before();
                tx.color = col;
                changed();
            });
        }
    }

    /** One labeled slider row (name left, value right, draggable bar). */
    private float sliderRow(Canvas c, String label, String valueText, double at,
                            DoubleConsumer set,
                            float x, float y, float w) {
        // Draws one slider row: label on the left, value on the right, a bar and knob below, and
        // returns y + 30 for the next row.
        if (!label.isEmpty()) c.text(label, x, y + 4, 1, Style.MUTED, false);
        if (!valueText.isEmpty())
            c.textRight(valueText, x + w, y + 4, 1, Style.TEXT, false);
        float barY = y + 14, f = (float) Math.max(0, Math.min(1, at));
        // The setters are new lambdas each frame, so the active slider is recognised by its bar's
        // x, width and y instead.
        boolean on = drag == Drag.SLIDER && sliderX == x && slider != null
                && sliderW == w && Math.abs(sliderY - barY) < 0.5f;
        c.rect(x, barY + 3, w, 4, 2, 0x33FFFFFF);
        c.rect(x, barY + 3, w * f, 4, 2, Style.ACCENT);
        c.rect(x + w * f - 5, barY, 10, 10, 5, on ? 0xFFFFFFFF : 0xFFE8E8EA);
        // A press snapshots for undo, starts a SLIDER drag with this row's geometry and setter,
        // and applies the pressed position at once; mouseReleased commits with changed().
        hit(x - 4, barY - 3, w + 8, 16, () -> {
            before(); drag = Drag.SLIDER; sliderX = x; sliderW = w; sliderY = barY; slider = set;
            set.accept(Math.max(0, Math.min(1, (mouseX - x) / w)));
        });
        return y + 30;
    }

    /** Procedural glyph per catalog item; {@code a} fades multi-layer glyphs. */
    private static void icon(Canvas c, String item, boolean fx, float cx, float cy, float a) {
        // Glyphs are built from rectangles, rings and triangles; transitions and effects have
        // separate tables, and a is the opacity factor for every layer.
        int white = Canvas.alpha(0xFFFFFFFF, a);
        if (!fx) {
            switch (item) {
                case "fade" -> {
                    c.rect(cx - 6, cy - 4, 7, 7, 1.5f, white);
                    c.rect(cx - 1, cy - 2, 7, 7, 1.5f, Canvas.alpha(0xFFFFFFFF, a * 0.45f));
                }
                case "flash" -> {
                    c.triangle(cx - 3, cy - 6, 6, 7, false, white);
                    c.triangle(cx - 2, cy - 1, 6, 7, true, white);
                }
                case "zoom" -> {
                    c.ring(cx - 6, cy - 6, 12, 12, 2, white, white);
                    c.rect(cx - 2, cy - 2, 4, 4, 1, white);
                }
                case "black" -> {
                    c.rect(cx - 6, cy - 5, 12, 10, 2, white); // a film frame...
                    c.rect(cx - 4, cy - 3, 8, 6, 1, 0xFF000000); // ...opened to black
                }
                case "circle" -> c.ring(cx - 6, cy - 6, 12, 12, 6, white, white);
                case "pixel" -> {
                    for (int i = 0; i < 4; i++)
                        c.rect(cx - 6 + (i % 2) * 7, cy - 6 + (i / 2) * 7, 5, 5, 1,
                                Canvas.alpha(0xFFFFFFFF, a * (i % 3 == 0 ? 1f : 0.5f)));
                }
                case "wipe" -> {
                    c.rect(cx - 6, cy - 5, 6, 10, 1, white); // one scene, half shown
                    c.rect(cx, cy - 5, 6, 10, 1, Canvas.alpha(0xFFFFFFFF, a * 0.35f));
                }
                // Any transition not named above gets the straight-cut arrow.
                default -> { // straight cut: A | arrow | B
                    c.rect(cx - 6, cy - 1, 8, 2, 1, white);
                    c.triangle(cx + 1, cy - 4, 5, 8, false, white); // the head, pointing at B
                }
            }
            return;
        }
        // effects
        switch (item) {
            case "shake" -> {
                for (int i = -1; i <= 1; i++)
                    c.rect(cx - 5 + (i == 0 ? 1.5f : 0), cy + i * 3.5f - 0.75f, 9, 1.5f, 0.75f, white);
            }
            case "zoom" -> {
                c.ring(cx - 5, cy - 5, 8, 8, 4, white, white);
                c.rect(cx + 1.5f, cy + 1.5f, 4, 1.8f, 0.9f, white);
            }
            case "flash" -> {
                c.rect(cx - 0.75f, cy - 6, 1.5f, 12, 0.75f, white);
                c.rect(cx - 6, cy - 0.75f, 12, 1.5f, 0.75f, white);
                c.rect(cx - 2, cy - 2, 4, 4, 2, white);
            }
            case "fade" -> {
                c.ring(cx - 5.5f, cy - 5.5f, 11, 11, 5.5f, white, white);
                c.rect(cx - 5.5f, cy - 5.5f, 5.5f, 11, 5.5f, white);
            }
            case "fadein", "fadeout" -> {
                for (int i = 0; i < 4; i++) {
                    float lvl = item.equals("fadein") ? (i + 1) / 4f : (4 - i) / 4f;
                    c.rect(cx - 6 + i * 3, cy - 5, 3, 10, 0.5f, Canvas.alpha(0xFFFFFFFF, a * lvl));
                }
            }
            case "zoomin" -> {
                c.ring(cx - 6, cy - 6, 12, 12, 2, white, white);
                c.ring(cx - 3, cy - 3, 6, 6, 1, white, white);
            }
            case "blur" -> {
                for (int i = -1; i <= 1; i++)
                    c.rect(cx - 2 + i * 4, cy - 2, 4, 4, 2,
                            Canvas.alpha(0xFFFFFFFF, a * (i == 0 ? 1f : 0.45f)));
            }
            case "vignette" -> {
                c.rect(cx - 6, cy - 5, 12, 10, 3, white); // a film frame...
                c.rect(cx - 3.5f, cy - 2.5f, 7, 5, 2.5f, 0xFF000000); // ...dark edges
            }
            case "bars" -> {
                c.rect(cx - 6, cy - 5, 12, 2.5f, 0.5f, white);
                c.rect(cx - 6, cy + 2.5f, 12, 2.5f, 0.5f, white);
                c.rect(cx - 6, cy - 1.5f, 12, 3, 0.5f, Canvas.alpha(0xFFFFFFFF, a * 0.3f));
            }
            case "rgbsplit" -> {
                c.rect(cx - 6, cy - 4, 8, 8, 2, Canvas.alpha(0xFFFF4060, a));
                c.rect(cx - 2, cy - 4, 8, 8, 2, Canvas.alpha(0xCC40A0FF, a));
            }
            case "fisheye" -> {
                c.ring(cx - 6, cy - 6, 12, 12, 6, white, white);
                c.ring(cx - 3, cy - 3, 6, 6, 3, white, white);
            }
            case "glow" -> {
                c.rect(cx - 6, cy - 6, 12, 12, 6, Canvas.alpha(0xFFFFFFFF, a * 0.35f));
                c.rect(cx - 3, cy - 3, 6, 6, 3, white);
            }
            case "dim" -> c.rect(cx - 6, cy - 6, 12, 12, 3, Canvas.alpha(0xFF000000, a * 0.8f));
            case "exposure" -> {
                c.rect(cx - 6, cy - 6, 12, 12, 6, Canvas.alpha(0xFF2A2418, a));
                c.rect(cx - 4, cy - 4, 8, 8, 4, white);
            }
            case "flicker" -> {
                c.rect(cx - 6, cy - 5, 4, 10, 1, white);
                c.rect(cx - 1, cy - 5, 4, 10, 1, Canvas.alpha(0xFFFFFFFF, a * 0.4f));
                c.rect(cx + 4, cy - 5, 3, 10, 1, white);
            }
            case "glint" -> {
                c.rect(cx - 7, cy - 0.75f, 14, 1.5f, 0, white);
                c.rect(cx - 0.75f, cy - 7, 1.5f, 14, 0, white);
                c.rect(cx - 2, cy - 2, 4, 4, 2, white);
            }
            case "rays" -> {
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4;
                    c.rect(cx + (float) Math.cos(ang) * 5 - 1, cy + (float) Math.sin(ang) * 5 - 1, 2, 2, 1, white);
                }
                c.rect(cx - 2, cy - 2, 4, 4, 2, white);
            }
            case "datamix" -> {
                for (int i = 0; i < 4; i++)
                    c.rect(cx - 6 + (i % 2) * 6, cy - 6 + (i / 2) * 6, 6, 6, 0,
                            Canvas.alpha(i % 3 == 0 ? 0xFFFF6FA0 : 0xFF6FA0FF, a));
            }
            case "vhs" -> {
                for (int i = 0; i < 4; i++)
                    c.rect(cx - 6, cy - 5 + i * 3, 12, 1.5f, 0,
                            Canvas.alpha(0xFFFFFFFF, a * (i % 2 == 0 ? 1f : 0.5f)));
            }
            case "zoomblur" -> {
                for (int i = 0; i < 3; i++)
                    c.ring(cx - 2 - i * 2, cy - 2 - i * 2, 4 + i * 4, 4 + i * 4, 2 + i * 2,
                            Canvas.alpha(0xFFFFFFFF, a * (1f - i * 0.3f)),
                            Canvas.alpha(0xFFFFFFFF, a * (1f - i * 0.3f)));
            }
            // Presets show a star and unknown effects a "T".
            default -> {
                if (item.startsWith("preset_")) {
                    c.textCentered("★", cx, cy, 1.25f, Canvas.alpha(0xFFFFD60A, a), false);
                } else {
                    c.text("T", cx - 2.5f, cy, 1.25f, white, false);
                }
            }
        }
    }

    /** Clip filename timestamp -> a readable "Jul 15 · 14:32" date, else the bare name. */
    private static String when(Path clip) {
        // Expects the name to start with a 19-character timestamp in the pattern given; shorter or
        // differently formed names throw and fall back to the name without ".fbclip".
        String name = clip.getFileName().toString();
        try {
            LocalDateTime d = LocalDateTime.parse(name.substring(0, 19),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            return d.format(DateTimeFormatter.ofPattern("MMM d · HH:mm"));
        } catch (RuntimeException e) {
            return name.replace(".fbclip", "");
        }
    }

    /** Cached clip metadata, or null until it has been read in the background. */
    private static ClipMeta meta(Path clip) {
        // The first request stores an empty ClipMeta to claim the key so only one background read
        // starts; a read that fails or returns null leaves that entry.
        var cached = META.get(clip);
        if (cached == null && !META.containsKey(clip)) {
            META.put(clip, new ClipMeta()); // claim it
            CompletableFuture.runAsync(() -> {
                try {
                    var m = ClipReader.readMeta(clip);
                    if (m != null) META.put(clip, m);
                } catch (IOException ignored) { }
            });
        }
        // An entry with durationMs 0 counts as not loaded yet and gives null.
        return cached == null || cached.durationMs == 0 ? null : cached;
    }

    /** Cuts the end of {@code s} and adds an ellipsis to fit {@code maxW} px. */
    private static String trim(Canvas c, String s, float maxW) {
        // Removes one character at a time until the text plus an ellipsis fits, keeping at least
        // one character.
        if (c.width(s, 1) <= maxW) return s;
        while (s.length() > 1 && c.width(s + "…", 1) > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    /** Panel item under the pointer: a clip Path, "fx:"/"tr:" + id, or null. */
    private Object panelItemAt(double mx, double my) {
        // Hit test for the list under the pointer, using the same 4-px inset and list bounds as
        // the drawing.
        float x = sideX, w = sideW, top = listTop();
        if (sideW <= 0 || mx < x + 4 || mx > x + w - 4 || my < top || my > listBottom())
            return null;
        if (tab == 3) return null; // this tab has no list items
        if (tab == 0) {
            // Row indices use the row heights drawPanel uses: 44 for clips, 33 (30 tile plus 3
            // gap) for tiles.
            int i = (int) ((my - top + libraryScroll) / 44.0);
            return i >= 0 && i < library.size() ? library.get(i) : null;
        }
        String[] items = tab == 1 ? FX_ITEMS : Montage.TRANSITIONS;
        int i = (int) ((my - top + libraryScroll) / 33.0);
        return i >= 0 && i < items.length ? (tab == 1 ? "fx:" : "tr:") + items[i] : null;
    }

	private void drawPreviewFrame(Canvas c) {
		float x = viewX;
		float y = panelY;
		float w = viewW;
		float h = panelH;
		c.rect(x, y, w, h, 10, 0xFF050506);
		if (montage.parts.isEmpty() && browsing == null) {
			c.textCentered(t("empty"), x + w / 2, y + h / 2 - 6, 1.5f, Style.TEXT, false);
			c.textCentered(t("empty.hint"), x + w / 2, y + h / 2 + 12, 1, Style.MUTED, false);
			return;
		}

		if (frame == null || !frame.has()) {
			c.textCentered(t("loading"), x + w / 2, y + h / 2, 1, Style.MUTED, false);
			return;
		}

		// 按画面比例居中放进预览区
		float aspect = (float) frame.width() / Math.max(1, frame.height());
		// A 400 x 240 area with a 16:9 frame gives fw = min(392, 232 × 1.778 ≈ 412) = 392 and fh
		// 220.5, centred with 9.75 above and below.
		float fw = Math.min(w - 8, (h - 8) * aspect);
		float fh = fw / aspect;
		float fx = x + (w - fw) / 2;
		float fy = y + (h - fh) / 2;
		// In a gap no source video exists, so a black frame with a label stands in.
		if (gapAt(playhead) >= 0) {
			c.rect(fx, fy, fw, fh, 0, 0xFF000000);
			c.ring(fx - 1, fy - 1, fw + 2, fh + 2, 2, 0x33FFFFFF, 0x33FFFFFF);
			c.textCentered(t("gap"), fx + fw / 2, fy + fh / 2, 1, Style.FAINT, false);
			return;
		}

		// 把当前时刻生效的效果叠加起来
		double zoom = 0;
		double shake = 0;
		double swayX = 0;
		double swayY = 0;
		double slideX = 0;
		double slideY = 0;
		float blur = 0;
		float vignette = 0;
		float letterbox = 0;
		float fadeFrom = 0;
		List<int[]> overlays = new ArrayList<>();
		// Wall seconds, for the shake wobble; the sine periods depend on it, not on the playhead.
		double t = time();
		for (Montage.Fx e : montage.effects) {
			// An effect is live from its start to its end inclusive.
			if (playhead < e.start || playhead > e.start + e.length) continue;
			// This local k is the 0..1 progress through the effect.
			double k = (playhead - e.start) / e.length;
			// Decays with progress and speed: at k 0.5 and speed 1 it is e^-2, about 0.135.
			double envelope = Math.exp(-k * 4 * e.speed);
			switch (e.type) {
				case "zoom" -> zoom += 0.12 * e.amount * envelope;
				case "zoomin" -> zoom += 0.15 * e.amount * k;
				case "shake" -> {
					shake += 0.05 * e.amount;
					swayX += Math.sin(t * 73 * e.speed) * envelope;
					swayY += Math.cos(t * 91 * e.speed) * envelope;
				}
				// Each overlay is {RGB, alpha 0..255}, drawn in order over the frame; a flash goes
				// from full alpha to none over its length.
				case "flash" -> overlays.add(new int[]{Montage.rgb(Montage.colorOf(e)), (int) (255 * Math.min(1, e.amount) * (1 - k))});
				case "fade" -> overlays.add(new int[]{Montage.rgb(Montage.colorOf(e)),
					(int) (255 * Math.min(1, e.amount) * (k < 0.5 ? k * 2 : (1 - k) * 2))});
				case "fadein" -> overlays.add(new int[]{Montage.rgb(Montage.colorOf(e)), (int) (255 * Math.min(1, e.amount) * (1 - k))});
				case "fadeout" -> overlays.add(new int[]{Montage.rgb(Montage.colorOf(e)), (int) (255 * Math.min(1, e.amount) * k)});
				case "blur" -> blur = Math.max(blur, e.amount);
				case "vignette" -> vignette = Math.max(vignette, e.amount);
				case "bars" -> letterbox = Math.max(letterbox, e.amount);
				case "rgbsplit" -> overlays.add(new int[]{0xFF1F40, (int) (60 * Math.min(1, e.amount) * envelope)});
				case "fisheye" -> zoom += 0.08 * e.amount * envelope;
				case "zoomblur" -> zoom += 0.06 * e.amount * envelope;
				case "flicker" -> overlays.add(new int[]{0xFFFFFF, (int) (110 * Math.min(1, e.amount)
					* Math.abs(Math.sin(k * e.length / 1000.0 * 38 * e.speed)) * Math.exp(-k * 2.5))});
				case "glint", "rays" -> overlays.add(new int[]{0xFFF4D8, (int) (70 * Math.min(1, e.amount) * Math.exp(-k * 2.5))});
				case "datamix" -> overlays.add(new int[]{0x804060, (int) (50 * Math.min(1, e.amount))});
				case "vhs" -> overlays.add(new int[]{0x6040A0, (int) (40 * Math.min(1.5, e.amount))});
				case "exposure" -> overlays.add(new int[]{0xFFFFFF, (int) (150 * Math.min(1, e.amount) * Math.exp(-k * 3.5 * e.speed))});
				case "glow" -> overlays.add(new int[]{0xFFFFFF, (int) (45 * Math.min(1.5, e.amount))});
				case "dim" -> overlays.add(new int[]{0, (int) (80 * Math.min(1.5, e.amount))});
				default -> { }
			}
		}
		// 片段自身的渐入渐出
		for (int i = 0; i < montage.parts.size(); i++) {
			// Part fade-ins and fade-outs add black overlays, full at the part's edge and clear
			// once the fade time is past.
			Montage.Part part = montage.parts.get(i);
			double into = playhead - start[i];
			double left = start[i] + edits[i].outputLength() - playhead;
			if (into < 0 || left < 0) continue;
			if (part.fadeIn > 0 && into < part.fadeIn) overlays.add(new int[]{0, (int) (255 * (1 - into / part.fadeIn))});
			if (part.fadeOut > 0 && left < part.fadeOut) overlays.add(new int[]{0, (int) (255 * (1 - left / part.fadeOut))});
		}
		// 转场：作用于切点前后各半段
		for (int i = 0; i + 1 < montage.parts.size(); i++) {
			// A transition on part i acts within half its length on both sides of the seam before
			// part i + 1.
			Montage.Part part = montage.parts.get(i);
			double half = part.transitionMs / 2.0;
			double d = Math.abs(playhead - start[i + 1]);
			if (part.transition == null || d > half) continue;
			// k rises from 0 to 1 toward the seam: with 600 ms, 150 ms from the seam gives k 0.5.
			float k = (float) (1 - d / half);
			boolean out = playhead < start[i + 1]; // 还在切点之前
			int dirX = switch (part.direction) { case "right" -> 1; case "left" -> -1; default -> 0; };
			int dirY = switch (part.direction) { case "down" -> 1; case "up" -> -1; default -> 0; };
			switch (part.transition) {
				// A fade only blends after the seam, drawing the held outgoing frame over the new
				// part with opacity k.
				case "fade" -> { if (!out) fadeFrom = Math.max(fadeFrom, k); }
				case "black" -> overlays.add(new int[]{0, (int) (255 * k)});
				case "flash" -> overlays.add(new int[]{0xFFFFFF, (int) (255 * k)});
				case "slide", "wipe" -> { // 整体推开画面，没有真正的遮罩裁剪
					// Slide pushes the image up to half its size and wipe a tenth, outward before
					// the seam and back in after it.
					double reach = (part.transition.equals("slide") ? 0.5 : 0.1) * k * (out ? 1 : -1);
					slideX = reach * dirX;
					slideY = reach * dirY;
				}
				case "zoom" -> zoom += 0.3 * k;
				case "circle", "pixel" -> overlays.add(new int[]{0, (int) (255 * k * 0.7f)});
			}
		}
		// Shake is capped at 0.15 however many shakes overlap.
		shake = Math.min(0.15, shake);

		// 以中心缩放，再叠加晃动与推移偏移
		double scale = 1 + zoom + shake * 2;
		// The image is scaled about its centre: zoom 0.12 with no shake gives 1.12, and the
		// scissor clips the overflow.
		float iw = (float) (fw * scale);
		float ih = (float) (fh * scale);
		// Shake adds an offset of up to 80% of the shake amount times the size, using the clamped
		// wobble, and slide adds its reach.
		float ox = (float) ((fw - iw) / 2 + Math.max(-1, Math.min(1, swayX)) * shake * fw * 0.8 + slideX * fw);
		float oy = (float) ((fh - ih) / 2 + Math.max(-1, Math.min(1, swayY)) * shake * fh * 0.8 + slideY * fh);
		// Everything drawn until endScissor stays inside the frame rectangle.
		c.scissor(fx, fy, fx + fw, fy + fh);
		c.image(frame.id(), fx + ox, fy + oy, iw, ih, frame.width(), frame.height(), 1);
		// Only drawn when a fade is active and the held outgoing frame has content.
		if (fadeFrom > 0 && outgoing != null && outgoing.has())
			c.image(outgoing.id(), fx + ox, fy + oy, iw, ih, outgoing.width(), outgoing.height(), fadeFrom);
		if (blur > 0) { // 用四层小错位的半透明画面叠出模糊
			// Four copies offset diagonally at 30% opacity; the offset is 1.2% of the width per
			// unit of blur.
			float r = fw * 0.004f * blur * 3;
			for (int i = 0; i < 4; i++) {
				double ang = i * Math.PI / 2 + Math.PI / 4;
				c.image(frame.id(), fx + ox + (float) Math.cos(ang) * r, fy + oy + (float) Math.sin(ang) * r, iw, ih,
					frame.width(), frame.height(), 0.3f);
			}
		}
		if (vignette > 0) {
			// Top and bottom gradients; their edge alpha is 55% of the amount, capped at full.
			int edge = (int) (Math.min(1, 0.55f * vignette) * 255) << 24;
			c.rect(fx, fy, fw, fh * 0.3f, 0, edge, 0);
			c.rect(fx, fy + fh * 0.7f, fw, fh * 0.3f, 0, 0, edge);
		}
		if (letterbox > 0) {
			// Bars take 12% of the height per unit, up to 40%.
			float bh = fh * Math.min(0.4f, 0.12f * letterbox);
			c.rect(fx, fy, fw, bh, 0, 0xFF000000);
			c.rect(fx, fy + fh - bh, fw, bh, 0, 0xFF000000);
		}
		// 环境氛围：画在叠加遮罩之下
		Montage.Ambience amb = montage.ambience;
		// Ambience tint, brightness and then all overlays, in that order.
		if (amb.tint >= 0 && amb.tintAmount > 0)
			c.rect(fx, fy, fw, fh, 0, (int) (amb.tintAmount * 0.6f * 255) << 24 | amb.tint);
		// Brightening uses white up to 35% alpha, darkening black up to 60%.
		if (amb.brightness != 0)
			c.rect(fx, fy, fw, fh, 0, (int) (Math.abs(amb.brightness) * (amb.brightness > 0 ? 0.35f : 0.6f) * 255) << 24
				| (amb.brightness > 0 ? 0xFFFFFF : 0));
		// Overlays with no alpha are skipped and the rest are capped at 255.
		for (int[] o : overlays)
			if (o[1] > 0) c.rect(fx, fy, fw, fh, 0, Math.min(255, o[1]) << 24 | o[0]);
		// 文字：绘制并记录点击区域
		textRects.clear();
		// Only texts live at the playhead are drawn and get a click box.
		for (Montage.Text tx : montage.texts) {
			if (playhead < tx.start || playhead > tx.start + tx.length) continue;
			String shown = tx.text.isEmpty() ? " " : tx.text;
			// A 140-px tall frame draws at the text's size, a taller frame larger, never below
			// scale 1.
			float ts = Math.max(1, fh / 140f * tx.size);
			float cx = fx + fw * tx.x;
			float cy = fy + fh * tx.y;
			float tw = c.width(shown, ts);
			// A glyph row is 9 px at the real-pixel scale, rounded, converted back to logical
			// units so the box matches the text.
			float th = 9 * Math.max(1, Math.round(unit * ts)) / unit; // 框跟着字号走
			textRects.put(tx, new float[]{cx - tw / 2 - 3, cy - th / 2 - 2, tw + 6, th + 4});
			if (tx == selText) c.ring(cx - tw / 2 - 3, cy - th / 2 - 2, tw + 6, th + 4, 3, 0x88FFFFFF, 0x88FFFFFF);
			c.textCentered(shown + (typing && tx == selText && System.currentTimeMillis() / 500 % 2 == 0 ? "_" : ""),
				cx, cy, ts, 0xFF000000 | tx.color, true);
		}
		// 拖动文字且正好居中时画辅助线
		if (drag == Drag.TEXT_POS && selText != null) {
			// While dragging, a guide line shows when the text is snapped exactly to the centre on
			// either axis.
			if (selText.x == 0.5f) c.rect(fx + fw / 2 - 0.5f, fy, 1, fh, 0, 0xAAFF4F6D);
			if (selText.y == 0.5f) c.rect(fx, fy + fh / 2 - 0.5f, fw, 1, 0, 0xAAFF4F6D);
		}
		// Kept for the next TEXT_POS drag, which turns pointer deltas into fractions of this size.
		previewRect = new float[]{fx, fy, fw, fh};
		c.endScissor();
		c.ring(fx - 1, fy - 1, fw + 2, fh + 2, 2, 0x33FFFFFF, 0x33FFFFFF);
		// 素材加载中的提示
		if (loadingClip) {
			String l = t("loading_clip");
			float lw = c.width(l, 1) + 16;
			c.rect(fx + 8, fy + 8, lw, 16, 8, 0xCC000000);
			c.text(l, fx + 16, fy + 16, 1, Style.TEXT, false);
		}
	}

	private static double time() {
		// Monotonic wall time in seconds.
		return System.nanoTime() / 1E09;
	}

	private void drawToolbar(Canvas c) {
		// Left: previous cut, play, next cut and the time readout. Right, from the edge inward:
		// help, more, marker and the buttons for the current selection.
		c.rect(0, toolbarY - 3, width, height - toolbarY + 3, 0, 0xFF141416);
		float y = toolbarY;
		float px = 6;
		iconButton(c, Icon.SKIP_BACK, px + 18, y, Style.CONTROL, !montage.parts.isEmpty(), t("prev_cut"),
			() -> jump(-1));
		px += 22;
		// 播放键在两个跳转键之间
		c.rect(px, y, 22, 16, 6, fill(Style.ACCENT, true, px, y, 22));
		c.icon(playing ? Icon.PAUSE : Icon.PLAY, px + 11, y + 8, 9, Style.TEXT);
		hit(px, y, 22, 16, this::togglePlay);
		px += 26;
		iconButton(c, Icon.SKIP_FORWARD, px + 18, y, Style.CONTROL, !montage.parts.isEmpty(), t("next_cut"),
			() -> jump(1));
		px += 26;
		c.text(len(playhead) + " / " + len(total), px, y + 8, 1, Style.MUTED, false);

		// 右侧：帮助、更多、标记
		float right = width - 6;
		right = iconButton(c, Icon.HELP, right, y, Style.CONTROL, true, t("hint"), () -> { }) - 4;
		float moreRight = right;
		right = iconButton(c, Icon.MORE, right, y, moreMenu ? Style.CONTROL_HOVER : Style.CONTROL, true,
			t("more"), () -> { moreMenu = !moreMenu; moreX = moreRight; exportMenu = false; }) - 4;

		// Marker is disabled with no parts.
		right = iconButton(c, Icon.FLAG, right, y, Style.CONTROL, !montage.parts.isEmpty(),
			t("marker.tip"), this::toggleMarker) - 10;
		// Selection buttons are added leftward from here; a divider is drawn only if at least one
		// was added.
		float groupRight = right; // 上下文按钮组的右缘，用来画分隔线
		// 按当前选中的对象显示对应操作
		if (selMarker != null) {
			right = button(c, Icon.TRASH, t("marker.delete"), right, y, 0xFF5A2328, true, this::deleteMarker) - 4;
		} else if (selPart != null) {
			int i = indexOf(selPart);
			// Speed shows the first row's speed and cycles through SPEEDS.
			float speed = selPart.rows.isEmpty() ? 1 : (float) selPart.rows.get(0)[2];
			right = button(c, Icon.TRASH, t("delete"), right, y, 0xFF5A2328, true, this::deleteSelected) - 4;
			right = button(c, Icon.GAUGE, fmt(speed), right, y, Style.CONTROL, true, () -> cycleSpeed(speed)) - 4;
			// Split is enabled only when the playhead is more than 100 ms inside the selected part
			// from both ends.
			right = button(c, Icon.SCISSORS, t("split"), right, y, Style.CONTROL,
				playhead > start[i] + 100 && playhead < start[i] + edits[i].outputLength() - 100, this::split) - 4;
		} else if (selFx != null) {
			right = button(c, Icon.TRASH, t("delete"), right, y, 0xFF5A2328, true, this::deleteSelected) - 4;
			right = button(c, Icon.SPARKLES, t("all_hits"), right, y, Style.CONTROL, true, this::fxOnAllHits) - 4;
		} else if (selText != null) {
			right = button(c, Icon.TRASH, t("delete"), right, y, 0xFF5A2328, true, this::deleteSelected) - 4;
			right = button(c, Icon.PENCIL, typing ? t("text.done") : t("text.edit"), right, y, Style.ACCENT, true,
				() -> typing = !typing) - 4;
		} else if (selMusic && montage.music != null && controlsHidden) {
			right = button(c, Icon.TRASH, t("delete"), right, y, 0xFF5A2328, true, () -> {
				before();
				montage.music = null;
				selMusic = false;
				changed();
			}) - 4;
			right = button(c, Icon.MUSIC, t("music.change"), right, y, Style.CONTROL, true, this::pickMusic) - 4;
		}
		if (right < groupRight) c.rect(groupRight + 4.5f, y + 3, 1, 10, 0, Style.HAIRLINE); // 工具区 | 操作区
	}

	private void drawMoreMenu(Canvas c) {
		// Builds the more menu as rows and draws it above the toolbar, right-aligned to its
		// button.
		FramebackConfig cfg = FramebackConfig.get();
		// Each row: icon, label, then either a check state (Boolean) or a hint (String), then the action.
		// A null row is a separator.
		List<Object[]> rows = new ArrayList<>();
		// Ripple only changes later gap handling, so it is not an undoable edit.
		rows.add(new Object[]{Icon.RIPPLE, t("ripple"), ripple, (Runnable) () -> {
			ripple = !ripple;
			toast(t(ripple ? "ripple.on" : "ripple.off"));
		}});
		rows.add(new Object[]{Icon.MAGNET, t("snap"), snapping, (Runnable) () -> snapping = !snapping});
		rows.add(new Object[]{Icon.PALETTE, t("look.label"), t("look." + montage.look), (Runnable) () -> {
			before();
			// Cycles to the next look; an unknown look gives index -1 and so starts at the first.
			montage.look = Montage.LOOKS[(Arrays.asList(Montage.LOOKS).indexOf(montage.look) + 1) % Montage.LOOKS.length];
			changed();
		}});
		rows.add(null);
		// Zoom in and out use 1.5 and its inverse around the playhead's x, so the playhead stays
		// put.
		rows.add(new Object[]{Icon.ZOOM_IN, t("zoom_in"), "Ctrl+scroll", (Runnable) () -> zoomBy(1.5, msToX(playhead))});
		rows.add(new Object[]{Icon.ZOOM_OUT, t("zoom_out"), "",
				(Runnable) () -> zoomBy(0.6666666666666666, msToX(playhead))});
		// Fit returns to the whole view and scrolls to the start.
		rows.add(new Object[]{Icon.FIT, t("fit"), fit, (Runnable) () -> {
			fit = true;
			scrollMs = 0;
		}});
		rows.add(null);
		rows.add(new Object[]{Icon.PANEL_LEFT, t(cfg.montageSideHidden ? "layout.show" : "layout.hide"), "",
				(Runnable) this::toggleSide});
		rows.add(new Object[]{Icon.LAYOUT, t("layout.right"), cfg.montageSideRight, (Runnable) () -> {
			cfg.montageSideRight = !cfg.montageSideRight;
			cfg.save();
		}});
		rows.add(new Object[]{Icon.RESET, t("layout.reset"), "", (Runnable) this::resetLayout});
		// Duplicate and slow-motion appear only with a part selected, slow-motion only when its
		// clip has hits.
		if (selPart != null) {
			Montage.Part part = selPart;
			rows.add(null);
			rows.add(new Object[]{Icon.COPY, t("duplicate"), "Ctrl+D", (Runnable) () -> {
				before();
				Montage.Part dup = part.copy();
				// The duplicate goes right after the original with no gap.
				dup.gapBefore = 0;
				montage.parts.add(indexOf(part) + 1, dup);
				changed();
			}});
			if (!HITS.getOrDefault(part.clipFile(), List.of()).isEmpty())
				rows.add(new Object[]{Icon.SNAIL, t("slowmo_hits"), "", (Runnable) this::slowmoOnHits});
		}
		// Clearing markers appears only when some exist.
		if (!montage.markers.isEmpty()) {
			rows.add(null);
			rows.add(new Object[]{Icon.TRASH, t("marker.clear"), "", (Runnable) () -> {
				before();
				montage.markers.clear();
				selMarker = null;
				changed();
			}});
		}

		// Height is 8 plus 17 per row and 7 per separator.
		float w = 180, rowH = 17, h = 8;
		for (Object[] r : rows) h += r == null ? 7 : rowH;
		// Opens above the toolbar, right-aligned to the button, kept on screen.
		float x = Math.max(6, Math.min(width - w - 6, moreX - w));
		// Placed 4 above the toolbar and kept at least 2 from the top and bottom.
		float y = Math.max(2, Math.min(toolbarY - h - 4, height - h - 2));
		c.shadow(x, y, w, h, 8f, 8f, 0.5f);
		c.rect(x, y, w, h, 8f, 0xFF1C1C1E);
		float ry = y + 4;
		// A null row draws a separator; otherwise a Boolean third item shows a check when true and
		// a String shows a hint.
		for (Object[] r : rows) {
			if (r == null) {
				c.rect(x + 8, ry + 3, w - 16, 1, 0, Style.HAIRLINE);
				ry += 7;
				continue;
			}
			if (mouseX >= x && mouseX <= x + w && mouseY >= ry && mouseY <= ry + rowH)
				c.rect(x + 3, ry, w - 6, rowH, 5f, Style.CONTROL_HOVER);
			c.icon((Icon) r[0], x + 13, ry + rowH / 2, 9, Style.MUTED);
			c.text((String) r[1], x + 24, ry + rowH / 2, 1, Style.TEXT, false);
			if (r[2] instanceof Boolean on) {
				if (on) c.icon(Icon.CHECK, x + w - 14, ry + rowH / 2, 9, Style.ACCENT);
			} else {
				c.textRight((String) r[2], x + w - 10, ry + rowH / 2, 1, Style.MUTED, false);
			}
			Runnable action = (Runnable) r[3];
			// A row click sets keepMore so mouseClicked keeps the menu open after the action.
			hit(x, ry, w, rowH, () -> {
				action.run();
				keepMore = true;
			});
			ry += rowH;
		}
	}

	private void trackLabel(Canvas c, Icon icon, String name, float cy) {
		c.icon(icon, 11, cy, 9, Style.MUTED);
		// Label text is trimmed to 40 px so it fits the gutter.
		c.text(trim(c, name, 40), 19, cy, 1, Style.MUTED, false);
	}

	private void drawTimeline(Canvas c) {
		// Labels stacked on the fixed left gutter, so they read as row headers rather than floating text.
		trackLabel(c, Icon.FILM, t("track.clips"), videoY + videoH / 2);
		trackLabel(c, Icon.SPARKLES, t("track.effects"), fxY + fxH() / 2);
		trackLabel(c, Icon.TYPE, t("track.text"), textY + 9);
		trackLabel(c, Icon.MUSIC, t("track.music"), musicY + musicH / 2);

		// Ticks are at least 60 px apart: at 0.05 px/ms, 60 px is 1200 ms, so the step is 2000 ms.
		double step = niceStep(60 / pxPerMs);

		// Ruler ticks with their times.
		c.scissor(trackX, rulerY, trackX + trackW, height);
		// Ticks start at the first multiple of the step at or before the left edge and stop past
		// the track's right edge.
		for (double ms = Math.floor(scrollMs / step) * step; msToX(ms) < trackX + trackW; ms += step) {
			float x = msToX(ms);
			c.rect(x, rulerY + 6, 1, 6, 0, 0x55FFFFFF);
			c.text(len(ms), x + 2, rulerY + 4, 1, Style.FAINT, false);
		}
		// Markers hang from the ruler across every track; a selected one is drawn larger and brighter.
		for (double mk : montage.markers) {
			float x = msToX(mk);
			// Compared by value: selMarker is unboxed for the check, so a marker with the same
			// time counts as selected.
			boolean sel = selMarker != null && mk == selMarker;
			// The marker line runs from the ruler down to the bottom of the music lane.
			c.rect(x - 0.5f, rulerY + 10, sel ? 2 : 1, musicY + musicH - rulerY - 10, 0, sel ? 0xCCFFD60A : 0x55FFD60A);
			c.triangleDown(x - (sel ? 5 : 4), rulerY, sel ? 10 : 8, sel ? 8 : 6, sel ? 0xFFFFFFFF : 0xFFFFD60A);
		}

		// Track bodies.
		c.rect(trackX, videoY, trackW, videoH, 6f, 0x22FFFFFF);
		c.rect(trackX, fxY, trackW, fxH(), 6f, 0x18FFFFFF);
		c.rect(trackX, textY, trackW, 18, 6f, 0x14FFFFFF);
		if (montage.music != null) {
			// Clipped to its own lane, and two px taller each way, so a waveform peak never paints over
			// the clip thumbnails or the text row.
			double songLen = MusicPreview.lengthMs() > 0 ? Math.max(1, MusicPreview.lengthMs() - montage.musicStart)
					: total;
			// The song block is drawn from 0 for the song's length after musicStart, or for the
			// output length while the song length is unknown, at least 10 px wide.
			float mw = (float) Math.max(10, songLen * pxPerMs);
			// The waveform is clipped to its lane plus 2 px each way so peaks never cover the
			// clips or the text lane.
			c.scissor(trackX, musicY - 2, trackX + trackW, musicY + musicH + 2);
			c.rect(msToX(0), musicY, mw, musicH, 6f, selMusic ? 0xFF2BB673 : 0xFF1F8F5A);
			// peaks is null while the song has not been analysed; then only the block is drawn.
			float[] peaks = MusicPreview.peaks();
			if (peaks != null) {
				// Bars are normalised to the loudest peak; 0.01 prevents dividing by zero for
				// silence.
				float loudest = 0.01f;
				for (float pk : peaks) loudest = Math.max(loudest, pk);
				float bar = 1f, mid = musicY + musicH / 2;
				// One peak per 50 ms; each bar takes the loudest peak it covers.
				for (float px = Math.max(trackX, msToX(0)); px < Math.min(trackX + trackW, msToX(songLen)); px += bar) {
					// Each 1-px bar covers the peaks of its time span, shifted by musicStart.
					int from = (int) ((xToMs(px) + montage.musicStart) / 50);
					int to = (int) ((xToMs(px + bar) + montage.musicStart) / 50);
					float v = 0;
					for (int k = Math.max(0, from); k <= Math.min(peaks.length - 1, to); k++)
						v = Math.max(v, peaks[k]);
					// A power of 0.8 lifts quiet parts: half the loudest gives about 57% of the
					// height.
					float bh = Math.max(1, (float) Math.pow(v / loudest, 0.8) * (musicH - 6));
					c.rect(px, mid - bh / 2, bar, bh, 0, 0xCCB8F5D0);
				}
			}
			// The part of the song past the cut is darkened rather than drawn at full strength.
			if (songLen > total)
				c.rect(msToX(total), musicY, (float) ((songLen - total) * pxPerMs), musicH, 0, 0x88000000);
			// Sticks to the visible left so the name stays on screen when the track is scrolled or wider
			// than the screen, which is where a long song otherwise loses its title.
			float nx = Math.max(trackX, msToX(0)) + 6;
			// The name is drawn at the visible left of the song so a scrolled track keeps its
			// title on screen.
			c.icon(Icon.MUSIC, nx + 4, musicY + musicH / 2, 9, Style.TEXT);
			c.text(Path.of(montage.music).getFileName().toString(), nx + 12, musicY + musicH / 2, 1, Style.TEXT,
					true);
			if (selMusic) c.ring(msToX(0) - 1, musicY - 1, mw + 2, musicH + 2, 6f, 0xFFFFFFFF, 0xFFFFFFFF);
			c.endScissor();
		} else {
			c.rect(trackX, musicY, trackW, musicH, 6f, 0x10FFFFFF);
			c.icon(Icon.PLUS, trackX + 10, musicY + musicH / 2, 9, Style.FAINT);
			c.text(t("music.add"), trackX + 18, musicY + musicH / 2, 1, Style.FAINT, false);
		}

		// Text overlays.
		for (Montage.Text tx : montage.texts) {
			float x = msToX(tx.start);
			float w = (float) Math.max(6, tx.length * pxPerMs);
			c.rect(x, textY + 2, w, 14, 4f, 0xFFE0E0E6);
			if (tx == selText) c.ring(x - 1, textY + 1, w + 2, 16, 4f, Style.ACCENT, Style.ACCENT);
			if (w > 16) c.icon(Icon.TYPE, x + 8, textY + 9, 8, 0xFF1C1C1E);
			if (w > 24) c.text(trim(c, tx.text, w - 20), x + 15, textY + 9, 1, 0xFF1C1C1E, false);
		}

		// Movie clips with thumbnails.
		for (int i = 0; i < montage.parts.size(); i++) {
			Montage.Part p = montage.parts.get(i);
			// A part being moved is left out here; drawDragGhost shows it at the pointer.
			if (drag == Drag.MOVE_PART && payload == p) continue;
			// Width is the part's output length in pixels.
			drawPart(c, i, msToX(start[i]), videoY, (float) (edits[i].outputLength() * pxPerMs), 1f);
		}

		// Transition markers on the seams.
		for (int i = 0; i + 1 < montage.parts.size(); i++) {
			float x = msToX(start[i + 1]);
			String tr = montage.parts.get(i).transition;
			if (tr != null) {
				c.rect(x - 8, videoY + videoH / 2 - 8, 16, 16, 5f, fxColor("transition"));
				icon(c, tr, false, x, videoY + videoH / 2, 1f);
			}
		}

		// Effect spans, each in its own lane.
		float laneH = laneH();
		// Each effect is drawn in its lane from assignLanes, with its name only when there is
		// room.
		for (Montage.Fx fx : montage.effects) {
			float x = msToX(fx.start);
			float w = (float) Math.max(4, fx.length * pxPerMs);
			// Lanes stack down from the effects lane's top plus 2.
			float ly = fxY + 2 + lanes.getOrDefault(fx, 0) * laneH;
			c.rect(x, ly, w, laneH - 2, 4f, fxColor(fx.type));
			if (fx == selFx) c.ring(x - 1, ly - 1, w + 2, laneH, 4f, 0xFFFFFFFF, 0xFFFFFFFF);
			if (w > 14) icon(c, fx.type, true, x + 8, ly + (laneH - 2) / 2, laneH < 14 ? 0.8f : 1f);
			if (w > 50) c.text(trim(c, t("fx." + fx.type), w - 20), x + 16, ly + (laneH - 2) / 2, 1, Style.TEXT,
					false);
		}

		// The playhead, with a small grip in the ruler, drawn last so it reads on top.
		float px = msToX(playhead);
		// The playhead line runs from the ruler to the bottom of the screen with a small grip in
		// the ruler.
		c.rect(px - 0.5f, rulerY, 1.5f, height - rulerY, 0, Style.ACCENT);
		c.rect(px - 4, rulerY, 8, 6, 2f, Style.ACCENT);
		c.endScissor();
	}

	private void drawPart(Canvas c, int i, float x, float y, float w, float a) {
		Montage.Part p = montage.parts.get(i);
		// A 2-px gap is left at the block's right end, and the block is never narrower than 2.
		c.rect(x, y, Math.max(2, w - 2), videoH, 5f, Canvas.alpha(p == selPart ? VIDEO_SEL : VIDEO, a));

		Identifier thumb = Thumbs.get(p.clipFile());
		// Thumbnail width is 16:9 of the lane height less 4.
		float tw = (videoH - 4) * 16 / 9;
		// The thumbnail narrows with the block rather than running past its edge.
		float shown = Math.min(tw, w - 6);
		// Nothing is drawn once 4 px or less of thumbnail would show.
		if (thumb != null && shown > 4) {
			// Crop from the middle so the thumbnail keeps its aspect as the block narrows instead of
			// being squashed.
			int cw = Math.round(320f * shown / tw);
			// The source width is cut in proportion to the shown width and taken from the middle:
			// showing 30 of 60 px uses 160 of the 320 source columns, starting at 80.
			c.imageRegion(thumb, x + 2, y + 2, shown, videoH - 4, (320 - cw) / 2, 0, cw, 180, 320, 180, a);
		}
		// The length sits where the thumbnail leaves room for it, and over the fill where it does not.
		c.text(len(edits[i].outputLength()), x + (w > tw + 30 ? tw + 6 : 4), y + 8, 1,
				Canvas.alpha(Style.TEXT, a), w <= tw + 30);

		// Speed segments: a boundary mark between them and the speed wherever it isn't 1x.
		List<EditList.Segment> segs = edits[i].segments();
		// Segment boundaries get a dark line, and any segment not at 1x shows its speed.
		for (int k = 0; k < segs.size(); k++) {
			// Each segment's output start, converted to pixels from the block's left.
			float sx = x + (float) (edits[i].outputStart(k) * pxPerMs);
			if (k > 0) c.rect(sx, y + 2, 1, videoH - 4, 0, Canvas.alpha(0x88000000, a));
			if (segs.get(k).speed != 1f)
				c.text(fmt(segs.get(k).speed), sx + 3, y + videoH - 7, 1, Canvas.alpha(0xFFFFB020, a), false);
		}

		// The clip's hits.
		if (indexOf(p) == i)
			for (double h : hitsOf(i))
				c.rect(msToX(h) - 0.5f, y + videoH - 5, 1.5f, 4, 0, Canvas.alpha(HIT, a));

		// A selected part shows white trim handles at both ends.
		if (p == selPart) {
			c.rect(x, y, 3, videoH, 1.5f, 0xFFFFFFFF);
			c.rect(x + w - 5, y, 3, videoH, 1.5f, 0xFFFFFFFF);
		}
	}

	private void drawDragGhost(Canvas c) {
		// Drag payloads: a Path when dropping a new clip, a Part when moving one; the line shows
		// where it would be inserted.
		if (drag == Drag.NEW_CLIP || drag == Drag.MOVE_PART) {
			float w = 64, h = 36;
			Path clip = payload instanceof Path p ? p : ((Montage.Part) payload).clipFile();
			Identifier thumb = Thumbs.get(clip);
			if (thumb != null) c.image(thumb, (float) mouseX - w / 2, (float) mouseY - h / 2, w, h, 320, 180, 0.85f);
			// Where it would land.
			int at = insertIndex(mouseX);
			// The insertion line only shows while the pointer is within 6 px of the clip lane.
			if (mouseY >= videoY - 6 && mouseY <= videoY + videoH + 6) {
				float x = at < start.length ? msToX(start[at]) : msToX(total);
				c.rect(x - 1, videoY - 3, 2, videoH + 6, 1f, 0xFFFFFFFF);
			}
		} else if (drag == Drag.NEW_FX || drag == Drag.NEW_TRANSITION) {
			// Effects and transitions show a labelled pill at the pointer.
			String s = (String) payload;
			String label = t(s.startsWith("fx:") ? "fx." + s.substring(3) : "tr." + s.substring(3));
			float w = c.width(label, 1) + 16;
			c.rect((float) mouseX - w / 2, (float) mouseY - 9, w, 18, 9f,
					fxColor(s.startsWith("fx:") ? s.substring(3) : "transition"));
			c.textCentered(label, (float) mouseX, (float) mouseY, 1, Style.TEXT, false);
		}
	}

	/**
	 * One row per export size plus a motion blur row; a size click starts that export.
	 */
	private void drawExportMenu(Canvas c) {
		FramebackConfig.SizeTarget[] sizes = {FramebackConfig.SizeTarget.QUALITY,
				FramebackConfig.SizeTarget.DISCORD_10MB, FramebackConfig.SizeTarget.NITRO_50MB};
		float w = 170, rowH = 18;
		float x = width - w - 6, y = TOP_H;
		// One row per size plus the motion-blur row.
		float h = (sizes.length + 1) * rowH + 10;
		c.shadow(x, y, w, h, 8f, 8f, 0.5f);
		c.rect(x, y, w, h, 8f, 0xF21C1C1E);
		for (int i = 0; i < sizes.length; i++) {
			FramebackConfig.SizeTarget size = sizes[i];
			float ry = y + 4 + i * rowH;
			if (mouseX >= x && mouseX <= x + w && mouseY >= ry && mouseY <= ry + rowH)
				c.rect(x + 3, ry, w - 6, rowH, 5f, Style.CONTROL_HOVER);
			c.text(Component.translatable("frameback.quick.size." + size.name().toLowerCase(Locale.ROOT)).getString(),
					x + 10, ry + rowH / 2, 1, Style.TEXT, false);
			hit(x, ry, w, rowH, () -> export(size));
		}
		float ry = y + 6 + sizes.length * rowH;
		if (mouseX >= x && mouseX <= x + w && mouseY >= ry && mouseY <= ry + rowH)
			c.rect(x + 3, ry, w - 6, rowH, 5f, Style.CONTROL_HOVER);
		c.text(Component.translatable("frameback.library.export_menu.blur").getString(), x + 10, ry + rowH / 2, 1,
				Style.TEXT, false);
		c.textRight(BlurPresets.label(), x + w - 10, ry + rowH / 2, 1,
				FramebackConfig.get().motionBlur ? Style.ACCENT : Style.MUTED, false);
		// The blur row cycles the blur preset; its label turns accent while motion blur is on.
		hit(x, ry, w, rowH, BlurPresets::next);
	}

	/**
	 * Colour of an effect type's swatch and lane block; "transition" and any unlisted type get the
	 * default.
	 */
	private static int fxColor(String type) {
		int color;
		switch (type) {
			case "shake":
				color = 0xFFE0662E;
				break;
			case "zoom":
				color = 0xFF2E8FE0;
				break;
			case "flash":
				color = 0xFFB8B8C0;
				break;
			case "fade":
				color = 0xFF3A3A40;
				break;
			case "fadein":
			case "fadeout":
				color = 0xFF54545C;
				break;
			case "zoomin":
				color = 0xFF1F6FB8;
				break;
			case "blur":
				color = 0xFF5AA0A8;
				break;
			case "vignette":
				color = 0xFF6B4E9B;
				break;
			case "bars":
				color = 0xFF26262A;
				break;
			case "rgbsplit":
				color = 0xFFD02E5C;
				break;
			case "exposure":
				color = 0xFFF2E6C8;
				break;
			case "zoomblur":
				color = 0xFF4A6FE0;
				break;
			case "flicker":
				color = 0xFFE8E0A0;
				break;
			case "glint":
				color = 0xFFF0D060;
				break;
			case "rays":
				color = 0xFFF0A040;
				break;
			case "datamix":
				color = 0xFF9A3070;
				break;
			case "vhs":
				color = 0xFF7A4A9E;
				break;
			case "fisheye":
				color = 0xFF2EB8A0;
				break;
			case "glow":
				color = 0xFFE8C04A;
				break;
			case "dim":
				color = 0xFF3E3E58;
				break;
			case "text":
				color = 0xFF8E8E93;
				break;
			default:
				color = 0xFFFF9F0A;
				break;
		}
		return color;
	}

	/** The smallest ruler step (in ms) that is at least {@code ms}. */
    private static double niceStep(double ms) {
        // At 1200 ms the step is 2000; anything above a minute gives two minutes.
        for (var s : new double[]{100, 250, 500, 1000, 2000, 5000, 10000, 30000, 60000})
            if (s >= ms) return s;
        return 120_000;
    }

    /**
     * Rounds to the nearest second, clamps negatives to 0: 65400 ms gives "1:05".
     */
    static String len(double ms) {
        long s = Math.round(Math.max(0, ms) / 1000);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /** Speed shown compactly: {@code 0.25 → "0.25×"}, {@code 2 → "2×"}. */
    private static String fmt(float speed) {
        // Two decimals, then trailing zeros and a bare dot removed: 1.5 gives "1.5×" and 2 gives
        // "2×".
        String s = String.format(java.util.Locale.ROOT, "%.2f", speed)
            .replaceAll("0+$", "").replaceAll("\\.$", "");
        return s + "×";
    }

    /**
     * Splits the part under the playhead at its source time: rows ending at or before the cut stay
     * left, rows starting at or after it go right, and a row spanning the cut is split at it with
     * the same speed.
     */
    private void split() {
        int i = partAt(playhead);
        Montage.Part p = montage.parts.get(i);
        double source = edits[i].sourceAt(playhead - start[i]);
        Montage.Part right = p.copy();
        List<double[]> left = new ArrayList<>();
        List<double[]> rightRows = new ArrayList<>();
        for (double[] r : p.rows) {
            if (r[1] <= source) { left.add(r); continue; }
            if (r[0] >= source) { rightRows.add(r); continue; }
            left.add(new double[]{r[0], source, r[2]});
            rightRows.add(new double[]{source, r[1], r[2]});
        }
        // A cut at a part's edge leaves one side empty; nothing changes and no undo snapshot is
        // taken.
        if (left.isEmpty() || rightRows.isEmpty()) return;
        before();
        p.rows = left;
        // The left half loses its transition so the cut between the halves is plain; the copy
        // keeps the original's transition to the next part.
        p.transition = null;
        right.rows = rightRows;
        right.gapBefore = 0;
        // The right half follows directly with no gap and is selected.
        montage.parts.add(i + 1, right);
        selPart = right;
        changed();
    }

    /**
     * Sets every row of the selected part to the step after the current speed.
     */
    private void cycleSpeed(float current) {
        int k = 0;
        while (k < SPEEDS.length && Math.abs(SPEEDS[k] - current) > 0.01f) k++;
        before();
        for (double[] r : selPart.rows) r[2] = SPEEDS[(k + 1) % SPEEDS.length];
        changed();
    }

    /** Slow the selected part down around the hits of its clip. */
    private void slowmoOnHits() {
        // Rows are rebuilt by SlowMo from the clip's hit times in source ms.
        before();
        selPart.rows = SlowMo.onHits(selPart.rows, HITS.getOrDefault(selPart.clipFile(), List.of()));
        changed();
        toast(t("slowmo_done"));
    }

    /** Add a copy of the selected effect at every hit of every part, skipping
     *  hits that already have an effect of that type within 200 ms. */
    private void fxOnAllHits() {
        // Adds a copy of the selected effect at every part's hits, in output ms.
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
        // Deletes the selected part, effect and text as one undoable edit.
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
        // If the previewed part was deleted, the next tick shows the part now under the playhead.
        if (indexOf(previewPart) < 0) { previewPart = null; wantPreview = true; }
    }

    /** Insertion index for a drop at pixel x: before the first part whose
     *  middle lies past the drop point, else at the end. */
    private int insertIndex(double x) {
        // A drop goes before the first part whose midpoint lies past it: with starts [0, 3000] and
        // lengths 3000 and 2000, 1000 ms gives 0, 2000 ms gives 1 and 4500 ms gives 2.
        double ms = xToMs(x);
        for (int i = 0; i < start.length; i++)
            if (ms < start[i] + edits[i].outputLength() / 2) return i;
        return start.length;
    }

    private void zoomBy(double factor, double aroundX) {
        // The time under aroundX is kept there by resetting the scroll after zooming.
        double at = xToMs(aroundX);
        fit = false;
        // Zoom in no further than 400 ms across the track, out no further
        // than the whole view length.
        pxPerMs = Math.max(trackW / viewLen, Math.min(trackW / 400.0, pxPerMs * factor));
        // Zooming back to the minimum turns fit on again.
        if (pxPerMs <= trackW / viewLen + 1e-9) fit = true;
        scrollMs = at - (aroundX - trackX) / pxPerMs;
    }

    /** The longest thing on the project: the output, the music, and any marker,
     *  effect or text past it, with some slack. */
    private double projectLength() {
        // The longest of output, song after its start, markers, effects and texts, plus 4% and 500
        // ms, never under 10 s: 60000 ms gives 62900.
        double end = total;
        // The music plays from musicStart, so only what is left of it counts.
        if (montage.music != null)
            end = Math.max(end, MusicPreview.lengthMs() - montage.musicStart);
        for (double m : montage.markers) end = Math.max(end, m);
        for (Montage.Fx f : montage.effects) end = Math.max(end, f.start + f.length);
        for (Montage.Text tx : montage.texts) end = Math.max(end, tx.start + tx.length);
        return Math.max(10_000, end * 1.04 + 500);
    }

    private void drawScrollbar(Canvas c) {
        // The thumb spans the visible fraction of viewLen, at least 14 px; the line marks total,
        // where the output ends.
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
        // Closes the menu, stops playback, saves since the export reads the saved file, and starts
        // it with a screen chain to return to afterward.
        exportMenu = false;
        playing = false;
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
        final double mx = e.x() * mouseScale, my = e.y() * mouseScale;
        mouseX = mx; mouseY = my;
        // Where and when the press happened.
        clickX = mx; clickY = my;
        clickAt = System.currentTimeMillis();
        // Topmost rect wins: rects were pushed in drawing order.
        for (int i = hitRects.size() - 1; i >= 0; i--) {
            // Click areas are checked last-drawn first, so popovers and the wizard win over what
            // is under them.
            float[] r = hitRects.get(i);
            if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]) {
                // While the wizard is open only its own areas, added after wizardHitsFrom, take
                // clicks.
                if (wizard > 0 && i < wizardHitsFrom) continue;
                Theme.click();                      // every button, one voice
                // A row of the more menu sets keepMore; any other hit closes the menu, while its
                // own button toggles it.
                boolean wasMore = moreMenu;     // a hit that chose an item closes it;
                hits.get(i).run();              // clicking the button itself toggles it.
                if (wasMore && !keepMore) moreMenu = false;
                keepMore = false;
                return true;
            }
        }
        // The wizard swallows every other click.
        if (wizard > 0) return true;                // the wizard takes all input
        // A click outside an open popover only closes it.
        if (exportMenu || moreMenu) { moreMenu = false; exportMenu = false; return true; }
        // Splitters take a left press before anything else.
        if (e.button() == 0) {
            // Splitters come before anything else for left presses.
            Drag split = splitterAt(mx, my);
            if (split != Drag.NONE) return pressSplitter(split);
        }
        // Press position in pixels and ms; drags measure from these.
        downX = mx;
        downMs = xToMs(mx);
        // A text shown at the playhead can be grabbed by its on-screen box
        // to move it.
        if (e.button() == 0)
            for (var entry : textRects.entrySet()) {
                // Boxes drawn last frame; the containment and time checks skip texts since removed
                // or no longer live.
                float[] r = entry.getValue();
                Montage.Text tx = entry.getKey();
                // Only texts visible at the playhead can be grabbed.
                if (!montage.texts.contains(tx) || playhead < tx.start
                    || playhead > tx.start + tx.length) continue;
                if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]) {
                    // Grabbing a text selects it, snapshots for undo and starts a position drag
                    // from its current place.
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
            // The list is recomputed from the bin here, in the same way as init.
            library = montage.bin.stream()
                .map(n -> ClipWriter.clipsDir().resolve(n)).filter(java.nio.file.Files::exists).toList();
            return true;
        }
        // A preset chip applies its preset.
        if (item instanceof String s && s.startsWith("fx:preset_")) {
            // The preset name follows "fx:preset_"; "mix" has its own routine, the rest look up a
            // Presets entry.
            String id = s.substring("fx:preset_".length());
            if (id.equals("mix")) applyMix();
            else applyPreset(Presets.of(id));
            return true;
        }
        // A single click previews a clip in the monitor; dragging it onto the
        // timeline stays the way to place one.
        if (item instanceof java.nio.file.Path clip && mx <= sideX + 8 + 56.88889f)
            { previewClip(clip); return true; }
        // A clip reaching this point was pressed right of its 32 × 16/9 ≈ 56.89-px thumbnail, so
        // it starts a drag; every other list item does too.
        if (item != null) {
            payload = item;
            // Any other item starts a drag onto the timeline.
            drag = item instanceof java.nio.file.Path    ? Drag.NEW_CLIP
                : ((String) item).startsWith("fx:") ? Drag.NEW_FX : Drag.NEW_TRANSITION;
            return true;
        }
        // A press on the scrollbar track leaves fit mode; outside the thumb it centres the view on
        // the pressed spot before dragging.
        if (my >= scrollbarY - 4 && my <= scrollbarY + 10 && mx >= trackX && mx <= trackX + trackW) {
            fit = false;
            float x0 = (float) (trackX + scrollMs / viewLen * trackW);
            float w  = (float) (trackW / pxPerMs / viewLen * trackW);
            if (mx < x0 || mx > x0 + w)  // outside the thumb: jump so it centres here
                scrollMs = (mx - trackX) / trackW * viewLen - trackW / pxPerMs / 2;
            drag = Drag.SCROLLBAR;
            return true;
        }
        // In the ruler a press near a marker selects or deletes it; elsewhere a left press drags
        // the playhead.
        if (my >= rulerY && my < videoY) {
            // A marker within 5 px of the press is hit.
            for (Double mk : montage.markers)
                if (Math.abs(mx - msToX(mk)) < 5) {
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
            // Right-click elsewhere in the ruler does nothing.
            if (e.button() == 1) return true;   // right-click elsewhere: nothing to do
            drag = Drag.PLAYHEAD;
            seek(xToMs(mx));
            return true;
        }
        if (my >= videoY && my <= videoY + videoH && mx >= trackX) {
            // A transition badge within 7 px of a seam is hit first; right-click removes it,
            // left-click selects it.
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
            // A press elsewhere in the clip lane clears the selection, then looks for the part
            // under the pointer.
            clearSelection();
            for (int i = 0; i < montage.parts.size(); i++) {
                float x0 = msToX(start[i]);
                float x1 = msToX(start[i] + edits[i].outputLength());
                // Parts are checked from first to last by their pixel span.
                if (mx < x0 || mx > x1) continue;
                // A double-click edits the part's cuts in the clip editor, which hands them back.
                if (doubleClick) {
                    // A double-click opens the clip editor for the part; its result replaces the
                    // part's cuts as one undoable edit.
                    Montage.Part part = montage.parts.get(i);
                    EditorScreen.openPart(part.clipFile(), edits[i], ed -> { before(); part.set(ed); changed(); }, this);
                    return true;
                }
                // The part becomes the drag payload for a possible move.
                selPart = montage.parts.get(i); payload = selPart;
                // Press-time values for trims: a press within 6 px of either end trims that end,
                // anywhere else moves the part, which takes no snapshot until the drop changes
                // something.
                origLen = selPart.length();
                origGapSelf = selPart.gapBefore;
                origGapNext = i + 1 < montage.parts.size() ? montage.parts.get(i + 1).gapBefore : 0;
                // Rows are non-contiguous once parts are cut, so each trim
                // anchors to the row at its own end.
                if (mx - x0 < 6) { before(); drag = Drag.TRIM_LEFT; origRow = selPart.rows.get(0).clone(); }
                else if (x1 - mx < 6) { before(); drag = Drag.TRIM_RIGHT; origRow = selPart.rows.get(selPart.rows.size() - 1).clone(); }
                else { drag = Drag.MOVE_PART; } // no edit made yet — no snapshot
                return true;
            }
            return true;
        }
        // Texts are checked from the last one down, matching drawing order; a 2-px margin widens
        // each block, and 4 px at each end trims.
        if (my >= textY && my <= textY + 18 && mx >= trackX) {
            clearSelection();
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
        // An empty music lane opens the file dialog; otherwise the press selects the music.
        if (my >= musicY && my <= musicY + musicH && mx >= trackX) {
            clearSelection();
            if (montage.music == null) pickMusic();
            else selMusic = true;
            return true;
        }
        // The effects lane is checked per lane: the press's lane is derived from its height, and
        // only effects in that lane can be hit.
        if (my >= fxY && my <= fxY + fxH() && mx >= trackX) {
            clearSelection();
            // The lane index is clamped into the lanes in use.
            int lane = Math.max(0, Math.min(laneCount - 1, (int) ((my - fxY - 2) / laneH())));
            // Effects are checked from the last one down; a 2-px margin widens each block and 4 px
            // at each end trims.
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

    /** Which overlap lane each effect sits in (0 at the top of the effects track). */
    /** Lane of each effect on the FX track, and how many lanes are in use. */
    private final Map<Montage.Fx, Integer> lanes = new IdentityHashMap<>();
    /**
     * Number of lanes in use, 1 to 3, set by assignLanes.
     */
    private int laneCount = 1;
    /**
     * Wizard pages: 1-3 guide, 4 check, 5 clip order, 6 confirm; 0 is closed.
     */
    private static final int GUIDE_PAGES = 3;
    private static final int STEP_CHECK = 4;
    private static final int STEP_ORDER = 5;
    private static final int STEP_SURE = 6;
    /**
     * When the current page appeared; guide pages wait 2.5 s before Next enables.
     */
    private long wizardPageAt;
    /**
     * Index in hitRects of the wizard card's own area; clicks below it are ignored while the
     * wizard is open.
     */
    private int wizardHitsFrom;

    /** Greedy lane packing: each effect, in start order, goes to the first lane
     *  whose last effect has ended by its start — at most three lanes, the last
     *  one taking whatever does not fit above. */
    private void assignLanes() {
        // Packs effects by start time into up to three lanes: each goes to the first of the top
        // two lanes that has ended by its start, else the third.
        lanes.clear();
        List<Montage.Fx> byStart = new ArrayList<>(montage.effects);
        byStart.sort(Comparator.comparingDouble(f -> f.start));
        double[] laneEnd = new double[3];
        Arrays.fill(laneEnd, -1);
        laneCount = 1;
        for (Montage.Fx f : byStart) {
            int lane = 0;
            while (lane < 2 && laneEnd[lane] > f.start) lane++;
            laneEnd[lane] = Math.max(laneEnd[lane], f.start + f.length);
            lanes.put(f, lane);
            laneCount = Math.max(laneCount, lane + 1);
        }
    }

    private float fxH() {
        // One lane is 20 px; more are 14 each plus 4.
        return laneCount == 1 ? 20f : laneCount * 14 + 4;
    }

    private float laneH() {
        // One lane gives 18, two give 14, three 14.
        return (fxH() - 4f) / laneCount + (laneCount == 1 ? 2 : 0);
    }

    /** Markers, part starts and the end of the output, sorted. */
    private List<Double> points() {
        // Markers, every part start and total, sorted; snap and jump use these.
        List<Double> p = new ArrayList<>(montage.markers);
        for (double st : start) p.add(st);
        p.add(total);
        p.sort(Double::compare);
        return p;
    }

    /** The nearest snap target within 6 px of {@code ms}, else {@code ms}. */
    private double snap(double ms) {
        // Returns the closest target within 6 px, else ms: at 0.1 px/ms the reach is 60 ms. Each
        // closer match shrinks the reach, so the nearest one wins.
        if (!snapping) return ms;
        double best = ms;
        double reach = 6 / pxPerMs;
        List<Double> targets = points();
        // The playhead is a target except while the playhead itself is dragged.
        if (drag != Drag.PLAYHEAD) targets.add(playhead);
        // Hit times of all parts are targets too.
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
        // The block snaps by its start; failing that, by its end, moving the start to match.
        double snapped = snap(st);
        if (snapped != st) return snapped;
        return snap(st + length) - length;
    }

    /** Move the playhead to the previous or next snap point. */
    private void jump(int dir) {
        // Moves to the nearest snap point before or after the playhead, skipping points within 5
        // ms; with none, it goes to 0 or total.
        double target = dir < 0 ? 0 : total;
        for (double p : points()) {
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
        // Every marker within 4 px of the playhead is removed; only when none was there is a new
        // one added.
        if (!montage.markers.removeIf(m -> Math.abs(m - playhead) < 4 / pxPerMs)) {
            montage.markers.add(playhead);
            toast(t("marker.added"));
        }
        changed();
    }

    /**
     * Copies each selected item, the effect and text placed right after the original.
     */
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
        // Unknown or null names give the first transition.
        String[] all = Montage.TRANSITIONS;
        for (int i = 0; i < all.length; i++)
            if (all[i].equals(current)) return all[(i + 1) % all.length];
        return all[0];
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Pointer position and deltas are scaled to logical units as in mouseClicked.
        double mx = e.x() * mouseScale, my = e.y() * mouseScale;
        dx *= mouseScale;
        dy *= mouseScale;
        mouseX = mx;
        mouseY = my;
        // Snapped pointer time minus the press time, used by trims and resizes.
        double deltaMs = snap(xToMs(mx)) - downMs;
        switch (drag) {
            // The slider takes the pointer's position along the bar, clamped to 0..1.
            case SLIDER -> slider.accept(Math.max(0, Math.min(1, (mx - sliderX) / sliderW)));
            // textAt keeps the unclamped position so dragging past an edge and back behaves
            // smoothly; the text itself is clamped and snapped to 0.5 within 0.02.
            case TEXT_POS -> {
                if (previewRect != null && selText != null) {
                    textAt[0] += (float) (dx / previewRect[2]);
                    textAt[1] += (float) (dy / previewRect[3]);
                    // Snap to center so text sits exactly centered.
                    float nx = Math.max(0, Math.min(1, textAt[0]));
                    float ny = Math.max(0, Math.min(1, textAt[1]));
                    selText.x = Math.abs(nx - 0.5f) < 0.02f ? 0.5f : nx;
                    selText.y = Math.abs(ny - 0.5f) < 0.02f ? 0.5f : ny;
                }
            }
            case MARKER -> {
                // Markers move without snapping and never below 0.
                int i = montage.markers.indexOf(selMarker);
                if (i >= 0) {
                    double to = Math.max(0, xToMs(mx));
                    montage.markers.set(i, to);
                    selMarker = to;
                }
            }
            // Scrollbar pixels become ms in proportion to viewLen.
            case SCROLLBAR -> scrollMs += dx / trackW * viewLen;
            case TRIM_LEFT -> {
                var row = selPart.rows.get(0);
                // Output ms become source ms by the row's speed; the start stays at or after the
                // clip's minimum and at least 200 source ms before the row's end.
                row[0] = Math.max(selPart.min, Math.min(row[1] - 200, origRow[0] + deltaMs * row[2]));
                // Without ripple, growth eats the gap before the part: with a 500 ms gap and 800
                // ms growth, the row start is pushed back by 300 output ms times the speed and the
                // gap becomes 0.
                if (!ripple) {
                    double grew = selPart.length() - origLen;
                    if (grew > origGapSelf) {
                        row[0] += (grew - origGapSelf) * row[2];
                        grew = origGapSelf;
                    }
                    selPart.gapBefore = Math.max(0, origGapSelf - grew);
                }
                // Start times are rebuilt each step so the block follows the pointer; changed()
                // runs on release.
                layout();
            }
            case TRIM_RIGHT -> {
                var row = selPart.rows.get(selPart.rows.size() - 1);
                // Mirror of the left trim: the end stays at or before the clip's maximum and at
                // least 200 source ms after the row's start.
                row[1] = Math.min(selPart.max, Math.max(row[0] + 200, origRow[1] + deltaMs * row[2]));
                int i = indexOf(selPart);
                // Without ripple the next part's gap absorbs the growth and the end is pulled back
                // past it.
                if (!ripple && i >= 0 && i + 1 < montage.parts.size()) {
                    Montage.Part next = montage.parts.get(i + 1);
                    double grew = selPart.length() - origLen;
                    if (grew > origGapNext) {
                        row[1] -= (grew - origGapNext) * row[2];
                        grew = origGapNext;
                    }
                    next.gapBefore = Math.max(0, origGapNext - grew);
                }
                layout();
            }
            // The effect moves without leaving [0, total - length], snapping by its start or its
            // end.
            case MOVE_FX -> selFx.start = Math.max(0, Math.min(total - selFx.length, snapBlock(origStart + (mx - downX) / pxPerMs, selFx.length)));
            case FX_LEFT -> {
                double end = origStart + origLength;
                // The left edge moves with the end fixed, keeping at least 80 ms.
                selFx.start = Math.max(0, Math.min(end - 80, origStart + deltaMs));
                selFx.length = end - selFx.start;
            }
            case FX_RIGHT -> selFx.length = Math.max(80, origLength + deltaMs);
            // Texts move like effects but their minimum length is 200 ms.
            case MOVE_TEXT -> selText.start = Math.max(0, Math.min(total - selText.length, snapBlock(origStart + (mx - downX) / pxPerMs, selText.length)));
            case TEXT_LEFT -> {
                double end = origStart + origLength;
                selText.start = Math.max(0, Math.min(end - 200, origStart + deltaMs));
                selText.length = end - selText.start;
            }
            case TEXT_RIGHT -> selText.length = Math.max(200, origLength + deltaMs);
            // Playhead drags snap to markers, cuts, the end and hits.
            case PLAYHEAD -> seek(snap(xToMs(mx)));
            case SPLIT_SIDE, SPLIT_TIMELINE -> dragLayout(mx, my);
            default -> {
            }
        }
        return drag != Drag.NONE;
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        // drag is reset before anything else so any return leaves no drag running.
        double mx = e.x() * mouseScale, my = e.y() * mouseScale;
        Drag was = drag;
        drag = Drag.NONE;
        // Layout drags commit the new pane sizes or side to the config.
        if (was == Drag.SPLIT_SIDE || was == Drag.SPLIT_TIMELINE || was == Drag.MOVE_PANEL) {
            releaseLayout(was, mx);
            return true;
        }
        // These edits were applied while dragging and were snapshotted at press; the release only
        // saves.
        if (was == Drag.SLIDER || was == Drag.TEXT_POS || was == Drag.MARKER) {
            changed();
            return true;
        }
        // Drops count within 8 px of the clip lane, or anywhere from the clip lane to the text
        // lane for effects.
        boolean overVideo = my >= videoY - 8 && my <= videoY + videoH + 8 && mx >= trackX;
        boolean overTracks = my >= videoY - 8 && my <= textY + 18 + 8 && mx >= trackX;
        switch (was) {
            case NEW_CLIP -> {
                if (!overVideo) return true;
                try {
                    // A new part from the dropped clip goes at the insertion point; a failed read
                    // shows a toast and nothing changes.
                    Montage.Part p = Montage.partOf((Path) payload);
                    before();
                    montage.parts.add(insertIndex(mx), p);
                    loadHits(p.clipFile());
                    selPart = p;
                    changed();
                    // The first part added needs a preview of its own.
                    if (montage.parts.size() == 1) wantPreview = true;
                } catch (IOException ex) {
                    toast(t("cant_load"));
                }
            }
            case NEW_FX -> {
                // Effects need at least one part; a text starts selected and in typing mode, 2 s
                // long and at least 500 ms before the end.
                if (!overTracks || montage.parts.isEmpty()) return true;
                String type = ((String) payload).substring(3);
                before();
                if (type.equals("text")) {
                    Montage.Text tx = new Montage.Text(t("text.default"),
                            Math.max(0, Math.min(total - 500, xToMs(mx))), 2000);
                    montage.texts.add(tx);
                    clearSelection();
                    selText = tx;
                    typing = true;
                    changed();
                    return true;
                }
                // An effect starts at the drop time clamped to [0, total] with its type's default
                // length.
                Montage.Fx fx = new Montage.Fx(type, Math.max(0, Math.min(total, xToMs(mx))), Montage.defaultLength(type));
                montage.effects.add(fx);
                clearSelection();
                selFx = fx;
                changed();
            }
            case NEW_TRANSITION -> {
                if (!overVideo) return true;
                // A transition lands on a seam within 24 px of the drop; otherwise a toast
                // explains where to drop.
                for (int i = 0; i + 1 < montage.parts.size(); i++)
                    if (Math.abs(mx - msToX(start[i + 1])) < 24) {
                        before();
                        montage.parts.get(i).transition = ((String) payload).substring(3);
                        clearSelection();
                        selTr = montage.parts.get(i);
                        changed();
                        return true;
                    }
                toast(t("drop_on_join"));
            }
            case MOVE_PART -> {
                Montage.Part p = (Montage.Part) payload;
                // A click or a drop outside the video track jumps to the part instead of moving it.
                if (Math.abs(mx - downX) < 4 || !overVideo) {
                    int i = indexOf(p);
                    if (i >= 0 && (playhead < start[i] || playhead > start[i] + edits[i].outputLength()))
                        seek(start[i]);
                    return true;
                }
                int to = insertIndex(mx), from = indexOf(p);
                // Removing the part first shifts later indices down by one, so a drop after it
                // uses the index one lower.
                if (to > from) to--;
                if (to != from) {
                    before();
                    montage.parts.remove(p);
                    montage.parts.add(to, p);
                    changed();
                }
            }
            case TRIM_LEFT, TRIM_RIGHT, MOVE_FX, FX_LEFT, FX_RIGHT, MOVE_TEXT, TEXT_LEFT, TEXT_RIGHT -> {
                changed();
                // After a trim the playhead is shown again so the preview matches the new source.
                if (was == Drag.TRIM_LEFT || was == Drag.TRIM_RIGHT) seek(playhead);
            }
            default -> {
            }
        }
        return was != Drag.NONE;
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scroll events arrive in gui units and are scaled like clicks.
        mx *= mouseScale;
        my *= mouseScale;
        if (wizard > 0) return true; // wizard is modal
        // Over the side pane the controls or the list scroll 24 px per notch, limited to the
        // measured height.
        if (overSide(mx, my) && controls() && !controlsHidden) {
            controlsScroll = (float) Math.max(0, Math.min(controlsMax, controlsScroll - sy * 24));
            return true;
        }
        if (overSide(mx, my) && (!controls() || controlsHidden)) {
            // List height: 44 per clip row, 33 per tile, or the measured ambience body.
            float rows = tab == 0 ? library.size() * 44f : tab == 3 ? ambienceHeight
                    : (tab == 1 ? FX_ITEMS.length : Montage.TRANSITIONS.length) * 33f;
            float max = Math.max(0, rows - (listBottom() - listTop()));
            libraryScroll = (float) Math.max(0, Math.min(max, libraryScroll - sy * 24));
            return true;
        }
        boolean zoomKey = down(GLFW.GLFW_KEY_LEFT_CONTROL) || down(GLFW.GLFW_KEY_LEFT_SUPER);
        if (my >= rulerY) {
            // Over the timeline, Ctrl or Super zooms around the pointer; otherwise both scroll
            // axes pan 60 px per notch.
            if (zoomKey) zoomBy(sy > 0 ? 1.25 : 0.8, mx);
            else scrollMs -= (sy + sx) * 60 / pxPerMs;
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        int key = e.key();
        boolean mod = down(GLFW.GLFW_KEY_LEFT_CONTROL) || down(GLFW.GLFW_KEY_LEFT_SUPER);
        boolean shift = down(GLFW.GLFW_KEY_LEFT_SHIFT);
        // The wizard takes every key; Escape closes it only on the pages after the guide.
        if (wizard > 0) {
            if (key == GLFW.GLFW_KEY_ESCAPE && wizard > GUIDE_PAGES) wizard = 0;
            return true;
        }
        // While typing, Backspace deletes one character and Enter or Escape finishes and saves;
        // every other key is swallowed.
        if (typing && selText != null) {
            if (key == GLFW.GLFW_KEY_BACKSPACE && !selText.text.isEmpty())
                selText.text = selText.text.substring(0, selText.text.length() - 1);
            else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_ESCAPE) { typing = false; changed(); }
            return true;
        }
        switch (key) {
            case GLFW.GLFW_KEY_SPACE -> togglePlay();
            // Left and right step one export frame, or 30 with Shift: at 60 fps that is about 16.7
            // ms, or 500 ms.
            case GLFW.GLFW_KEY_LEFT -> seek(playhead - 1000.0 / FramebackConfig.get().exportFps * (shift ? 30 : 1));
            case GLFW.GLFW_KEY_RIGHT -> seek(playhead + 1000.0 / FramebackConfig.get().exportFps * (shift ? 30 : 1));
            case GLFW.GLFW_KEY_DOWN -> jump(1);
            case GLFW.GLFW_KEY_UP -> jump(-1);
            case GLFW.GLFW_KEY_HOME -> seek(0);
            case GLFW.GLFW_KEY_END -> seek(total);
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                if (selMarker != null) deleteMarker();
                else if (selPart != null || selFx != null || selText != null) deleteSelected();
            }
            case GLFW.GLFW_KEY_S -> {
                if (!montage.parts.isEmpty()) split();
            }
            case GLFW.GLFW_KEY_D -> {
                if (mod) duplicateSelected();
            }
            case GLFW.GLFW_KEY_M -> toggleMarker();
            case GLFW.GLFW_KEY_N -> {
                snapping = !snapping;
                toast(t(snapping ? "snap.on" : "snap.off"));
            }
            case GLFW.GLFW_KEY_Z -> {
                // Ctrl+Z undoes, Ctrl+Shift+Z and Ctrl+Y redo.
                if (mod) undo(!shift);
            }
            case GLFW.GLFW_KEY_Y -> {
                if (mod) undo(false);
            }
            // Escape closes an open popover first, then the editor.
            case GLFW.GLFW_KEY_ESCAPE -> {
                if (moreMenu || exportMenu) {
                    moreMenu = false;
                    exportMenu = false;
                } else onClose();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the key is currently held down.
     */
    private boolean down(int key) {
        // Only the left-side modifier keys are checked by the callers.
        return GLFW.glfwGetKey(windowHandle(), key) == GLFW.GLFW_PRESS;
    }

    public boolean charTyped(CharacterEvent e) {
        String typed = Character.toString(e.codepoint());
        // Texts are capped at 60 characters; the first character typed replaces the default text.
        if (typing && selText != null && selText.text.length() < 60) {
            if (selText.text.equals(t("text.default"))) selText.text = "";
            selText.text += typed;
            return true;
        }
        return false;
    }

    // --- actions ---

    private void pickMusic() {
        // Native open-file dialog; cancelling returns null and changes nothing.
        String file = TinyFileDialogs.tinyfd_openFileDialog(t("music.pick"), null, null, null, false);
        if (file == null) return;
        before();
        montage.music = file;
        selMusic = true;
        changed();
    }

    // --- auto-edit wizard ---

    /**
     * Clips the auto edit must leave out.
     */
    private final Set<Path> autoSkip = new HashSet<>();
    /**
     * Used when autoMix is false; null means no preset at all.
     */
    private Presets autoPreset = Presets.IMPACT;
    /**
     * autoMix applies the mix preset; autoFlash puts flash transitions on every cut when no mix is
     * used.
     */
    private boolean autoMix = true, autoFlash = true;
    private String autoOrder = "timeline";

    /**
     * Starts hit reads for every bin clip, stops playback, rebuilds the clip list and opens the
     * wizard, skipping the guide once it has been read.
     */
    private void openAutoEdit() {
        for (Path clip : montage.bin.stream().map(n -> ClipWriter.clipsDir().resolve(n)).toList())
            loadHits(clip);
        playing = false;
        MusicPreview.stop();
        autoClips.clear();
        autoSkip.clear();
        sortAutoClips("timeline");
        wizard = FramebackConfig.get().autoEditGuideDone ? STEP_CHECK : 1;
        wizardPageAt = System.currentTimeMillis();
    }

    /**
     * Rebuild the ordered list of timeline and bin clips that still exist.
     */
    private void sortAutoClips(String order) {
        // Timeline clips come first in part order, then existing bin clips, each once; "timeline"
        // keeps that order.
        autoOrder = order;
        List<Path> all = new ArrayList<>();
        for (Montage.Part p : montage.parts)
            if (!all.contains(p.clipFile())) all.add(p.clipFile());
        for (String name : montage.bin) {
            Path clip = ClipWriter.clipsDir().resolve(name);
            if (!all.contains(clip) && Files.exists(clip)) all.add(clip);
        }
        switch (order) {
            // Oldest and newest sort by file name; hits sorts by hit count, most first, with ties
            // kept in list order.
            case "oldest" -> all.sort(Comparator.comparing(p -> p.getFileName().toString()));
            case "newest" -> all.sort(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed());
            case "hits" ->
                    all.sort(Comparator.comparingInt((Path p) -> HITS.getOrDefault(p, List.of()).size()).reversed());
            default -> {
            }
        }
        autoClips.clear();
        autoClips.addAll(all);
    }

    /**
     * Reaching the check page marks the guide as read and saves it, so later openings skip it.
     */
    private void nextPage(int to) {
        wizard = to;
        wizardPageAt = System.currentTimeMillis();
        if (to == STEP_CHECK && !FramebackConfig.get().autoEditGuideDone) {
            FramebackConfig.get().autoEditGuideDone = true;
            FramebackConfig.get().save();
        }
    }

    /**
     * Draws the wizard as a modal card over everything, one of its pages each frame.
     */
    private void drawWizard(Canvas c) {
        c.flush();
        // Dims the whole editor behind the card.
        c.rect(0, 0, width, height, 0, 0xC8000000);
        float w = Math.min(520, width - 40), h = Math.min(330, height - 40);
        float x = (width - w) / 2f, y = (height - h) / 2f;
        c.shadow(x, y, w, h, 14, 18, 0.5f);
        c.rect(x, y, w, h, 14, 0xFF1C1C20, 0xFF16161A);
        c.ring(x, y, w, h, 14, 0x22FFFFFF, 0x11FFFFFF);
        // The card itself swallows clicks so they do not reach the timeline below.
        wizardHitsFrom = hitRects.size();
        // The card's own area goes in first with an empty action, so clicks on it are swallowed
        // instead of reaching the timeline.
        hitRects.add(new float[]{x, y, w, h});
        hits.add(() -> {});
        float pad = 18, bottom = y + h - 30;
        long shown = System.currentTimeMillis() - wizardPageAt;

        if (wizard <= GUIDE_PAGES) {
            c.text(t("auto.guide.step", wizard, 3), x + pad, y + 18, 1, Style.ACCENT, false);
            c.text(t("auto.guide.title." + wizard), x + pad, y + 34, 1.5f, Style.TEXT, false);
            wrap(c, t("auto.guide.text." + wizard), x + pad, y + 54, w - pad * 2, Style.MUTED);
            drawExample(c, x + pad, y + 112, w - pad * 2, h - 160, wizard);
            for (int i = 1; i <= 3; i++) c.rect(x + w / 2f - 22 + (i - 1) * 16, bottom + 6, 8, 4, 2, i == wizard ? Style.ACCENT : 0x44FFFFFF);
            // Next enables 2.5 s after the page appears; until then it shows a countdown, (2) at
            // 1.2 s.
            boolean ready = shown > 2500;
            String next = wizard == GUIDE_PAGES ? t("auto.guide.got_it") : t("auto.next");
            button(c, ready ? next : next + " (" + (3 - shown / 1000) + ")", x + w - pad, bottom, Style.ACCENT, ready, () -> nextPage(wizard == GUIDE_PAGES ? STEP_CHECK : wizard + 1));
            if (wizard > 1) button(c, t("auto.back"), x + pad + c.width(t("auto.back"), 1) + 16, bottom, Style.CONTROL, true, () -> nextPage(wizard - 1));
            return;
        }

        // The check page needs a song, markers and at least one clip with hits; the main button
        // leads to whichever is missing first.
        if (wizard == STEP_CHECK) {
            c.text(t("auto.check.title"), x + pad, y + 24, 1.5f, Style.TEXT, false);
            boolean song = montage.music != null, marks = !montage.markers.isEmpty();
            float cy0 = y + 54;
            cy0 = checkRow(c, song, t(song ? "auto.check.song_ok" : "auto.check.song"), x + pad, cy0, w - pad * 2);
            cy0 = checkRow(c, marks, marks ? t("auto.check.markers_ok", montage.markers.size()) : t("auto.check.markers"), x + pad, cy0, w - pad * 2);
            long withHits = autoClips.stream().filter(p -> !HITS.getOrDefault(p, List.of()).isEmpty()).count();
            checkRow(c, withHits > 0, withHits > 0 ? t("auto.check.clips_ok", withHits) : t("auto.check.clips"), x + pad, cy0, w - pad * 2);
            button(c, t("auto.cancel"), x + pad + c.width(t("auto.cancel"), 1) + 16, bottom, Style.CONTROL, true, () -> wizard = 0);
            if (!song) button(c, t("music.add"), x + w - pad, bottom, Style.ACCENT, true, () -> { wizard = 0; pickMusic(); });
            else if (!marks) button(c, t("auto.check.go_mark"), x + w - pad, bottom, Style.ACCENT, true, () -> { wizard = 0; toast(t("auto.check.mark_hint")); });
            else button(c, t("auto.next"), x + w - pad, bottom, Style.ACCENT, withHits > 0, () -> nextPage(STEP_ORDER));
            c.text(t("auto.guide.again"), x + pad, bottom - 18, 1, Style.FAINT, false);
            // A small link under the checks reopens the guide.
            hit(x + pad, bottom - 24, c.width(t("auto.guide.again"), 1), 12f, () -> nextPage(1));
            return;
        }

        if (wizard == STEP_ORDER) {
            c.text(t("auto.order.title"), x + pad, y + 24, 1.5f, Style.TEXT, false);
            String[] orders = {"timeline", "oldest", "newest", "hits"};
            // A sort chip rebuilds and reorders the list.
            chips(c, t("auto.order.sort"), x + pad, y + 40, w - pad * 2, orders.length,
                    i -> t("auto.order." + orders[i]), i -> orders[i].equals(autoOrder), i -> sortAutoClips(orders[i]));
            float ly = y + 92, rowH = 18;
            float listH = h - 92 - 64;
            // Only as many clips as fit in the list area are shown.
            int fits = (int) (listH / rowH);
            int used = 0, beats = montage.markers.size();
            c.scissor(x, ly, x + w, ly + listH);
            for (int i = 0; i < autoClips.size() && i < fits; i++) {
                Path clip = autoClips.get(i);
                int n = HITS.getOrDefault(clip, List.of()).size();
                // A clip is used only if it has hits and is not skipped; clips without hits cannot
                // be ticked.
                boolean on = !autoSkip.contains(clip) && n > 0;
                float ry = ly + i * rowH;
                float box = keycap(c, x + pad, ry + 2, 12, 12, 3, on ? Style.ACCENT : 0xFF3A3A3C, n > 0);
                if (on) c.icon(Icon.CHECK, x + pad + 6, ry + 8 + box, 9, Style.TEXT);
                if (n > 0) hit(x + pad, ry + 2, 12, 12, () -> { if (!autoSkip.remove(clip)) autoSkip.add(clip); });
                c.text(when(clip), x + pad + 20, ry + 8, 1, on ? Style.TEXT : Style.FAINT, false);
                // Used clips take markers in list order; those past the last marker get none.
                String info = n == 0 ? t("auto.order.no_hits")
                        : !on ? t("auto.order.off")
                        : used < beats ? t("auto.order.marker", used + 1, n) : t("auto.order.no_marker");
                c.text(info, x + pad + 120, ry + 8, 1, on && used < beats ? Style.MUTED : Style.FAINT, false);
                if (on) used++;
                int pos = i;
                // The arrow buttons swap neighbours and mark the order as custom.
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
            // The style button cycles: mix, then each preset in turn, then none, then mix again.
            hit(sx, oy - 2, sw, 16, () -> {
                Presets[] all = Presets.values();
                if (autoMix) { autoMix = false; autoPreset = all[0]; }
                else if (autoPreset == null) autoMix = true;
                else autoPreset = autoPreset.ordinal() + 1 < all.length ? all[autoPreset.ordinal() + 1] : null;
            });
            // Flash toggle sits right of the style button.
            toggle(c, t("auto.order.flash"), autoFlash, sx + sw + 14, oy, () -> autoFlash = !autoFlash);
            button(c, t("auto.back"), x + pad + c.width(t("auto.back"), 1) + 16, bottom, Style.CONTROL, true, () -> nextPage(STEP_CHECK));
            // Next needs at least one used clip.
            button(c, t("auto.next"), x + w - pad, bottom, Style.ACCENT, used > 0, () -> nextPage(STEP_SURE));
            return;
        }

        c.text(t("auto.sure.title"), x + pad, y + 24, 1.5f, Style.TEXT, false);
        // The confirm page counts the clips that would be used, capped by the number of markers.
        long using = autoClips.stream().filter(p -> !autoSkip.contains(p) && !HITS.getOrDefault(p, List.of()).isEmpty()).count();
        wrap(c, t("auto.sure.text", Math.min(using, montage.markers.size()), montage.markers.size()), x + pad, y + 50, w - pad * 2, Style.MUTED);
        button(c, t("auto.back"), x + pad + c.width(t("auto.back"), 1) + 16, bottom, Style.CONTROL, true, () -> nextPage(STEP_ORDER));
        button(c, t("auto.sure.go"), x + w - pad, bottom, 0xFF8B5CF6, true, this::applyAutoEdit);
    }

    /**
     * A green check or red mark with wrapped text; returns y + 30 for the next row.
     */
    private float checkRow(Canvas c, boolean ok, String text, float x, float y, float w) {
        c.rect(x, y, 14, 14, 7, ok ? 0xFF2BB673 : 0xFF5A2328);
        if (ok) c.icon(Icon.CHECK, x + 7, y + 7, 9, Style.TEXT);
        else c.textCentered("!", x + 7, y + 7, 1, Style.TEXT, false);
        wrap(c, text, x + 22, y + 3, w - 22, ok ? Style.TEXT : Style.MUTED);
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

    /**
     * Greedy word wrap with 12-px lines; a single word wider than w gets a line of its own.
     */
    private void wrap(Canvas c, String text, float x, float y, float w, int color) {
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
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
        // A four-second looping scene: a waveform with bumps on three beats, and three clips whose
        // kills line up with them.
        c.rect(x, y, w, h, 10, 0xFF101013);
        double t = System.currentTimeMillis() % 4000 / 4000.0;
        float lx = x + 12, lw = w - 24, songY = y + h - 26, clipY = y + 16;
        float[] beats = {0.22f, 0.55f, 0.85f};
        // A fake waveform with bumps on the beats; decoration only.
        for (float px = 0; px < lw; px += 3) {
            double v = 0.25 + 0.2 * Math.sin(px * 0.21) + 0.15 * Math.sin(px * 0.07);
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
        // Page 1 shows a moving playhead pressing M; the later pages show the clips.
        if (page == 1) {
            float px = (float) (lx + lw * t);
            c.rect(px - 0.5f, clipY - 10, 1.5f, songY - clipY + 28, 0, Style.ACCENT);
            c.textCentered(t("auto.example.press_m"), px, clipY + 18, 1, Style.TEXT, true);
            return;
        }
        // Three clips that slide into place so each kill lands on a beat.
        float[] starts = {0f, 0.36f, 0.68f}, ends = {0.36f, 0.68f, 1f}, kills = {0.22f, 0.55f, 0.85f};
        // On page 2 the clips slide into place over the first 0.625 s of the loop; page 3 shows
        // them in place.
        float slide = page == 2 ? (float) Math.min(1, t * 1.6) : 1f;
        for (int i = 0; i < 3; i++) {
            float off = (1 - slide) * (i == 1 ? -0.12f : 0.09f);
            float cx = lx + lw * (starts[i] + off), cw = lw * (ends[i] - starts[i]) - 3;
            c.rect(cx, clipY, cw, 22, 5, 0xFF6E56CF);
            for (int k = 0; k < 4; k++) c.rect(cx + cw * (0.15f + k * 0.12f), clipY + 16, 1.5f, 4, 0, HIT);
            float kx = lx + lw * (kills[i] + off);
            c.rect(kx - 2, clipY + 2, 4, 18, 2, 0xFFFF4F6D);
            if (slide >= 1f) c.textCentered("☠", kx, clipY - 2, 1, 0xFFFF4F6D, true);
        }
        c.textCentered(t(page == 2 ? "auto.example.kill" : "auto.example.order"), x + w / 2, songY - 14, 1, Style.TEXT, true);
    }

    private void applyMix() {
        // Presets place effects around markers, so they need markers and parts.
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
        // The preset gets the markers, the song's beats from musicStart and the output length.
        p.apply(montage, montage.markers, MusicPreview.beats(montage.musicStart), total);
        changed();
        toast(t("preset.applied", t("fx.preset_" + p.id()), montage.markers.size()));
    }

    private void applyAutoEdit() {
        // Uses the ticked clips that have hits, in list order.
        List<Path> use = autoClips.stream()
                .filter(p -> !autoSkip.contains(p) && !HITS.getOrDefault(p, List.of()).isEmpty()).toList();
        // Speed ramps are requested for the mix and for presets that ramp.
        boolean ramp = autoMix || autoPreset != null && autoPreset.ramp;
        AutoEdit.Result r = AutoEdit.build(use, montage.markers, HITS, ramp);
        wizard = 0;
        // No result means nothing could be built; the montage stays as it was.
        if (r == null) { toast(t("auto.none")); return; }
        before();
        // The new parts replace the old ones, and presets are applied around their kill times.
        montage.parts = new ArrayList<>(r.parts());
        if (autoMix) Presets.mix(montage, r.kills(), MusicPreview.beats(montage.musicStart), montage.length());
        else if (autoPreset != null) autoPreset.apply(montage, r.kills(), MusicPreview.beats(montage.musicStart), montage.length());
        else Presets.clear(montage);
        // Outside the mix, cuts get the flash transition only while Flash is on.
        if (!autoMix) for (int i = 0; i + 1 < montage.parts.size(); i++)
            montage.parts.get(i).transition = autoFlash ? "flash" : null;
        // The old preview and selected parts no longer belong to the new parts list.
        previewPart = null;
        // The old preview and selection belong to the replaced parts and are dropped.
        selPart = null;
        changed();
        // Shows the new edit from the start.
        seek(0);
        toast(r.missed() > 0 ? t("auto.done_missed", r.used(), r.missed()) : t("auto.done_n", r.used()));
    }

    /**
     * Slows every part around its hits, then rebuilds effects: a zoom at each hit, a flash on each
     * cut and an 800-ms fade at the end when the output is over 1.5 s.
     */
    private void autoEdit() {
        before();
        for (var p : montage.parts) {
            List<Double> h = HITS.getOrDefault(p.clipFile(), List.of());
            if (!h.isEmpty()) p.rows = dev.frameback.edit.SlowMo.onHits(p.rows, h);
        }
        // Re-laid out before hitsOf reads the new edits.
        layout();
        montage.effects.removeIf(f -> true);
        for (int i = 0; i < montage.parts.size(); i++) {
            for (double h : hitsOf(i))
                montage.effects.add(new Montage.Fx("zoom", h, Montage.defaultLength("zoom")));
            if (i + 1 < montage.parts.size())
                montage.parts.get(i).transition = "flash";
        }
        if (total > 1500.0) montage.effects.add(new Montage.Fx("fade", total - 800.0, 800.0));
        montage.look = "vivid";
        changed();
        toast(t("auto.done"));
    }

    @Override
    public void removed() {
        // Restores the standard cursor if a resize or hand cursor was set.
        if (cursorNow != 0) setCursor(0);
        // The frame copy is kept while a clip loads or this screen is still shown, since loading
        // keeps the editor around.
        if (!loadingClip && frame != null && minecraft.gui.screen() != this) { frame.close(); frame = null; }
    }

    @Override
    public void onClose() {
        // Stops the ambience override and the music, releases both frame copies, saves, then
        // leaves the replay or shows the parent screen.
        Ambience.current = null;
        loadingClip = false;
        MusicPreview.close();
        // removed() runs while this is still the shown screen, so the frame copies are closed here.
        if (outgoing != null) { outgoing.close(); outgoing = null; }
        if (frame != null) { frame.close(); frame = null; }
        montage.save();
        ReplaySession s = ReplaySession.current();
        if (s != null) s.exit(); else minecraft.gui.setScreen(parent);
    }
}
