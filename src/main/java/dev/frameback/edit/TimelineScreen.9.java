package dev.frameback.edit;

import dev.frameback.FramebackConfig;
import dev.frameback.clip.ClipWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleConsumer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class TimelineScreen extends Screen implements ReplayHost {

    private final Montage montage;
    private final Deque<Montage> undo = new ArrayDeque<>();
    private double[] start = new double[0];
    private EditList[] edits = new EditList[0];
    private double total;
    private double pxPerMs;
    private double scrollMs;
    private double viewLen = 10000.0;
    private Double selMarker;
    private float videoH = 36.0F;
    private float trackX;
    private float trackW;
    private float rulerY;
    private float videoY;
    private double playhead;
    private boolean playing;
    private boolean wantPreview = true;
    private float k = 1.0F;
    private Montage.Part selPart;
    private Montage.Fx selFx;
    private Montage.Part selTr;
    private Montage.Text selText;
    private boolean selMusic;
    private boolean typing;
    private float textY;
    private boolean snapping = true;

    /**
     * Selected left-panel tab: 0 clip library, 1 effects, 3 ambience, others transitions.
     */
    private int tab;

    /**
     * Clip library listed in tab 0.
     */
    private List<Path> library = List.of();
    private float libraryScroll;

    private enum Drag {
        NONE, SLIDER, TEXT_POS, MARKER,
        SCROLLBAR, NEW_CLIP, NEW_FX, NEW_TRANSITION, MOVE_PART, TRIM_LEFT, TRIM_RIGHT,
        MOVE_FX, FX_LEFT, FX_RIGHT, MOVE_TEXT, TEXT_LEFT, TEXT_RIGHT, PLAYHEAD,
        SPLIT_SIDE, SPLIT_TIMELINE, MOVE_PANEL
    }

    private Drag drag = Drag.NONE;
    /**
     * Item being dragged: a clip path, an effect or transition id, or a part.
     */
    private Object payload;
    private double downX, downMs, mouseX, mouseY;
    private double[] origRow;
    private boolean ripple;
    private double origLen, origGapSelf, origGapNext;

    private float sliderX, sliderW;
    private float[] previewRect;
    /**
     * Unclamped text position while dragging.
     */
    private final float[] textAt = new float[2];
    private DoubleConsumer slider;

    private double origStart, origLength;

    /**
     * Post-export popup.
     */
    private boolean exportMenu;
    /**
     * Small status/toast line.
     */
    private String toast;

    private float ambienceHeight;
    private boolean controlsHidden;
    private float controlsScroll, controlsMax;

    private boolean moreMenu;

    // --- auto-edit wizard ---
    /**
     * 0 closed, 1-3 guide pages, 4 clip picker.
     */
    private int wizard;
    private long wizardPageAt;

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        double mx = e.x() * k, my = e.y() * k;
        dx *= k;
        dy *= k;
        mouseX = mx;
        mouseY = my;
        double deltaMs = snap(xToMs(mx)) - downMs;
        switch (drag) {
            case SLIDER -> slider.accept(Math.max(0, Math.min(1, (mx - sliderX) / sliderW)));
            case TEXT_POS -> {
                if (previewRect != null && selText != null) {
                    // The pixel delta becomes a fraction of the preview size. For example, 40 px
                    // over a 400 px wide preview is 0.1. textAt keeps the unclamped sum, so
                    // dragging past an edge and back stays under the pointer.
                    textAt[0] += (float) (dx / previewRect[2]);
                    textAt[1] += (float) (dy / previewRect[3]);
                    // Snap to center so text sits exactly centered.
                    float nx = Math.max(0, Math.min(1, textAt[0]));
                    float ny = Math.max(0, Math.min(1, textAt[1]));
                    // Within 0.02 of the middle, the position snaps to exactly 0.5.
                    selText.x = Math.abs(nx - 0.5f) < 0.02f ? 0.5f : nx;
                    selText.y = Math.abs(ny - 0.5f) < 0.02f ? 0.5f : ny;
                }
            }
            case MARKER -> {
                // The marker is found by value, so selMarker is updated to the new value for the
                // next drag event to find it. If several markers share a value, the first one
                // moves.
                int i = montage.markers.indexOf(selMarker);
                if (i >= 0) {
                    double to = Math.max(0, xToMs(mx));
                    montage.markers.set(i, to);
                    selMarker = to;
                }
            }
            // The pixel delta is converted by the visible span. For example, 5 px on a 500 px
            // track showing 10000 ms scrolls 100 ms.
            case SCROLLBAR -> scrollMs += dx / trackW * viewLen;
            case TRIM_LEFT -> {
                var row = selPart.rows.get(0);
                // The timeline delta is scaled by row[2] into row units. For example, deltaMs 100
                // with row[2] 2 moves row[0] by 200. At least 200 units are always kept before
                // row[1].
                row[0] = Math.max(selPart.min, Math.min(row[1] - 200, origRow[0] + deltaMs * row[2]));
                if (!ripple) {
                    // Without ripple, the part may only grow into the gap before it. Any extra
                    // growth is pushed back onto row[0]. For example, with a 300 ms gap and 500 ms
                    // of growth, row[0] moves back by 200 × row[2] and gapBefore becomes 0.
                    // Shrinking widens the gap, so later parts keep their place.
                    double grew = selPart.length() - origLen;
                    if (grew > origGapSelf) {
                        row[0] += (grew - origGapSelf) * row[2];
                        grew = origGapSelf;
                    }
                    selPart.gapBefore = Math.max(0, origGapSelf - grew);
                }
                layout();
            }
            case TRIM_RIGHT -> {
                var row = selPart.rows.get(selPart.rows.size() - 1);
                row[1] = Math.min(selPart.max, Math.max(row[0] + 200, origRow[1] + deltaMs * row[2]));
                int i = indexOf(selPart);
                // The last part has no next gap to consume, so its right edge grows freely even
                // without ripple.
                if (!ripple && i >= 0 && i + 1 < montage.parts.size()) {
                    Montage.Part next = montage.parts.get(i + 1);
                    double grew = selPart.length() - origLen;
                    if (grew > origGapNext) {
                        // Growth past the next part's gap is taken back from row[1], so the
                        // following part never shifts.
                        row[1] -= (grew - origGapNext) * row[2];
                        grew = origGapNext;
                    }
                    next.gapBefore = Math.max(0, origGapNext - grew);
                }
                layout();
            }
            // Moving uses the raw pointer offset from downX before snapBlock. The start is held in
            // [0, total - length], and it falls back to 0 when the effect is longer than total.
            case MOVE_FX -> selFx.start = Math.max(0, Math.min(total - selFx.length, snapBlock(origStart + (mx - downX) / pxPerMs, selFx.length)));
            case FX_LEFT -> {
                double end = origStart + origLength;
                // The end stays fixed and at least 80 ms of effect remains.
                selFx.start = Math.max(0, Math.min(end - 80, origStart + deltaMs));
                selFx.length = end - selFx.start;
            }
            case FX_RIGHT -> selFx.length = Math.max(80, origLength + deltaMs);
            case MOVE_TEXT -> selText.start = Math.max(0, Math.min(total - selText.length, snapBlock(origStart + (mx - downX) / pxPerMs, selText.length)));
            case TEXT_LEFT -> {
                double end = origStart + origLength;
                // Text blocks keep a 200 ms minimum instead of the 80 ms used for effects.
                selText.start = Math.max(0, Math.min(end - 200, origStart + deltaMs));
                selText.length = end - selText.start;
            }
            case TEXT_RIGHT -> selText.length = Math.max(200, origLength + deltaMs);
            case PLAYHEAD -> seek(snap(xToMs(mx)));
            case SPLIT_SIDE, SPLIT_TIMELINE -> dragLayout(mx, my);
            default -> {
            }
        }
        return drag != Drag.NONE;
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        double mx = e.x() * k, my = e.y() * k;
        Drag was = drag;
        // Drag is cleared before any early return, so no branch leaves a drag active.
        drag = Drag.NONE;
        if (was == Drag.SPLIT_SIDE || was == Drag.SPLIT_TIMELINE || was == Drag.MOVE_PANEL) {
            releaseLayout(was, mx);
            return true;
        }
        // These edits were applied live during the drag, so release only reports the change.
        if (was == Drag.SLIDER || was == Drag.TEXT_POS || was == Drag.MARKER) {
            changed();
            return true;
        }
        // An 8 px margin above and below the tracks still counts as a drop on them.
        boolean overVideo = my >= videoY - 8 && my <= videoY + videoH + 8 && mx >= trackX;
        boolean overTracks = my >= videoY - 8 && my <= textY + 18 + 8 && mx >= trackX;
        switch (was) {
            case NEW_CLIP -> {
                if (!overVideo) return true;
                try {
                    Montage.Part p = Montage.partOf((Path) payload);
                    before();
                    // before() runs only after partOf succeeds, so a clip that fails to load
                    // leaves the undo stack unchanged.
                    montage.parts.add(insertIndex(mx), p);
                    loadHits(p.clipFile());
                    selPart = p;
                    changed();
                    if (montage.parts.size() == 1) wantPreview = true;
                } catch (IOException ex) {
                    toast(t("cant_load"));
                }
            }
            case NEW_FX -> {
                if (!overTracks || montage.parts.isEmpty()) return true;
                // The first three characters of the payload id are dropped to get the type.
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
                Montage.Fx fx = new Montage.Fx(type, Math.max(0, Math.min(total, xToMs(mx))), Montage.defaultLength(type));
                montage.effects.add(fx);
                clearSelection();
                selFx = fx;
                changed();
            }
            case NEW_TRANSITION -> {
                if (!overVideo) return true;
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
                    // A seek happens only when the playhead is outside this part, so clicking
                    // inside a part keeps the current position.
                    if (i >= 0 && (playhead < start[i] || playhead > start[i] + edits[i].outputLength()))
                        seek(start[i]);
                    return true;
                }
                int to = insertIndex(mx), from = indexOf(p);
                // Removing p from before the target shifts the later indices down by one. For
                // example, from 1 and insertIndex 4 gives a final index of 3.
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
                // After a trim, re-seeking to the same time refreshes what sits under the
                // playhead.
                if (was == Drag.TRIM_LEFT || was == Drag.TRIM_RIGHT) seek(playhead);
            }
            default -> {
            }
        }
        return was != Drag.NONE;
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        mx *= k;
        my *= k;
        if (wizard > 0) return true; // wizard is modal
        if (overSide(mx, my) && controls() && !controlsHidden) {
            // Each scroll step moves 24 px. Positive sy scrolls toward the top.
            controlsScroll = (float) Math.max(0, Math.min(controlsMax, controlsScroll - sy * 24));
            return true;
        }
        if (overSide(mx, my) && (!controls() || controlsHidden)) {
            // Row heights are 44 px for library rows and 33 px for effects and transitions. The
            // ambience tab uses its measured height.
            float rows = tab == 0 ? library.size() * 44f : tab == 3 ? ambienceHeight
                    : (tab == 1 ? FX_ITEMS.length : Montage.TRANSITIONS.length) * 33f;
            float max = Math.max(0, rows - (listBottom() - listTop()));
            libraryScroll = (float) Math.max(0, Math.min(max, libraryScroll - sy * 24));
            return true;
        }
        boolean zoomKey = down(GLFW.GLFW_KEY_LEFT_CONTROL) || down(GLFW.GLFW_KEY_LEFT_SUPER);
        if (my >= rulerY) {
            // The factors 1.25 and 0.8 are inverses, so zooming in and then out restores the same
            // scale.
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
        if (wizard > 0) {
            // Escape closes only the clip picker. Guide pages ignore it, and every key is
            // swallowed while the wizard is open.
            if (key == GLFW.GLFW_KEY_ESCAPE && wizard > 3) wizard = 0;
            return true;
        }
        // While typing, every key is consumed. Characters arrive through charTyped.
        if (typing && selText != null) {
            if (key == GLFW.GLFW_KEY_BACKSPACE && !selText.text.isEmpty())
                selText.text = selText.text.substring(0, selText.text.length() - 1);
            else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_ESCAPE) { typing = false; changed(); }
            return true;
        }
        switch (key) {
            case GLFW.GLFW_KEY_SPACE -> togglePlay();
            // Each press steps one export frame, or 30 frames with Shift. At 30 fps that is about
            // 33.3 ms, or 1000 ms.
            case GLFW.GLFW_KEY_LEFT -> seek(playhead - 1000.0 / FramebackConfig.get().exportFps * (shift ? 30 : 1));
            case GLFW.GLFW_KEY_RIGHT -> seek(playhead + 1000.0 / FramebackConfig.get().exportFps * (shift ? 30 : 1));
            case GLFW.GLFW_KEY_DOWN -> jump(1);
            case GLFW.GLFW_KEY_UP -> jump(-1);
            case GLFW.GLFW_KEY_HOME -> seek(0);
            case GLFW.GLFW_KEY_END -> seek(total);
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                // A selected marker is deleted before any other selection.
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
                // Ctrl+Shift+Z behaves the same as Ctrl+Y.
                if (mod) undo(!shift);
            }
            case GLFW.GLFW_KEY_Y -> {
                if (mod) undo(false);
            }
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
        return GLFW.glfwGetKey(windowHandle(), key) == GLFW.GLFW_PRESS;
    }

    public boolean charTyped(CharacterEvent e) {
        String typed = Character.toString(e.codepoint());
        // The limit is checked before appending, so a two-char codepoint can take the text to 61
        // chars. The default text is replaced by the first typed character.
        if (typing && selText != null && selText.text.length() < 60) {
            if (selText.text.equals(t("text.default"))) selText.text = "";
            selText.text += typed;
            return true;
        }
        return false;
    }

    // --- actions ---

    private static final Map<Path, List<Double>> HITS = new ConcurrentHashMap<>();

    private void pickMusic() {
        String file = TinyFileDialogs.tinyfd_openFileDialog(t("music.pick"), null, null, null, false);
        // Cancelling the dialog returns null, so no undo step is recorded.
        if (file == null) return;
        before();
        montage.music = file;
        selMusic = true;
        changed();
    }

    // --- auto-edit wizard ---

    /**
     * Clips offered to the auto edit, in the chosen order.
     */
    private final List<Path> autoClips = new ArrayList<>();
    /**
     * Clips the auto edit must leave out.
     */
    private final Set<Path> autoSkip = new HashSet<>();
    private Presets autoPreset = Presets.IMPACT;
    private boolean autoMix = true, autoFlash = true;
    private String autoOrder = "timeline";

    private void openAutoEdit() {
        // Hit lists for bin clips are loaded first so the "hits" order has counts to sort by.
        for (Path clip : montage.bin.stream().map(n -> ClipWriter.clipsDir().resolve(n)).toList())
            loadHits(clip);
        playing = false;
        MusicPreview.stop();
        autoClips.clear();
        autoSkip.clear();
        sortAutoClips("timeline");
        // The guide pages are shown only until the guide has been completed once. After that the
        // wizard opens on the clip picker.
        wizard = FramebackConfig.get().autoEditGuideDone ? 4 : 1;
        wizardPageAt = System.currentTimeMillis();
    }

    /**
     * Rebuild the ordered list of timeline and bin clips that still exist.
     */
    private void sortAutoClips(String order) {
        autoOrder = order;
        List<Path> all = new ArrayList<>();
        for (Montage.Part p : montage.parts)
            if (!all.contains(p.clipFile())) all.add(p.clipFile());
        for (String name : montage.bin) {
            Path clip = ClipWriter.clipsDir().resolve(name);
            if (!all.contains(clip) && Files.exists(clip)) all.add(clip);
        }
        switch (order) {
            // The sort is stable, so clips with equal keys keep the timeline-then-bin order.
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

    private void nextPage(int to) {
        wizard = to;
        wizardPageAt = System.currentTimeMillis();
        // The guide flag is saved once, on first reaching the picker.
        if (to == 4 && !FramebackConfig.get().autoEditGuideDone) {
            FramebackConfig.get().autoEditGuideDone = true;
            FramebackConfig.get().save();
        }
    }
}
