package dev.frameback.edit;

import com.mojang.blaze3d.platform.Window;

import dev.frameback.FramebackClient;
import dev.frameback.clip.ClipWriter;
import dev.frameback.compat.FrameCopy;
import dev.frameback.export.MontageExport;
import dev.frameback.replay.Clip;
import dev.frameback.replay.ClipReader;
import dev.frameback.replay.ReplaySession;
import dev.frameback.replay.SelfPlayback;
import dev.frameback.screen.LibraryScreen;
import dev.frameback.ui.Anim;
import dev.frameback.ui.render.Gfx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.biome.Biome;

/**
 * The montage timeline editor.
 */
public final class TimelineScreen extends Screen implements ReplayHost {
    private boolean controlsHidden;
    private boolean moreMenu;
    private float moreX;
    private int wizard;

    private final List<Path> autoClips = new ArrayList<>();
    private static final float TOP_H = 26, SIDE_W = 248, RULER_H = 12, FX_H = 20, TEXT_H = 18, LABEL_W = 58, EDGE = 4;
    /**
     * These are the playback speeds offered for a part, as multipliers of normal speed.
     */
    private static final float[] SPEEDS = {0.25f, 0.5f, 0.75f, 1, 1.5f, 2};
    private static final int VIDEO = 0xFF6E52FF, VIDEO_SEL = 0xFF8C76FF, HIT = 0xFFFFD60A;
    /** Hit times per clip file, loaded off the thread. */
    private static final Map<Path, List<Double>> HITS = new ConcurrentHashMap<>();

    private final Montage montage;
    private final Screen parent;
    private final Deque<Montage> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    private final Anim.Clock clock = new Anim.Clock();
    private Screen child;

    private double[] start = new double[0];
    private EditList[] edits = new EditList[0];
    private double total, pxPerMs, scrollMs;
    /** Frame the whole timeline instead of following a fixed-length window. */
    private boolean fit = true;
    /** The following window's length in ms. */
    private double viewLen = 10000;
    private Double selMarker;
    private float scrollbarY;
    private float sideX, sideW, viewX, viewW;
    private float videoH = 36, musicH = 30, trackX, trackW;
    private float rulerY, videoY, fxY, panelY, panelH, toolbarY;
    private double playhead;
    private boolean playing;
    private Montage.Part previewPart;
    private double pendingSource = -1;
    /** Load the preview on the first tick. */
    private boolean wantPreview = true;
    private static boolean loadingClip;
    private static boolean switching;
    private Path loadedClip;
    private Path browsing;
    private FrameCopy outgoing;

    /** A logical pixel in real pixels; every size is in it. */
    private float unit = 1;
    private float k = 1;
    private long lastNanos = System.nanoTime();
    private FrameCopy frame;
    private static boolean uiPass;

    private Montage.Part selPart;
    private Montage.Fx selFx;
    private Montage.Part selTr;
    private Montage.Text selText;
    private boolean selMusic, typing;
    private float textY, musicY;
    private boolean snapping = true;
    private int tab;
    private List<Path> library = List.of();
    private float libraryScroll;

    private enum Drag { NONE, SLIDER, TEXT_POS, MARKER, SCROLLBAR, NEW_CLIP, NEW_FX, NEW_TRANSITION, MOVE_PART, TRIM_LEFT, TRIM_RIGHT, MOVE_FX, FX_LEFT, FX_RIGHT, MOVE_TEXT, TEXT_LEFT, TEXT_RIGHT, PLAYHEAD, SPLIT_SIDE, SPLIT_TIMELINE, MOVE_PANEL }
    private Drag drag = Drag.NONE;
    private Object payload;
    private double downX, downMs, mouseX, mouseY;
    private double[] origRow;
    private boolean ripple;
    private double origLen, origGapSelf, origGapNext;
    private float sliderX, sliderW, sliderY;
    private float[] previewRect;
    private final Map<Montage.Text, float[]> textRects = new IdentityHashMap<>();
    private final float[] textAt = new float[2];
    private DoubleConsumer slider;
    private double origStart, origLength;
    private boolean exportMenu;
    private final List<float[]> hitRects = new ArrayList<>();
    private final List<Runnable> hits = new ArrayList<>();
    private String toast;
    private long toastUntil;
    private int devTicks;
    private Object[] tooltip;
    private static final float KEY_DEPTH = 2;

    public TimelineScreen(Montage montage, Screen parent) {
        super(Component.literal(montage.name));
        this.montage = montage;
        this.parent = parent;
        layout();
        for (Montage.Part p : montage.parts) loadHits(p.clipFile());
        MusicPreview.prepare(montage.music);
    }

    private static String t(String key, Object... a) {
        // All texts of this screen share the "frameback.timeline." key prefix.
        return Component.translatable("frameback.timeline." + key, a).getString();
    }

    @Override protected void init() {
        Window win = Minecraft.getInstance().getWindow();
        int gs = Gfx.guiScale();
        // Unit is the gui scale, lowered when the window is under 640x400 logical pixels, and
        // never below 1. For example, gui scale 3 in a 1920x1080 window gives min(3, 2.7) = 2.7.
        unit = Math.max(1, Math.min(gs, Math.min(win.getWidth() / 640f, win.getHeight() / 400f)));
        // K converts gui-scaled pixels to this screen's logical pixels. In the example above, k =
        // 3 / 2.7 ≈ 1.11, so a 640-wide gui becomes about 711 units wide.
        k = gs / unit;
        width = (int) (width * k);
        height = (int) (height * k);
        // Fill an empty bin from the clips already on the timeline.
        if (montage.bin.isEmpty()) {
            // Only clips missing from the bin are added, so each clip name appears once.
            for (Montage.Part p : montage.parts) if (!montage.bin.contains(p.clip)) montage.bin.add(p.clip);
            // The montage is saved only when the bin actually gained entries.
            if (!montage.bin.isEmpty()) montage.save();
        }
        // Bin entries whose file no longer exists in the clips folder are left out of the library.
        library = montage.bin.stream().map(n -> ClipWriter.clipsDir().resolve(n)).filter(Files::exists).toList();
    }

    /** Opens the library picker and adds the chosen clips to the bin. */
    private void importClips() {
        minecraft.gui.setScreen(LibraryScreen.picker(this, clips -> {
            // One snapshot covers the whole batch, so a single undo removes every imported clip.
            before();
            for (Path c : clips) if (!montage.bin.contains(c.getFileName().toString())) montage.bin.add(c.getFileName().toString());
            changed();
            minecraft.gui.setScreen(this);
        }));
    }

    @Override public Screen child() { return child; }

    @Override public void setChild(Screen screen) {
        // The old child is released only when it is actually replaced, not when it is set again.
        if (child != null && child != screen) child.removed();
        child = screen;
        if (screen != null) initChild(screen);
    }

    private void initChild(Screen screen) {
        // Children are sized in gui-scaled pixels, not in this screen's enlarged logical size.
        int w = minecraft.getWindow().getGuiScaledWidth();
        int h = minecraft.getWindow().getGuiScaledHeight();
        screen.init(w, h);
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean shouldCloseOnEsc() { return false; }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {}

    // ---- layout & edits ----

    private void layout() {
        int n = montage.parts.size();
        start = new double[n];
        edits = new EditList[n];
        // Each part starts after its own gapBefore plus everything before it. For example, gaps 0
        // and 500 with lengths 2000 and 3000 give starts 0 and 2500, and a total of 5500.
        double at = 0;
        for (int i = 0; i < n; i++) {
            at += montage.parts.get(i).gapBefore;
            start[i] = at;
            edits[i] = montage.parts.get(i).edit();
            at += edits[i].outputLength();
        }
        total = at;
        // A shorter timeline after an edit must not leave the playhead past its end.
        playhead = Math.max(0, Math.min(playhead, total));
    }

    private int partAt(double t) {
        // This scans from the end, so a time inside a gap belongs to the part before the gap. A
        // time before the first start, or an empty timeline, gives 0.
        for (int i = start.length - 1; i >= 0; i--) if (t >= start[i]) return i;
        return 0;
    }

    private int gapAt(double t) {
        for (int i = 0; i < start.length; i++) {
            double g = montage.parts.get(i).gapBefore;
            // The gap is half-open, so a time equal to start[i] is in part i, not in its gap.
            if (g > 0 && t >= start[i] - g && t < start[i]) return i;
        }
        return -1;
    }

    private int indexOf(Montage.Part p) {
        // Parts are compared by identity, so an equal copy is not found. A null argument or an
        // unknown part gives -1.
        for (int i = 0; i < montage.parts.size(); i++) if (montage.parts.get(i) == p) return i;
        return -1;
    }

    private void before() {
        // This must be called before the montage is mutated, since it snapshots the state the undo
        // returns to.
        undo.push(montage.copy());
        // Push adds at the front, so removeLast drops the oldest snapshot once there are more than
        // 100.
        if (undo.size() > 100) undo.removeLast();
        // Any new edit invalidates the redo history.
        redo.clear();
    }

    private void changed() {
        // Layout must run before anything reads start, edits or total for the new state.
        layout();
        montage.save();
        MusicPreview.prepare(montage.music);
    }

    private void undo(boolean back) {
        Deque<Montage> from = back ? undo : redo, to = back ? redo : undo;
        if (from.isEmpty()) return;
        // The current state goes onto the opposite stack first, so the step can be reversed again.
        to.push(montage.copy());
        montage.restore(from.pop());
        // Selections refer to parts of the replaced state, so they are cleared.
        selPart = null;
        selFx = null;
        selTr = null;
        previewPart = null;
        changed();
    }

    private void toast(String s) {
        toast = s;
        // A toast stays visible for 1.6 seconds.
        toastUntil = System.currentTimeMillis() + 1600;
    }

    /** Reads the clip's hit events in the background; an empty list stands in until then. */
    private void loadHits(Path clip) {
        // The empty placeholder is stored before the read starts, so later calls for the same clip
        // do not start a second read. After a failed read it stays empty and is not retried.
        if (HITS.containsKey(clip)) return;
        HITS.put(clip, List.of());
        CompletableFuture.runAsync(() -> {
            try {
                Clip c = ClipReader.read(clip);
                List<Double> out = new ArrayList<>();
                SelfPlayback self = c.self();
                // event type 6 is a hit
                for (int i = 0; i < self.eventCount(); i++) if (self.eventType(i) == 6) out.add(self.eventTime(i));
                HITS.put(clip, out);
            } catch (Exception e) {
                FramebackClient.LOGGER.debug("Frameback: no hits for {}", clip, e);
            }
        });
    }

    /** Hits of part i, in timeline ms; hits cut out of the edit are dropped. */
    private List<Double> hitsOf(int i) {
        List<Double> out = new ArrayList<>();
        EditList e = edits[i];
        for (double h : HITS.getOrDefault(montage.parts.get(i).clipFile(), List.of())) {
            List<EditList.Segment> segs = e.segments();
            // A hit counts only inside a segment, half-open at its end. It is mapped through that
            // segment's output position, then offset by the part's start.
            for (int k = 0; k < segs.size(); k++) if (h >= segs.get(k).start && h < segs.get(k).end) { out.add(start[i] + e.outputAt(k, h)); break; }
        }
        return out;
    }

    @Override public void tick() {
        // The first preview waits until there is a part and no export runs. Until then it is
        // retried every tick.
        if (wantPreview && !montage.parts.isEmpty() && !MontageExport.running()) {
            wantPreview = false;
            showAt(playhead, playing);
        }
        // Each enabled dev hook increments the same devTicks counter. With several hooks enabled,
        // their tick thresholds arrive sooner.
        if (Boolean.getBoolean("frameback.dev.montageSeek") && start.length > 1) devSeek(++devTicks);
        // This seek fires once, on tick 60, to the millisecond given by the property.
        if (System.getProperty("frameback.dev.montageAt") != null && ++devTicks == 60) seek(Integer.getInteger("frameback.dev.montageAt").intValue());
        if ("ops".equals(System.getProperty("frameback.dev.tlSelect"))) devOps(++devTicks);
        if (Boolean.getBoolean("frameback.dev.tlLayout")) devLayout(++devTicks);
        if (Boolean.getBoolean("frameback.dev.rewind")) {
            devTicks++;
            double[] to = {8000, 1000, 6000, 500};
            // This seeks at ticks 100, 160, 220 and 280, taking targets 0 through 3 in turn.
            if (devTicks >= 100 && devTicks % 60 == 40 && (devTicks - 100) / 60 < to.length) {
                seek(to[(devTicks - 100) / 60]);
                FramebackClient.LOGGER.info("[dev] rewind to {}", to[(devTicks - 100) / 60]);
            }
        }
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
                    // This is the latest hit in the clip, or -1 when the clip has none.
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
            if (++devTicks == 100) importClips();
            if (devTicks == 300) {
                FramebackClient.LOGGER.info("[dev] import: bin={} shown={} screen={} replay={}",
                        montage.bin.size(), library.size(), minecraft.gui.screen() == this,
                        ReplaySession.current() != null && ReplaySession.current().ready());
            }
        }
    }

    private void devOps(int t) {
        Supplier<String> parts = () -> montage.parts.stream().map(x -> x.clipFile().getFileName().toString().substring(5, 16)).toList().toString();
        try {
            switch (t) {
                case 120: {
                    before();
                    // This appends the last library entry as a new part. Its hits are loaded so
                    // they show once read.
                    Montage.Part p = Montage.partOf(library.get(library.size() - 1));
                    montage.parts.add(montage.parts.size(), p);
                    loadHits(p.clipFile());
                    selPart = p;
                    changed();
                    FramebackClient.LOGGER.info("[dev] ops add: {}", parts.get());
                    break;
                }
                case 220: {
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
                case 700:
                    if (playing) togglePlay();
                    selPart = montage.parts.get(0);
                    // The split happens at the middle of the first part.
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
                case 1020:
                    tab = 1;
                    controlsHidden = true;
                    payload = "fx:shake";
                    drag = Drag.NEW_FX;
                    // This drops a shake effect at 1500 ms on the effects row, as if it had been
                    // dragged there.
                    devRelease(msToX(1500), fxY + 6);
                    FramebackClient.LOGGER.info("[dev] ops effect: {}", montage.effects.stream().map(f -> f.type).toList());
                    break;
                case 1100:
                    tab = 2;
                    controlsHidden = true;
                    payload = "tr:fade";
                    drag = Drag.NEW_TRANSITION;
                    // This drops a fade on the boundary where the second part starts.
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
        // Dividing by k turns this screen's logical coordinates back into the gui-scaled ones a
        // mouse event carries. This is the inverse of the width and height scaling in init.
        mouseReleased(new MouseButtonEvent(x / k, y / k, new MouseButtonInfo(0, 0)));
    }

    public void devTab(int t) {
        tab = t;
    }

    public void devSelect(String what) {
        // The digit after "tab" is the tab index, so "tab2" gives 2.
        if (what.startsWith("tab")) { tab = what.charAt(3) - '0'; return; }
        if (what.equals("ops")) return;
        if (what.equals("more")) {
            selPart = montage.parts.get(0);
            moreMenu = true;
            moreX = Float.MAX_VALUE;
            // This ensures there is at least one marker to show.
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
        // This makes sixty seeks in 50 ms steps across the start of the second part, all in one
        // tick.
        if (t == 100) for (int k = 0; k < 60; k++) seek(start[1] + k * 50);
        if (t == 300) {
            // This starts playback 3000 ms before the second part, so the switch between clips
            // happens while playing.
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
}
