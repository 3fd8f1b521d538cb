/*
 * Hosts a live replay as its child screen and draws an editing dock over it, where a clip's cut
 * list can be split, trimmed, deleted, sped up and exported. Each frame, extractRenderState reads
 * the theme colours and calls drive, which keeps the replay clock inside the kept segments and
 * maps it to output time. It then renders the child, runs layout and redraws every widget while
 * rebuilding the hits list, so a click runs the topmost widget drawn in the previous frame. Edits
 * go through apply, which snapshots the list for undo and writes it through saver. Trims preview
 * on a copy and are committed once, on release. The playhead is always in output milliseconds, and
 * EditList converts between output and source time.
 */
package dev.frameback.edit;

import com.mojang.blaze3d.platform.InputConstants;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.export.BlurPresets;
import dev.frameback.export.Exports;
import dev.frameback.replay.Clip;
import dev.frameback.replay.ClipReader;
import dev.frameback.replay.ReplaySession;
import dev.frameback.screen.LibraryScreen;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Icon;
import dev.frameback.ui.Island;
import dev.frameback.ui.Theme;
import dev.frameback.ui.render.Spring;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Implementing ReplayHost lets the replay session hand its screen over as this screen's child,
 * which is drawn underneath the editor's chrome.
 */
public final class EditorScreen extends Screen implements ReplayHost {
    /**
     * These colours are written from Theme.current() at the start of every frame, and every draw
     * helper reads them, so a theme change shows up on the next frame.
     */
    private static int DOCK, PANEL, RAISED, RAISED_HOVER;
    private static int LINE, TEXT, MUTED, FAINT;
    private static int ACCENT, ACCENT_DEEP, ACCENT_WARM;
    /**
     * Both ends of the segment fill's vertical gradient; they are equal, so the fill is one flat
     * colour.
     */
    private static final int VIDEO_TOP = 0xFF5B4BD6, VIDEO_BOTTOM = 0xFF5B4BD6;
    /**
     * Colour for non-1× speed badges and the active non-1× speed chip.
     */
    private static final int SPEED = 0xFFFFB020;

    /**
     * SELECT lets track clicks select segments or grab their edges for trimming, while RAZOR makes
     * a track click split at the cursor's output time.
     */
    private enum Tool { SELECT, RAZOR }

    /** Top bar height and the timeline's side margin. */
    private static final float TOP_H = 24f, SIDE = 10f;
    /** How long without input before the dock hides during playback. */
    private static final long IDLE_MS = 1600L;

    /**
     * Clip path, used for the filmstrip, the default saver, the export and the name shown in the
     * top bar.
     */
    private final Path file;
    private final Clip clip;
    /**
     * The live edit list. apply's change mutates it in place, while undo, redo, trim previews and
     * rejected changes swap in a different object, so other code must not hold on to an old
     * reference.
     */
    private EditList edit;

    // Undo/redo hold whole copies of the edit list.
    private final Deque<EditList> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    /**
     * Thumbnail atlas for the tracks; it is closed on exit, after an export leaves the screen, or
     * when a frame finds no replay session.
     */
    private final Filmstrip strip;

    private Tool tool = Tool.SELECT;
    /**
     * Holds a segment id rather than an index; indexOfId resolves it on each use, and -1 (or an id
     * that no longer exists) makes actions fall back to the segment under the playhead.
     */
    private int selectedId = -1;

    /**
     * Output time excludes cuts and includes speed changes; source time is the replay's own clock.
     */
    private double playhead;                        // OUTPUT ms
    /**
     * -1 means no seek is pending; otherwise it holds the source time seekOut asked for, and drive
     * ignores the clock until it gets within 40 ms of it, while the loading dim is shown.
     */
    private double pendingSource = -1;              // settling after an edit-forced seek

    /**
     * The replay screen, rendered first each frame with its cursor parked off-screen.
     */
    private Screen child;

    // Timeline viewport — animated like a real timeline.
    private float pxPerMs;
    /**
     * Target scroll offset in output ms. layout clamps it and feeds it to the scroll spring, and
     * xOf and timeAt use the springs' current values, not these targets.
     */
    private float scrollMs;
    /**
     * Spring values are what drawing and hit-testing read, so the visible timeline eases toward
     * pxPerMs and scrollMs.
     */
    private final Spring zoom = Anim.smooth(0f), scroll = Anim.smooth(0f);
    /**
     * The first layout snaps both springs to the fit view so the timeline doesn't animate in from
     * zero zoom.
     */
    private boolean zoomInitialised;
    /**
     * Cleared by zoomBy and set again by the Fit menu row or the backslash key.
     */
    private boolean fitMode = true;                 // following the whole video

    // Show/hide animations.
    private final Spring dock = Anim.bouncy(0f);    // top bar, toolbar + timeline tracks
    /**
     * 0 when paused and 1 when playing; the play button morphs its glyph along this value.
     */
    private final Spring play = Anim.bouncy(0f);
    /**
     * Keyed by segment id: [0] animates the segment's output start and [1] its output length, so
     * surviving segments slide when a neighbour is split or deleted.
     */
    private final Map<Integer, Spring[]> segAnim = new HashMap<>();
    /**
     * Per-segment hover lift, keyed by id like segAnim; both maps drop ids that are no longer in
     * the list each frame.
     */
    private final Map<Integer, Spring> segHover = new HashMap<>();
    /**
     * Ghosts are deleted segments fading out, and flashes mark fresh split points; each list drops
     * its entries once they finish.
     */
    private final List<Ghost> ghosts = new ArrayList<>();
    private final List<Flash> flashes = new ArrayList<>();
    /**
     * Hover springs keyed by a button id string. Targets are set while drawing and the springs
     * step once per frame in extractRenderState.
     */
    private final Map<String, Spring> buttonHover = new HashMap<>();

    private final Anim.Clock clock = new Anim.Clock();
    /**
     * Seconds accumulated from the frame clock; it drives the loading pulse and the theme effect.
     */
    private float time;

    private String toast = "";
    private final Spring toastShow = Anim.bouncy(0f);
    /**
     * Wall-clock ms after which the toast spring is sent back to zero.
     */
    private long toastUntil;

    /**
     * Refreshed by mouse moves, clicks, drags, scrolls and key presses; the dock auto-hides
     * IDLE_MS after the last one while playing.
     */
    private long lastInput = System.currentTimeMillis();
    /**
     * exportMenu and menu each mark an open popup. A hit action sets keepMenu so that mouseClicked
     * leaves the popup open; mouseClicked resets it after every hit.
     */
    private boolean exportMenu;
    private boolean keepMenu;
    private final Spring exportMenuShow = Anim.bouncy(0f);
    /**
     * Left edge of the export button from the last top-bar draw, used to place the export
     * drop-down.
     */
    private float exportMenuX;

    /**
     * Cleared and refilled in draw order every frame, so mouseClicked tests against the widgets
     * drawn in the most recent frame, newest first.
     */
    private final List<Hit> hits = new ArrayList<>();

    // Drag state.
    private boolean draggingPlayhead;
    /**
     * -1 when no trim is in progress; otherwise the index of the segment being trimmed, with
     * trimLeft choosing which edge.
     */
    private int trimIndex = -1;
    private boolean trimLeft;
    /**
     * The list as it was when the trim began; each drag event re-derives the preview from a copy
     * of it, and endTrim pushes it onto undo.
     */
    private EditList trimOriginal;
    /**
     * Mouse x at the trim press; the drag delta is measured from here.
     */
    private double trimDownX;
    /**
     * Last mouse position, in whole pixels. Hit actions are argument-free Runnables, so they read
     * hoverX to know where the click landed.
     */
    private int hoverX = -1, hoverY = -1;

    // Layout (recomputed each frame).
    private float dockY, dockH, toolbarY, rulerY, trackY, videoH;
    /**
     * Layout positions in screen pixels, recomputed by layout each frame; dockY moves with the
     * dock spring, so everything below it slides as the dock hides.
     */
    private float trackX, trackW;

    /** Where the list is saved. The montage point re-points this at its part file. */
    private Consumer<EditList> saver;

    /** The montage to return to when the editor is a part editor, else null. */
    private Screen montageScreen;

    /**
     * Private so that open and openPart are the only way in. The default saver writes the list
     * beside the clip, and openPart replaces it.
     */
    private EditorScreen(Path file, Clip clip, EditList edit) {
        super(Component.translatable("frameback.editor.title"));
        this.file = file;
        this.clip = clip;
        this.edit = edit;
        this.saver = list -> list.save(file);
        this.strip = new Filmstrip(file, clip.meta().durationMs);
    }

    /**
     * Opens the editor for a clip: loads it, restores its edit list, and hands
     * playback to the replay (which becomes this screen's child).
     */
    public static void open(Path file) {
        try {
            // A read failure throws IOException, which the catch below logs and reports in an
            // island.
            Clip clip = ClipReader.read(file);
            EditList edit = EditList.load(file, clip.meta().startOffsetMs, clip.meta().durationMs);
            // load returns null when no saved list exists, so a fresh list spanning the clip's
            // start offset to its duration is used instead.
            if (edit == null) edit = new EditList(clip.meta().startOffsetMs, clip.meta().durationMs);
            EditorScreen editor = new EditorScreen(file, clip, edit);
            // The replay starts at the first kept segment's source start, so a trimmed head is
            // already skipped on the first frame.
            ReplaySession.startEditing(clip, edit.segments().get(0).start, editor);
        } catch (IOException e) {
            FramebackClient.LOGGER.error("Frameback: couldn't open {} for editing", file, e);
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            Island.show(false, Component.translatable("frameback.editor.cant_open"), String.valueOf(e.getMessage()));
        }
    }

    /**
     * Opens the editor for a montage part. Edits go through the given saver, and
     * leaving it returns to the montage rather than the library.
     */
    public static void openPart(Path file, EditList partEdit, Consumer<EditList> saver, Screen back) {
        try {
            Clip clip = ClipReader.read(file);
            // The part's edit list is used as given; unlike open, nothing is loaded from disk
            // here.
            EditorScreen editor = new EditorScreen(file, clip, partEdit);
            editor.saver = saver;
            editor.montageScreen = back;
            // Passes the montage screen through to the session as well, unlike open.
            ReplaySession.startEditing(clip, partEdit.segments().get(0).start, editor, back);
        } catch (IOException e) {
            FramebackClient.LOGGER.error("Frameback: couldn't open {} for editing", file, e);
            Island.show(false, Component.translatable("frameback.editor.cant_open"), String.valueOf(e.getMessage()));
        }
    }

    // ===================================================================== playback driving

    @Override public Screen child() { return child; }

    /**
     * Removes the old child only when it is a different screen, so setting the same screen again
     * doesn't tear it down; null clears the child.
     */
    @Override public void setChild(Screen screen) {
        if (child != null && child != screen) child.removed();
        child = screen;
        if (screen != null) initChild(screen);
    }

    private void initChild(Screen screen) {
        // Panels center against the child's dimensions, so it must track ours.
        screen.init(width, height);
    }

    /**
     * The replay keeps running under the editor, and Esc is handled in keyPressed so it can first
     * close menus, drop the razor or clear the selection.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean shouldCloseOnEsc() { return false; }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) { /* child owns it */ }

    /**
     * Requires a ready session, a loaded level, and this screen being the one displayed; drive and
     * the dev script do nothing otherwise.
     */
    private boolean live(ReplaySession s) {
        return s != null && s.ready() && minecraft.level != null && minecraft.gui.screen() == this;
    }

    /** Whether the preview is running. */
    private boolean playing() {
        ReplaySession s = ReplaySession.current();
        return s != null && !s.paused();
    }

    /** Enforces the cut list and advances the output playhead. */
    private void drive() {
        ReplaySession s = ReplaySession.current();
        if (!live(s)) return;
        // Replay clock in source ms.
        double source = s.clock();

        if (pendingSource >= 0) {
            // The 40 ms tolerance lets a seek count as landed slightly short of its target.
            if (source < pendingSource - 40) return; // seek still settling
            pendingSource = -1;
        }

        // A paused clock leaves the playhead where a seek or scrub put it instead of re-deriving
        // it from the clock.
        if (s.paused()) return; // position was set by a seek or scrub

        // indexOfSource returns -1 when the clock sits inside a cut.
        int i = edit.indexOfSource(source);
        // Skip when the clock is past the segment or has fallen off the timeline.
        EditList.Segment seg = i >= 0 ? edit.segments().get(i) : null;
        // The 1 ms margin jumps just before the segment's end rather than playing into the cut.
        if (seg == null || source >= seg.end - 1) {
            // Picks the first segment in list order, other than the current one, that starts at or
            // after the clock. For example, with segments at source 0–3000 and 6000–9000 and the
            // clock at 3000, segment 0 is excluded, segment 1 starts at 6000, so the replay seeks
            // to 6000.
            int next = -1;
            for (int k = 0; k < edit.segments().size(); k++)
                if (edit.segments().get(k).start >= source - 1 && k != i) { next = k; break; }
            // No segment left ahead of the clock: stop at the end of the output.
            if (next < 0) {
                s.setPaused(true);
                playhead = edit.outputLength();
                return;
            }
            // The jump sets the new segment's speed and puts the playhead at that segment's output
            // start without waiting for the seek.
            EditList.Segment n = edit.segments().get(next);
            s.seek(n.start);
            s.setExactSpeed(n.speed);
            playhead = edit.outputStart(next);
            return;
        }
        // Speed is reapplied every frame so a speed edit takes effect without a seek.
        s.setExactSpeed(seg.speed);
        playhead = edit.outputAt(i, source);
    }

    /** Seeks output time across cuts. */
    private void seekOut(double t) {
        // Clamps to the output range first, so seeking past either end lands on the boundary.
        playhead = Math.max(0, Math.min(edit.outputLength(), t));
        ReplaySession s = ReplaySession.current();
        if (s == null) return;
        double source = edit.sourceAt(playhead);
        // The target segment's speed is applied even when no seek follows.
        EditList.Segment seg = edit.segments().get(edit.indexAt(playhead));
        s.setExactSpeed(seg.speed);
        // A target within 1 ms of the clock needs no seek, which avoids a settle wait and the
        // loading dim.
        if (Math.abs(source - s.clock()) < 1) return;
        // Set before seeking so that drive holds the playhead until the clock arrives.
        pendingSource = source;
        s.seek(source);
    }

    /**
     * Starts or stops the preview. Starting may first rewind from the end or resync the replay
     * clock to the playhead.
     */
    private void togglePlay() {
        ReplaySession s = ReplaySession.current();
        if (s == null) return;
        if (s.paused()) {
            // At the very end, play from the start.
            if (playhead >= edit.outputLength() - 1) playhead = 0;
            // Re-seek when the clock is far from the playhead or off every segment.
            if (Math.abs(edit.sourceAt(playhead) - s.clock()) > 30 || edit.indexOfSource(s.clock()) < 0)
                seekOut(playhead);
            // The session is fetched again after the possible seek and only unpaused if one still
            // exists.
            ReplaySession now = ReplaySession.current();
            if (now != null) now.setPaused(false);
        } else {
            s.setPaused(true);
        }
    }

    /** Pauses playback if it's running. */
    private void pause() {
        ReplaySession s = ReplaySession.current();
        if (s != null && !s.paused()) s.setPaused(true);
    }

    /** Applies a change to the edit list, restoring the previous copy if it's rejected. */
    private boolean apply(Predicate<EditList> change, String message) {
        EditList before = edit.copy();
        if (!change.test(edit)) { edit = before; return false; }
        undo.push(before);
        if (undo.size() > 200) undo.removeLast();
        redo.clear();
        afterEdit(message);
        return true;
    }

    /**
     * Shared by apply, undo, redo and endTrim: each calls it after swapping or changing the list,
     * so saving, clamping the playhead and pausing happen in one place.
     */
    private void afterEdit(String message) {
        Theme.signal();
        // Save the cut list and pause so playback resumes on the edited timeline.
        saver.accept(edit);
        // The new list can be shorter, so the playhead is pulled back inside it.
        playhead = Math.min(playhead, edit.outputLength());
        pause();
        if (message != null) showToast(message);
    }

    /**
     * at is an output time, and the flash is drawn at that output position.
     */
    private void split(double at) {
        if (apply(e -> e.split(at), t("toast.split", tcShort(at)))) {
            flashes.add(new Flash(at));
        } else showToast(t("toast.cant_split"));
    }

    /**
     * Deletes the selection, or the segment under the playhead when nothing is selected.
     */
    private void deleteSelected() {
        int index = indexOfId(selectedId);
        if (index < 0) index = edit.indexAt(playhead);
        EditList.Segment s = edit.segments().get(index);
        // The ghost starts from where the segment is currently drawn (its animated slot) rather
        // than where the list would place it, so the fade begins exactly under the old segment.
        Spring[] anim = segAnim.get(s.id);
        double x = anim != null ? anim[0].value : edit.outputStart(index);
        double w = anim != null ? anim[1].value : s.outputLength();
        // A final copy so the lambda can capture it.
        int target = index;
        if (apply(e -> e.delete(target), t("toast.deleted"))) {
            ghosts.add(new Ghost(x, w));
            selectedId = -1;
        } else showToast(t("toast.last_part"));
    }

    /**
     * Same target rule as deleteSelected. A rejected speed change shows no toast, since apply's
     * result is ignored.
     */
    private void setSpeed(float speed) {
        int index = indexOfId(selectedId);
        if (index < 0) index = edit.indexAt(playhead);
        int target = index;
        apply(e -> e.setSpeed(target, speed), t("toast.speed", trim(speed)));
    }

    /**
     * The current list object itself goes onto redo, and the popped snapshot becomes the live
     * list.
     */
    private void undo() {
        if (undo.isEmpty()) return;
        redo.push(edit);
        edit = undo.pop();
        afterEdit(t("toast.undo"));
    }

    private void redo() {
        if (redo.isEmpty()) return;
        undo.push(edit);
        edit = redo.pop();
        afterEdit(t("toast.redo"));
    }

    private void reset() {
        // An untouched list returns without creating an undo entry or a save.
        if (edit.untouched()) return;
        // Replace the segments with a single untouched one.
        apply(e -> {
            // The segments are replaced inside the same list, taking the single segment of a fresh
            // list over e.min to e.max, so apply's snapshot still holds the old segments for undo.
            e.segments().clear();
            e.segments().add(new EditList(e.min, e.max).segments().get(0));
            return true;
        }, t("toast.reset"));
    }

    /**
     * Linear scan; returns -1 for the id -1 or for an id whose segment was deleted.
     */
    private int indexOfId(int id) {
        for (int i = 0; i < edit.segments().size(); i++) if (edit.segments().get(i).id == id) return i;
        return -1;
    }

    /** Jumps the playhead to the nearest edit point in a direction. */
    private void jumpEdit(int direction) {
        // With no edit point in the requested direction, best stays at the start (0) or the end,
        // so the jump goes there.
        List<Double> points = edit.editPoints();
        double best = direction < 0 ? 0 : edit.outputLength();
        // The ±1 ms margins skip a point the playhead already sits on. For example, with points
        // 3000 and 6000 and the playhead at 3000, a forward jump rejects 3000 (not above 3001) and
        // lands on 6000.
        for (double p : points) {
            if (direction < 0 && p < playhead - 1 && p > best) best = p;
            if (direction > 0 && p > playhead + 1 && p < best) best = p;
        }
        pause();
        seekOut(best);
    }

    private void exportNow() {
        // Uses the size target from the config, as chosen by the cmd+M / cmd+E shortcut.
        exportNow(FramebackConfig.get().exportSize);
    }

    /** Saves the edit, then hands off to the exporter. */
    private void exportNow(FramebackConfig.SizeTarget size) {
        saver.accept(edit); // the cuts live on disk before the export reads them
        pause();
        // Closes the drop-down whether the click came from it or from a shortcut.
        exportMenu = false;
        // In a montage, go back to the montage instead of exporting the clip.
        if (montageScreen != null) { exit(); return; }
        // Export the clip, returning to the library.
        Exports.export(file, size, new LibraryScreen(new TitleScreen()), true);
        // Closed once the export has left the editor; a shrink or a refused start keeps it open.
        if (minecraft.gui.screen() != this) strip.close();
    }

    /** Drop-down at the export button: one row per size target plus the motion-blur preset. */
    private void drawExportMenu(Canvas c, int mx, int my, float dt) {
        // The menu keeps drawing while its spring closes, but hits are only added while exportMenu
        // is true, so a closing menu can't be clicked.
        exportMenuShow.target = exportMenu ? 1 : 0;
        exportMenuShow.update(dt);
        float v = exportMenuShow.value;
        float a = Anim.clamp01(v);
        if (a < 0.01f) return;

        var sizes = FramebackConfig.SizeTarget.values();
        float w = 150, rowH = 18;
        // One row per size plus the motion-blur setting.
        float h = (sizes.length + 1) * rowH + 12;
        // Kept at least 10 px inside the right edge of the screen.
        float x = Math.min(width - w - 10, exportMenuX);
        // The raw spring value moves the menu, so its bounce shows as a small overshoot, while the
        // alpha uses the clamped value.
        float y = 28 - (1 - v) * 6;

        c.shadow(x, y, w, h, 8, 8, 0.5f * a);
        c.rect(x, y, w, h, 8, Canvas.alpha(PANEL, a));
        c.ring(x, y, w, h, 8, Canvas.alpha(LINE, a), Canvas.alpha(LINE, a));

        for (int i = 0; i < sizes.length; i++) {
            var size = sizes[i];
            float ry = y + 4 + i * rowH;
            boolean over = mx >= x && mx <= x + w && my >= ry && my <= ry + rowH;
            if (over) c.rect(x + 3, ry, w - 6, rowH, 5, Canvas.alpha(RAISED_HOVER, a));
            // Each size's dot colour; every target other than the two named ones shares the last
            // colour.
            int dot = switch (size) {
                case QUALITY -> 0xFF30D158; case DISCORD_10MB -> 0xFF5865F2; default -> 0xFFFF73FA;
            };
            c.rect(x + 9, ry + rowH / 2f - 3, 6, 6, 3, Canvas.alpha(dot, a));
            c.text(Component.translatable("frameback.settings.export.size." + size.name().toLowerCase(Locale.ROOT)).getString(),
                    x + 20, ry + rowH / 2f, 1f, Canvas.alpha(TEXT, a), false);
            // Each row's lambda captures its own size.
            if (exportMenu) hits.add(new Hit(x, ry, w, rowH, () -> exportNow(size)));
        }

        // Motion blur preset: a click cycles it and keeps the menu open.
        float ry = y + 8 + sizes.length * rowH;
        c.rect(x + 8, ry - 2, w - 16, 1, 0, Canvas.alpha(LINE, a));
        boolean over = mx >= x && mx <= x + w && my >= ry && my <= ry + rowH;
        if (over) c.rect(x + 3, ry, w - 6, rowH, 5, Canvas.alpha(RAISED_HOVER, a));
        c.text(Component.translatable("frameback.library.export_menu.blur").getString(),
                x + 9, ry + rowH / 2f, 1f, Canvas.alpha(TEXT, a), false);
        String preset = BlurPresets.label();
        c.textRight(preset, x + w - 9, ry + rowH / 2f, 1f,
                Canvas.alpha(FramebackConfig.get().motionBlur ? ACCENT : MUTED, a), false);
        // Cycles the blur preset and sets keepMenu so the menu stays open to show the new label.
        if (exportMenu) hits.add(new Hit(x, ry, w, rowH, () -> {
            BlurPresets.next();
            keepMenu = true;
        }));
    }

    /**
     * Saves first, so every way out of the editor keeps the latest list. With a session, the
     * session handles leaving; without one, this goes straight to the library.
     */
    private void exit() {
        saver.accept(edit);
        strip.close();
        ReplaySession s = ReplaySession.current();
        if (s != null) s.exit();
        else minecraft.gui.setScreen(new LibraryScreen(new TitleScreen()));
    }

    /**
     * Routing close through exit means a close from outside also saves and closes the filmstrip.
     */
    @Override public void onClose() { exit(); }

    /**
     * The toast stays up for 1400 ms after the latest message; a new message replaces the text and
     * restarts the timer.
     */
    private void showToast(String message) {
        toast = message;
        toastUntil = System.currentTimeMillis() + 1400;
        toastShow.target = 1;
    }

    // ===================================================================== frame

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ReplaySession s = ReplaySession.current();
        // The session is gone, so leave for the library rather than drawing over nothing.
        if (s == null) {
            strip.close();
            minecraft.gui.setScreen(new LibraryScreen(new TitleScreen()));
            return;
        }
        // Real frame time in seconds; all springs except the viewport pair step by it.
        float dt = clock.tick();
        time += dt;

        Theme.Palette th = Theme.current();
        DOCK = th.panel() & 0xFFFFFF | 0xF7000000;
        PANEL = th.card();
        RAISED = th.raised();
        RAISED_HOVER = th.raisedHover();
        LINE = th.line();
        TEXT = th.text();
        MUTED = th.muted();
        FAINT = th.faint();
        ACCENT = th.accent();
        ACCENT_DEEP = th.accentDeep();
        ACCENT_WARM = th.warm();

        // Runs before drawing so the playhead and speed reflect this frame's replay clock.
        drive();

        // Dev: scripted editing run, enabled by a system property.
        if (Boolean.getBoolean("frameback.dev.editor") && live(s)) devScript(dt);

        // A ready filmstrip fades in at 2.5 per second, reaching full strength in 0.4 s.
        strip.upload();
        if (strip.ready()) strip.shown = Math.min(1f, strip.shown + dt * 2.5f);

        if (child != null && minecraft.player != null) {
            // A window resize re-initialises the child so its panels keep centring against the
            // current size.
            if (child.width != width || child.height != height) initChild(child);
            // The replay renders underneath with its cursor parked off-screen.
            child.extractRenderStateWithTooltipAndSubtitles(g, -1000, -1000, delta);
        }

        // While playing, the UI hides after a moment without input unless the
        // mouse is over the dock. While stopped, it's always up.
        boolean overDock = mouseY > height - dockH - 8;
        // Dock, play and toast springs are stepped here, before layout, because layout reads
        // dock.value to place the dock.
        boolean idle = System.currentTimeMillis() - lastInput > IDLE_MS;
        // The chrome hides only when playing, idle, and the mouse isn't within 8 px above the
        // dock.
        dock.target = playing() && idle && !overDock ? 0 : 1;
        dock.update(dt);
        play.target = playing() ? 1 : 0;
        play.update(dt);
        if (System.currentTimeMillis() > toastUntil) toastShow.target = 0;
        toastShow.update(dt);
        // Button hover targets were set while drawing the previous frame, so hover response lags
        // by one frame.
        for (Spring sp : buttonHover.values()) sp.update(dt);
        // Runs after the dock spring update because dockY and everything below it depend on it.
        layout();

        // Hits are rebuilt from scratch in draw order.
        hits.clear();
        Canvas c = Canvas.begin(g);
        try {
            // Clamped, since the bouncy spring can overshoot past 1 or below 0.
            float a = Anim.clamp01(dock.value); // the timeline's animate-away opacity

            // Dim the view while the replay loads or a seek settles.
            if (!live(s) || pendingSource >= 0 && s.clock() < pendingSource - 40)
                drawLoading(c);

            // The chrome animates away while PLAYING; at rest it's always there.
            drawTopBar(c, mouseX, mouseY, a);
            drawDock(c, mouseX, mouseY, dt, a);
            // The thin progress bar fades in as the dock fades out.
            if (a < 0.98f) drawMiniProgress(c, 1 - a); // the glanceable trickle

            // Drawn last, so popup hits come after dock hits and mouseClicked reaches them first.
            drawToast(c);
            drawExportMenu(c, mouseX, mouseY, dt);
            drawMenu(c, mouseX, mouseY, dt);
            drawTip(c);
        } finally {
            // Ends the canvas in finally, even when a draw throws.
            c.end();
        }
    }

    // ===================================================================== layout

    private void layout() {
        // 40% of the screen height, clamped to 124–178 px. For example, a height of 360 gives 144.
        dockH = Math.max(124, Math.min(178, height * 0.4f));
        // At dock 0 the dock sits entirely below the screen.
        dockY = height - dockH * dock.value;
        toolbarY = dockY + 9;
        rulerY = dockY + 38;
        trackY = rulerY + 17;
        // The rows above the tracks take 55 px (toolbar 38 plus ruler 17) and 12 px are kept
        // below, so a 144 px dock gives 144 − 55 − 12 = 77 px of track, never less than 26.
        videoH = Math.max(26, dockH - (trackY - dockY) - 12);
        trackX = SIDE;
        // The track spans the width minus the side margins, never narrower than 40 px.
        trackW = Math.max(40, width - trackX - SIDE);

        // Fit zoom shows the whole output; zoom can't go below it.
        double length = Math.max(500, edit.outputLength());
        // Pixels per output ms that show the whole output. The 500 ms floor stops a very short
        // output from zooming in without limit; for example, a 620 px track over 31 000 ms fits at
        // 0.02 px/ms.
        float fit = (float) (trackW / length);
        // First layout after open: start showing everything.
        if (!zoomInitialised) { zoomInitialised = true; pxPerMs = fit; zoom.snap(fit); scroll.snap(0); }
        // In fit mode, re-fit every frame — splits and deletes change the length.
        if (fitMode) pxPerMs = fit;
        // Zoom is kept between the fit value and 0.6 px/ms; when fit exceeds 0.6, max picks fit.
        pxPerMs = Math.max(fit, Math.min(0.6f, pxPerMs));
        zoom.target = pxPerMs;
        // Scrolling only means something when zoomed past the fit.
        double maxScroll = Math.max(0, length - trackW / pxPerMs);
        // Clamped before the follow rule below. When the playing playhead passes 85% of the track
        // width, scroll jumps so the playhead sits at 15%; at 0.1 px/ms on a 600 px track, the
        // playhead moves to 900 ms after the new scroll start.
        scrollMs = (float) Math.max(0, Math.min(maxScroll, scrollMs));
        // Keep the playhead in frame while running.
        if (playing() && (playhead - scrollMs) * pxPerMs > trackW * 0.85f)
            scrollMs = (float) Math.min(maxScroll, playhead - trackW * 0.15f / pxPerMs);
        scroll.target = scrollMs;

        // Fixed step for the viewport springs.
        float dt = 1f / 60f;
        // The viewport springs step a fixed 1/60 s per frame, not by frame time, so their easing
        // speed follows the frame rate.
        zoom.update(dt);
        scroll.update(dt);
    }

    /**
     * Both conversions use the springs' current values, so clicks map onto the timeline as it is
     * drawn, mid-animation included.
     */
    private float xOf(double outMs) { return trackX + (float) ((outMs - scroll.value) * zoom.value); }
    /**
     * Inverse of xOf, clamped to the output range. For example, at scroll 1000 and 0.1 px/ms, a
     * point 50 px right of trackX maps to 1500 ms.
     */
    private double timeAt(double x) {
        return Math.max(0, Math.min(edit.outputLength(), scroll.value + (x - trackX) / zoom.value));
    }

    // ===================================================================== top bar

    /** Dims the view above the dock and pulses three dots while loading. */
    private void drawLoading(Canvas c) {
        // bottom equals dockY − 24, so the dim rectangle runs from y 24 down to the dock's top
        // edge.
        float top = 24, bottom = height - (height - dockY) - 24;
        c.rect(0, top, width, Math.max(0, bottom), 0, 0x8c000000);
        float cx = width / 2f, cy = top + (bottom) / 2f;
        for (int i = 0; i < 3; i++) {
            // Each dot's phase is offset by 0.8 rad, so the pulse ripples across the three dots;
            // the radius swings between 2.5 and 4 px.
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 7 - i * 0.8f);
            float r = 2.5f + 1.5f * pulse;
            c.rect(cx - 10 + i * 10 - r, cy - 8 - r, r * 2, r * 2, r, Canvas.alpha(ACCENT, 0.4f + 0.6f * pulse));
        }
        c.textCentered(t("loading"), cx, cy + 8, 1f, MUTED, false);
    }

    private void drawTopBar(Canvas c, int mx, int my, float a) {
        // Moves up by the full bar height as the dock spring goes to 0.
        float y = -TOP_H * (1 - dock.value); // slides off with the dock
        // Floats over the replay — the replay, not window chrome, is the canvas.
        Theme.paintSurface(c, 0, y, width, TOP_H, Math.max(a, 0.001f));
        c.rect(0, y + TOP_H - 1, width, 1, 0, Canvas.alpha(LINE, a));
        float cy = y + TOP_H / 2f;

        // bx is the back button's right edge; the clip name starts 10 px after it.
        float bx = button(c, "back", "\u2039 " + t("library"), 10, cy - 8, 16, false, mx, my, a, this::exit);
        // Opening the export menu closes the ⋮ menu.
        float right = buttonRight(c, "export", t("export") + " \u25be", width - 10, cy - 8, 16, true, mx, my, a,
                () -> { exportMenu = !exportMenu; menu = false; });
        // buttonRight returns the button's left edge, which anchors the drop-down under the export
        // button.
        exportMenuX = right;
        // Undo and redo are disabled, with no hit and no tooltip, while their stacks are empty.
        right = iconButtonRight(c, "redo", Icon.REDO, right - 8, cy - 8, 16, !redo.isEmpty(), mx, my, a, this::redo);
        right = iconButtonRight(c, "undo", Icon.UNDO, right - 2, cy - 8, 16, !undo.isEmpty(), mx, my, a, this::undo);

        // Clip name between the back button and undo/redo, cut to fit.
        String name = ellipsize(c, clipName(), right - 10 - (bx + 10));
        // ellipsize returns an empty string when less than 20 px is free, and then nothing is
        // drawn.
        if (!name.isEmpty()) c.text(name, bx + 10, cy, 1f, Canvas.alpha(MUTED, a), false);
    }

    // ===================================================================== dock

    private void drawDock(Canvas c, int mx, int my, float dt, float a) {
        // Returning here also means no dock hits are registered, so a hidden dock can't be
        // clicked, unlike the top bar.
        if (a < 0.01f) return;
        // Tint it so the live replay doesn't show through the tracks.
        c.shadow(0, dockY, width, dockH, 0, 10, 0.25f * a);
        // Painted 2 px taller than the dock so a sub-pixel bottom edge still covers the screen's
        // last row.
        Theme.paintSurface(c, 0, dockY, width, dockH + 2, a);
        Theme.drawEffect(c, 0, dockY, width, dockH + 2, time, mx, my, a);
        c.rect(0, dockY, width, 1, 0, Canvas.alpha(LINE, a));

        drawToolbar(c, mx, my, a);
        drawRuler(c, a);
        drawTracks(c, mx, my, dt, a);
    }

    // ===================================================================== toolbar

    private void drawToolbar(Canvas c, int mx, int my, float a) {
        float y = toolbarY, h = 18, cy = y + h / 2;
        // Right side (right→left): kebab, [delete, speed], split.
        float right = width - 10;
        // A final copy of the starting edge for the menu lambda, because right is reassigned
        // below; the ⋮ menu opens 170 px (its width) to the left of it.
        float moreRight = right;
        // Each button returns its left edge, and subtracting a gap chains the next button
        // leftward.
        right = iconButtonRight(c, "more", Icon.MORE, right, y, h, true, mx, my, a,
                () -> toggleMenu(moreRight - 170, toolbarY + h + 4)) - 6;
        // Delete and the speed cycler appear only while a segment is selected.
        int picked = indexOfId(selectedId);
        if (picked >= 0) {
            float speed = edit.segments().get(picked).speed;
            right = buttonRight(c, "delete", t("delete"), right, y, h, false, mx, my, a, this::deleteSelected) - 4;
            // Cycles to the next speed in EditList.SPEEDS.
            right = buttonRight(c, "speed", trim(speed) + "\u00d7", right, y, h, false, mx, my, a, () -> setSpeed(nextSpeed(speed))) - 4;
        }
        // Split is always shown and cuts at the playhead.
        right = buttonRight(c, "split", t("split"), right, y, h, false, mx, my, a, () -> split(playhead));

        // Left: timecode, with the total when there's room.
        String now = tc(playhead);
        String total = "  /  " + tc(edit.outputLength());
        // The total is shown only when at least 100 px stay free before the right-hand buttons.
        boolean room = 10 + c.width(now + total, 1f) + 100 < right;
        c.text(now, 10, cy, 1f, Canvas.alpha(TEXT, a), false);
        if (room) c.text(total, 10 + c.width(now, 1f), cy, 1f, Canvas.alpha(MUTED, a), false);
        float timeRight = 10 + c.width(room ? now + total : now, 1f);

        // Centered transport.
        float cx = Math.max(timeRight + 44, Math.min(right - 44, width / 2f));
        // The transport centre prefers the screen's middle but stays at least 44 px right of the
        // timecode and 44 px left of the buttons.
        transport(c, "prev", cx - 30, cy, mx, my, a, () -> jumpEdit(-1), false);
        transport(c, "play", cx, cy, mx, my, a, this::togglePlay, true);
        transport(c, "next", cx + 30, cy, mx, my, a, () -> jumpEdit(1), false);
    }

    /**
     * Exact float comparison against EditList.SPEEDS; the last entry wraps to the first, and a
     * speed not in the table resets to 1.
     */
    private static float nextSpeed(float speed) {
        for (int i = 0; i < EditList.SPEEDS.length; i++)
            if (EditList.SPEEDS[i] == speed) return EditList.SPEEDS[(i + 1) % EditList.SPEEDS.length];
        return 1f;
    }

    private static final float MENU_W = 170, MENU_ROW = 17;
    /**
     * Open flag of the ⋮ menu, set by the toolbar button, a right-click on the tracks, or the dev
     * script.
     */
    private boolean menu;
    private float menuX, menuY;
    private final Spring menuShow = Anim.bouncy(0f);

    /**
     * Toggles, so opening from another spot while already open closes it instead; the export menu
     * is always closed.
     */
    private void toggleMenu(float x, float y) {
        menu = !menu;
        menuX = x;
        menuY = y;
        exportMenu = false;
    }

    /** The ⋮ menu: tools, the selected segment's speed, and navigation. */
    private void drawMenu(Canvas c, int mx, int my, float dt) {
        // Same close rule as the export menu: drawn while fading out, clickable only while menu is
        // true.
        menuShow.target = menu ? 1 : 0;
        menuShow.update(dt);
        float v = menuShow.value;
        float a = Anim.clamp01(v);
        if (a < 0.01f) return;

        int index = indexOfId(selectedId);
        if (index < 0) index = edit.indexAt(playhead);
        // The min guards an index past the end of the list.
        float current = edit.segments().get(Math.min(index, edit.segments().size() - 1)).speed;

        // Eight rows: split, delete, speed chips, trim start, trim end, razor, fit and reset; with
        // 17 px rows and padding, h comes to 150 px.
        int rows = 8;
        float w = MENU_W, h = rows * MENU_ROW + 8 + 6;
        float x = Math.max(10, Math.min(width - w - 10, menuX));
        // A menu that would run off the bottom flips to open above its anchor.
        float y = menuY + h > height - 4 ? menuY - h - 26 : menuY;
        // Then it is clamped between the top bar and the bottom edge.
        y = Math.max(TOP_H + 2, Math.min(height - h - 4, y)) - (1 - v) * 6;

        c.shadow(x, y, w, h, 8, 8, 0.5f * a);
        c.rect(x, y, w, h, 8, Canvas.alpha(PANEL, a));
        c.ring(x, y, w, h, 8, Canvas.alpha(LINE, a), Canvas.alpha(LINE, a));

        float ry = y + 4;
        ry = menuRow(c, x, ry, w, t("split"), "S", false, mx, my, a, () -> split(playhead));
        ry = menuRow(c, x, ry, w, t("delete"), "Del", false, mx, my, a, this::deleteSelected);

        // Speed: one row of chips for the selected segment.
        c.text(t("speed"), x + 9, ry + MENU_ROW / 2f, 1f, Canvas.alpha(TEXT, a), false);
        float chipW = 28;
        // Chips are laid out from the right, so the last entry of SPEEDS is the rightmost chip.
        // With four speeds, index 3 sits at x + w − 34 and index 0 at x + w − 118.
        for (int i = EditList.SPEEDS.length - 1; i >= 0; i--) {
            float speed = EditList.SPEEDS[i];
            float chipX = x + w - 6 - chipW * (EditList.SPEEDS.length - i);
            // Exact float comparison, so only a speed equal to a table entry highlights a chip.
            boolean on = speed == current;
            boolean over = mx >= chipX && mx <= chipX + chipW && my >= ry && my <= ry + MENU_ROW;
            if (on || over) c.rect(chipX + 1, ry + 1, chipW - 2, MENU_ROW - 2, 4, Canvas.alpha(on ? RAISED_HOVER : RAISED, a));
            c.textCentered(trim(speed) + "\u00d7", chipX + chipW / 2f, ry + MENU_ROW / 2f, 1f,
                    Canvas.alpha(on ? (speed == 1f ? TEXT : SPEED) : MUTED, a), false);
            // Picking a chip keeps the menu open so several speeds can be tried in a row.
            if (menu) hits.add(new Hit(chipX, ry, chipW, MENU_ROW, () -> { setSpeed(speed); keepMenu = true; }));
        }
        ry += MENU_ROW;

        // Both trim rows read the playhead when clicked, trimming the output before or after it.
        ry = menuRow(c, x, ry, w, t("menu.trim_start"), "Q", false, mx, my, a,
                () -> apply(e -> e.rippleTrimBefore(playhead), t("toast.trim")));
        ry = menuRow(c, x, ry, w, t("menu.trim_end"), "W", false, mx, my, a,
                () -> apply(e -> e.rippleTrimAfter(playhead), t("toast.trim")));

        ry += 3;
        c.rect(x + 8, ry - 2, w - 16, 1, 0, Canvas.alpha(LINE, a));
        ry += 3;
        ry = menuRow(c, x, ry, w, t("menu.razor"), "C", tool == Tool.RAZOR, mx, my, a,
                () -> tool = tool == Tool.RAZOR ? Tool.SELECT : Tool.RAZOR);
        ry = menuRow(c, x, ry, w, t("menu.fit"), "\\", false, mx, my, a,
                () -> { fitMode = true; scrollMs = 0; });
        // Dimmed when the list is untouched, where reset does nothing; the row is still clickable.
        menuRow(c, x, ry, w, t("reset"), "", false, mx, my, a * (edit.untouched() ? 0.4f : 1f), this::reset);
    }

    /**
     * Draws one menu row and returns the next row's y. A hit is added only while menu is true.
     */
    private float menuRow(Canvas c, float x, float y, float w, String label, String key, boolean on,
            int mx, int my, float a, Runnable action) {
        boolean over = mx >= x && mx <= x + w && my >= y && my <= y + MENU_ROW;
        if (over) c.rect(x + 3, y, w - 6, MENU_ROW, 5, Canvas.alpha(RAISED_HOVER, a));
        c.text((on ? "\u2714 " : "") + label, x + 9, y + MENU_ROW / 2f, 1f, Canvas.alpha(on ? ACCENT : TEXT, a), false);
        if (!key.isEmpty()) c.textRight(key, x + w - 9, y + MENU_ROW / 2f, 1f, Canvas.alpha(FAINT, a), false);
        if (menu) hits.add(new Hit(x, y, w, MENU_ROW, action));
        return y + MENU_ROW;
    }

    /** An icon-only button, right-aligned. */
    private float iconButtonRight(Canvas c, String id, Icon icon, float right, float y, float h, boolean enabled,
            int mx, int my, float a, Runnable action) {
        // Width is the height plus 2, so icon buttons are nearly square.
        float w = h + 2, x = right - w;
        // A disabled button never hovers, gets no hit and shows no tooltip.
        boolean over = enabled && mx >= x && mx <= right && my >= y && my <= y + h;
        Spring hv = hover(id, over);
        c.rect(x, y, w, h, 5, Canvas.alpha(Canvas.lerp(RAISED, RAISED_HOVER, hv.value), a * (enabled ? 1f : 0.4f)));
        c.icon(icon, x + w / 2f, y + h / 2f, 9, Canvas.alpha(enabled ? TEXT : FAINT, a));
        if (enabled) hits.add(new Hit(x, y, w, h, action));
        if (over) tip = new Object[] { t("tip." + id), x + w / 2f, y + h };
        return x;
    }

    // Text buttons that show a tooltip near them on hover.
    private static final Set<String> TIPS = Set.of(
            "undo", "redo", "more", "split", "delete", "speed", "play", "prev", "next");
    /**
     * Holds the tooltip text, the anchor's centre x and its bottom y; the hovered widget drawn
     * last in a frame overwrites it, and drawTip consumes it.
     */
    private Object[] tip;

    private void drawTip(Canvas c) {
        // No tooltip while a popup is open or a scrub or trim is in progress.
        if (tip == null || menu || exportMenu || draggingPlayhead || trimIndex >= 0) { tip = null; return; }
        String text = (String) tip[0];
        float w = c.width(text, 1f) + 12;
        // Centred under its anchor and kept 4 px inside the screen.
        float x = Math.max(4, Math.min(width - w - 4, (Float) tip[1] - w / 2));
        float y = (Float) tip[2] + 4;
        // With no room below, it moves up to 40 px above the anchor's bottom edge.
        if (y + 14 > height) y = (Float) tip[2] - 40;
        c.rect(x, y, w, 14, 5, 0xF0000000);
        c.text(text, x + 6, y + 7, 1f, Canvas.alpha(TEXT, 1f), false);
        tip = null; // re-armed by the next hover
    }

    /** Transport: round skip buttons and a solid accent play button. */
    private void transport(Canvas c, String id, float cx, float cy, int mx, int my, float a,
            Runnable action, boolean main) {
        // The play button has radius 11 and the skip buttons radius 8; the hit box is the square
        // around that circle.
        float r = main ? 11 : 8;
        boolean over = Math.abs(mx - cx) <= r && Math.abs(my - cy) <= r;
        Spring hv = hover(id, over);
        float grow = 1.5f * hv.value;

        if (main) {
            c.shadow(cx - r, cy - r, r * 2, r * 2, r, 4, 0.35f * a * hv.value);
            c.rect(cx - r - grow, cy - r - grow, (r + grow) * 2, (r + grow) * 2, r + grow,
                    Canvas.alpha(ACCENT, a), Canvas.alpha(ACCENT_DEEP, a));
            // Play ↔ pause by morphing the glyph, not swapping it: the ▶ fades
            // out, then two bars grow from the center.
            float p = Anim.clamp01(play.value);
            // In the first half of the flight the triangle fades out; in the second half two bars
            // grow from 1 to 10 px. For example, p = 0.75 gives bars 5.5 px tall.
            if (p < 0.5f) {
                float fade = 1 - p * 2; // ▶ gone by the middle of the flight
                c.triangle(cx - 3, cy - 5, 9, 10, false, Canvas.alpha(TEXT, a * fade));
            } else {
                float bh = 1 + 9 * (p * 2 - 1);
                c.rect(cx - 4, cy - bh / 2, 3, bh, 1, Canvas.alpha(TEXT, a));
                c.rect(cx + 1, cy - bh / 2, 3, bh, 1, Canvas.alpha(TEXT, a));
            }
        } else {
            c.rect(cx - r - grow, cy - r - grow, (r + grow) * 2, (r + grow) * 2, r + grow,
                    Canvas.alpha(Canvas.lerp(RAISED, RAISED_HOVER, hv.value), a));
            // prev points its triangle left with the bar on the left; next mirrors both.
            boolean left = id.equals("prev");
            // Filled skip glyph: bar + triangle.
            c.triangle(cx - 3 + (left ? 0 : -1), cy - 4, 6, 8, left, Canvas.alpha(TEXT, a));
            c.rect(left ? cx - 5 : cx + 4, cy - 4, 1.5f, 8, 0.5f, Canvas.alpha(TEXT, a));
        }
        hits.add(new Hit(cx - r, cy - r, r * 2, r * 2, action));
        if (over) tip = new Object[] { t("tip." + id), cx, cy + r };
    }

    // ===================================================================== ruler

    private void drawRuler(Canvas c, float a) {
        // The ruler is clipped to the track so ticks scrolled out of view don't draw over the side
        // margins.
        float y = rulerY, h = 13;
        c.rect(trackX, y, trackW, h, 3, Canvas.alpha(PANEL, a));
        c.scissor(trackX, y, trackX + trackW, y + h);
        // Pick the smallest label step that's at least 56 px apart.
        double secondsPerLabel = 1;
        double[] steps = {0.1, 0.25, 0.5, 1, 2, 5, 10, 15, 30, 60};
        // Takes the first step whose labels are at least 56 px apart, or 60 s if none is. For
        // example, at 0.02 px/ms, 1 s is 20 px, 2 s is 40 px and 5 s is 100 px, so labels go every
        // 5 s with minor ticks every second.
        for (double step : steps) {
            secondsPerLabel = step;
            if (step * 1000 * zoom.value >= 56) break;
        }
        double stepMs = secondsPerLabel * 1000;
        double minor = stepMs / 5;
        // Starting on the minor grid makes ticks line up with multiples of the step at any scroll.
        double from = Math.floor(scroll.value / minor) * minor;
        for (double t = from; xOf(t) < trackX + trackW; t += minor) {
            float x = xOf(t);
            // The tolerance absorbs floating-point drift from adding minor repeatedly.
            boolean major = Math.abs(t / stepMs - Math.round(t / stepMs)) < 1e-6;
            c.rect(x, y + (major ? 3 : 8), 1, major ? 10 : 5, 0, Canvas.alpha(major ? MUTED : FAINT, a * (major ? 0.9f : 0.6f)));
            if (major) c.text(tcShort(t), x + 3, y + 5, 1f, Canvas.alpha(MUTED, a), false);
        }
        c.endScissor();
        // A ruler click jumps the playhead and starts a scrub.
        hits.add(new Hit(trackX, y, trackW, h, () -> {
            draggingPlayhead = true;
            pause();
            playhead = timeAt(hoverX);
        }));
    }

    // ===================================================================== tracks

    private void drawTracks(Canvas c, int mx, int my, float dt, float a) {
        // Track backdrop.
        c.rect(trackX, trackY, trackW, videoH, 4, Canvas.alpha(0xFF101013, a));
        // Clipping reaches 1 px past the track so edge rings and flashes aren't cut off.
        c.scissor(trackX, trackY - 1, trackX + trackW, trackY + videoH + 1);

        // Ghost slots — removed segments fading out.
        Iterator<Ghost> it = ghosts.iterator();
        while (it.hasNext()) {
            Ghost gh = it.next();
            gh.fade.update(dt);
            // A ghost is dropped once its fade falls below 0.02.
            if (gh.fade.value < 0.02f) { it.remove(); continue; }
            float f = gh.fade.value;
            float x = xOf(gh.x);
            float w = (float) (gh.w * zoom.value);
            // A fading ghost also shrinks toward the track's vertical middle.
            float shrink = videoH * (1 - f) * 0.5f;
            c.rect(x, trackY + shrink, w, videoH - shrink * 2, 4, Canvas.alpha(ACCENT, a * f * 0.5f));
        }

        List<EditList.Segment> segs = edit.segments();
        // Ids seen this frame; the spring maps are pruned to these after the loop.
        Set<Integer> alive = new HashSet<>();
        // Running output start: each segment's target position is the sum of the lengths before
        // it.
        double at = 0;
        int hoverIndex = -1;
        boolean nearEdgeLeft = false;

        for (int i = 0; i < segs.size(); i++) {
            EditList.Segment s = segs.get(i);
            alive.add(s.id);
            // Per-segment springs, so an added slot slides and widens to place.
            Spring[] sp = segAnim.computeIfAbsent(s.id, key ->
                    new Spring[] { new Spring(260, 26, 0), new Spring(260, 26, 0) });
            // A brand-new spring pair snaps straight to its place, so a segment created by a split
            // appears in position instead of growing from zero.
            if (sp[0].value == 0 && sp[1].value == 0) { sp[0].snap((float) at); sp[1].snap((float) s.outputLength()); }
            // Existing springs ease toward the new place, which makes neighbours slide and widen
            // after an edit.
            sp[0].target = (float) at;
            sp[1].target = (float) s.outputLength();
            sp[0].update(dt);
            sp[1].update(dt);

            float x = xOf(sp[0].value);
            // At least 2 px wide so a very short segment stays visible and hoverable.
            float w = Math.max(2, sp[1].value * zoom.value);
            boolean over = mx >= x && mx <= x + w && my >= trackY && my <= trackY + videoH;
            // Records whether the cursor is on the left half of the hovered segment; when animated
            // slots overlap, the later segment wins.
            if (over) { hoverIndex = i; nearEdgeLeft = mx - x < w / 2f; }
            Spring hv = segHover.computeIfAbsent(s.id, key -> Anim.bouncy(0f));
            hv.target = over ? 1 : 0;
            hv.update(dt);

            drawSegment(c, s, i, x, w, hv.value, a);
            at += s.outputLength();
        }

        // Dead springs leak otherwise — one per cut never seen again.
        segAnim.keySet().retainAll(alive);
        segHover.keySet().retainAll(alive);

        // Cut flashes — fresh from a split.
        Iterator<Flash> flashIt = flashes.iterator();
        while (flashIt.hasNext()) {
            Flash f = flashIt.next();
            f.age += dt;
            // Flashes live 0.6 s, widening from 2 to 12 px as they fade.
            if (f.age > 0.6f) { flashIt.remove(); continue; }
            float k = f.age / 0.6f;
            float x = xOf(f.at);
            float spread = 2 + 10 * k;
            c.rect(x - spread / 2, trackY - 2, spread, videoH + 4, spread / 2, Canvas.alpha(0xFFFFFFFF, a * (1 - k) * 0.55f));
        }

        // Razor guideline when hovering over the tracks.
        boolean overTracks = mx >= trackX && mx <= trackX + trackW && my >= trackY && my <= trackY + videoH;
        // A dashed guide, 2 px on and 2 px off, follows the cursor, with a chip showing the cut
        // time.
        if (tool == Tool.RAZOR && overTracks) {
            float x = mx;
            for (float yy = trackY; yy < trackY + videoH; yy += 4)
                c.rect(x - 0.5f, yy, 1, 2, 0, Canvas.alpha(TEXT, a));
            // A local variable, separate from the tip field.
            String tip = "\u2702 " + tcShort(timeAt(mx));
            float tw = c.width(tip, 1f) + 8;
            c.rect(x - tw / 2, trackY - 13, tw, 11, 3, Canvas.alpha(RAISED, a));
            c.textCentered(tip, x, trackY - 7.5f, 1f, Canvas.alpha(TEXT, a), false);
        }

        c.endScissor();

        // Playhead — drawn last, on top.
        float px = xOf(playhead);
        // The playhead is drawn only when it falls within the visible track, with a 1 px margin.
        if (px >= trackX - 1 && px <= trackX + trackW + 1) {
            c.rect(px - 0.75f, rulerY, 1.5f, trackY + videoH - rulerY, 0, Canvas.alpha(ACCENT, a));
            // Timecode chip under the ruler head.
            float tagW = draggingPlayhead ? c.width(tc(playhead), 1f) + 10 : 9;
            // While scrubbing, the chip widens to show the full timecode; otherwise it is a small
            // head with a downward notch.
            c.shadow(px - tagW / 2, rulerY - 1, tagW, 11, 3, 3, 0.3f * a);
            c.rect(px - tagW / 2, rulerY - 1, tagW, 11, 3, Canvas.alpha(ACCENT, a), Canvas.alpha(ACCENT_DEEP, a));
            if (draggingPlayhead) c.textCentered(tc(playhead), px, rulerY + 4.5f, 1f, Canvas.alpha(TEXT, a), false);
            else c.triangleDown(px - 3, rulerY + 10, 6, 3, Canvas.alpha(ACCENT_DEEP, a));
        }

        // Segment interactions, registered last so they win hit-testing.
        if (overTracks) {
            int index = hoverIndex;
            boolean left = nearEdgeLeft;
            // The hover index and edge side are captured at draw time; the hit's height works out
            // to videoH.
            hits.add(new Hit(trackX, trackY, trackW, trackY + videoH - trackY, () -> trackClick(index, left)));
        }
    }

    private void drawSegment(Canvas c, EditList.Segment s, int index, float x, float w, float hover, float a) {
        boolean selected = s.id == selectedId;
        float y = trackY, h = videoH;

        if (selected) c.shadow(x, y, w, h, 4, 5, 0.45f * a);

        // Segment fill under the filmstrip.
        c.rect(x, y, w, h, 4, Canvas.alpha(VIDEO_TOP, a) /* TL */, Canvas.alpha(VIDEO_BOTTOM, a) /* BL */);

        // Filmstrip tiles from the atlas (8 tiles of 96x54 per row).
        if (strip.ready() && strip.shown > 0.01f) {
            // Tiles keep a 16:9 shape across the track height minus the 11 px header. For example,
            // a 77 px track gives tiles 65 px tall and about 115.6 px wide.
            float tileH = h - 12, tileW = tileH * 16 / 9;
            // The clip region is where the segment and the visible track overlap.
            c.scissor(Math.max(x + 1, trackX), y + 11, Math.min(x + w - 1, trackX + trackW), y + h - 1);
            for (float tx = x + 1; tx < x + w; tx += tileW) {
                // Tiles entirely outside the track are skipped.
                if (tx + tileW < trackX || tx > trackX + trackW) continue;
                // Each tile shows the thumbnail nearest the source time under its centre, so
                // sped-up or trimmed segments show the frames they actually play.
                double outT = timeAt(tx + tileW / 2);
                int idx = strip.nearest(edit.sourceAt(Math.min(outT, edit.outputLength())));
                // Converts the thumbnail index into its column and row in the atlas.
                int u = (idx % Filmstrip.COLUMNS) * Filmstrip.W, v = (idx / Filmstrip.COLUMNS) * Filmstrip.H;
                c.imageRegion(strip.texture(), tx, y + 11, tileW, tileH, u, v, Filmstrip.W, Filmstrip.H,
                        strip.atlasWidth(), strip.atlasHeight(), a * strip.shown * 0.9f);
            }
            c.endScissor();
        }

        // Header chip: index + duration.
        c.rect(x, y, w, 11, 4, Canvas.alpha(0x33000000, a));
        // Header text needs more than 30 px, and the speed badge needs more than 60 px and a speed
        // other than 1×.
        if (w > 30) {
            String label = (index + 1) + "  " + tcShort(s.outputLength());
            c.text(label, x + 4, y + 5.5f, 1f, Canvas.alpha(TEXT, a), false);
            if (s.speed != 1f && w > 60) {
                String sp = trim(s.speed) + "\u00d7";
                float sw = c.width(sp, 1f) + 6;
                c.rect(x + w - sw - 3, y + 1.5f, sw, 8, 3, Canvas.alpha(SPEED, a));
                c.textCentered(sp, x + w - sw / 2f - 3, y + 5.5f, 1f, Canvas.alpha(0xFF1A1200, a), false);
            }
        }

        // Hover lift and handles.
        if (hover > 0.01f) c.rect(x, y, w, h, 4, Canvas.alpha(0x22FFFFFF, a * hover));
        // Edge handles appear only with the select tool on segments wider than 16 px, matching
        // where trackClick starts trims.
        if (hover > 0.01f && tool == Tool.SELECT && w > 16) {
            c.rect(x + 1, y + 2, 3, h - 4, 1.5f, Canvas.alpha(TEXT, a * hover * 0.8f));
            c.rect(x + w - 4, y + 2, 3, h - 4, 1.5f, Canvas.alpha(TEXT, a * hover * 0.8f));
        }

        if (selected) c.ring(x, y, w, h, 4, Canvas.alpha(ACCENT, a), Canvas.alpha(ACCENT_WARM, a));

        // Cut divider at the right edge.
        c.rect(x + w - 0.5f, y, 1, h, 0, Canvas.alpha(0xFF0B0B0E, a));
    }

    // ===================================================================== mini-player

    /** Collapsed state: a progress trickle so glancing shows where you are. */
    private void drawMiniProgress(Canvas c, float a) {
        // Uses at least 1 ms so an empty output doesn't divide by zero.
        double len = Math.max(1, edit.outputLength());
        float w = (float) (width * playhead / len);
        c.rect(0, height - 2, width, 2, 0, Canvas.alpha(0x40FFFFFF, a));
        c.rect(0, height - 2, w, 2, 0, Canvas.alpha(ACCENT, a), Canvas.alpha(ACCENT_DEEP, a));
    }

    // ===================================================================== overlays

    private void drawToast(Canvas c) {
        float v = toastShow.value;
        if (v < 0.01f || toast.isEmpty()) return;
        float a = Anim.clamp01(v);
        float w = c.width(toast, 1f) + 18, h = 16;
        float x = width / 2f - w / 2f;
        // The toast sits 8 px above the dock and rises into place as it shows.
        float y = dockY - h - 8 + (1 - v) * 8;
        c.shadow(x, y, w, h, 8, 6, 0.3f * a);
        c.rect(x, y, w, h, 8, Canvas.alpha(RAISED, a));
        c.rect(x + 6, y + h / 2f - 2, 4, 4, 2, Canvas.alpha(ACCENT, a));
        c.text(toast, x + 13, y + h / 2f, 1f, Canvas.alpha(TEXT, a), false);
    }

    // ===================================================================== widgets

    private float button(Canvas c, String id, String label, float x, float y, float h, boolean primary, int mx, int my, float a, Runnable action) {
        // Width is the label plus 14 px of padding; returns the right edge so buttons can chain
        // rightward.
        float w = c.width(label, 1f) + 14;
        drawButton(c, id, label, x, y, w, h, primary, mx, my, a, action);
        return x + w;
    }

    /**
     * Returns the left edge so calls can chain leftward.
     */
    private float buttonRight(Canvas c, String id, String label, float right, float y, float h, boolean primary, int mx, int my, float a, Runnable action) {
        float w = c.width(label, 1f) + 14;
        drawButton(c, id, label, right - w, y, w, h, primary, mx, my, a, action);
        return right - w;
    }

    private void drawButton(Canvas c, String id, String label, float x, float y, float w, float h, boolean primary,
                            int mx, int my, float a, Runnable action) {
        // Every text button adds a hit, but only ids listed in TIPS show a tooltip.
        boolean over = mx >= x && mx <= x + w && my >= y && my <= y + h;
        Spring hv = hover(id, over);
        float lift = hv.value;
        if (primary) {
            c.shadow(x, y, w, h, 5, 4, 0.35f * a * (0.5f + lift));
            // Hover is more light, not a second fill: the accent brightens.
            c.rect(x, y - lift * 0.5f, w, h, 5, Canvas.alpha(Canvas.lerp(ACCENT, ACCENT_WARM, lift * 0.35f), a),
                    Canvas.alpha(ACCENT_DEEP, a));
        } else {
            c.rect(x, y, w, h, 5, Canvas.alpha(Canvas.lerp(RAISED, RAISED_HOVER, lift), a));
        }
        c.textCentered(label, x + w / 2f, y + h / 2f + (primary ? 0.5f - lift * 0.5f : 0.5f), 1f,
                Canvas.alpha(primary ? 0xFFFFFFFF : TEXT, a), false);
        hits.add(new Hit(x, y, w, h, action));
        if (over && TIPS.contains(id)) tip = new Object[] { t("tip." + id), x + w / 2f, y + h };
    }

    /**
     * Creates the spring on first use and only sets its target; extractRenderState steps every
     * hover spring once per frame.
     */
    private Spring hover(String id, boolean over) {
        Spring s = buttonHover.computeIfAbsent(id, k -> Anim.bouncy(0f));
        s.target = over ? 1 : 0;
        return s;
    }

    /**
     * Reads hoverX as the click position, which mouseClicked sets before running hits. With the
     * razor tool it splits there; on empty track it clears the selection and starts a scrub.
     */
    private void trackClick(int index, boolean nearLeft) {
        double t = timeAt(hoverX);
        if (tool == Tool.RAZOR) { split(t); return; }
        if (index < 0) { selectedId = -1; draggingPlayhead = true; pause(); playhead = t; return; }
        EditList.Segment s = edit.segments().get(index);
        // An edge grip starts a trim; the body selects.
        Spring[] sp = segAnim.get(s.id);
        float x = xOf(sp != null ? sp[0].value : edit.outputStart(index));
        float w = (float) ((sp != null ? sp[1].value : s.outputLength()) * zoom.value);
        // The grip is 5 px, or a quarter of the width for narrow segments; for example, a 12 px
        // segment gets 3 px grips.
        float grab = Math.min(5, w / 4);
        if (hoverX - x <= grab || x + w - hoverX <= grab) {
            trimIndex = index;
            // When both grips overlap on a narrow segment, the left edge wins.
            trimLeft = hoverX - x <= grab;
            // The snapshot is both the base for every drag step and the undo entry.
            trimOriginal = edit.copy();
            trimDownX = hoverX;
            pause();
        } else {
            selectedId = s.id;
        }
    }

    /**
     * Converts the pixel delta to source ms: pixels ÷ px per ms gives output ms, and × speed gives
     * source ms. For example, a 20 px drag at 0.1 px/ms on a 2× segment moves the edge 400 source
     * ms.
     */
    private void dragTrim(double mx) {
        // Every drag event starts again from the original, so deltas measured from trimDownX don't
        // add up.
        EditList e = trimOriginal.copy();
        EditList.Segment s = e.segments().get(trimIndex);
        double deltaSource = (mx - trimDownX) / zoom.value * s.speed;
        if (trimLeft) e.trimStart(trimIndex, s.start + deltaSource);
        else e.trimEnd(trimIndex, s.end + deltaSource);
        // Only the preview list changes here; nothing is saved until endTrim.
        edit = e; // live preview; committed for undo on release
        playhead = Math.min(playhead, edit.outputLength());
    }

    /**
     * Compares each segment's start and end, by index, with the snapshot. An unchanged trim leaves
     * no undo entry and no save.
     */
    private void endTrim() {
        if (trimOriginal == null) return;
        boolean changed = false;
        for (int i = 0; i < edit.segments().size(); i++) {
            EditList.Segment a = edit.segments().get(i), b = trimOriginal.segments().get(i);
            if (a.start != b.start || a.end != b.end) changed = true;
        }
        if (changed) {
            // The snapshot goes onto undo directly instead of through apply, since the live list
            // already holds the trimmed result.
            undo.push(trimOriginal);
            redo.clear();
            afterEdit(t("toast.trim"));
        }
        trimOriginal = null;
        trimIndex = -1;
    }

    // ===================================================================== input

    @Override
    public void mouseMoved(double mx, double my) {
        // Recorded in whole pixels for the hit actions and the scrub.
        hoverX = (int) mx; hoverY = (int) my;
        lastInput = System.currentTimeMillis();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        lastInput = System.currentTimeMillis();
        hoverX = (int) e.x(); hoverY = (int) e.y();
        // A right-click on the tracks while the ⋮ menu is closed selects the segment at the
        // cursor's output time.
        if (e.button() == 1 && !menu && e.x() >= trackX && e.x() <= trackX + trackW
                && e.y() >= trackY && e.y() <= trackY + videoH) {
            // A right-click selects the segment under the cursor, then opens the
            // context menu, so its actions target that segment.
            selectedId = edit.segments().get(edit.indexAt(timeAt(e.x()))).id;
            // The menu was closed, so the toggle opens it just below the cursor.
            toggleMenu((float) e.x(), (float) e.y() + 4);
            return true;
        }
        // Any other non-left button, including a right-click with the menu open, closes both
        // popups and is consumed.
        if (e.button() != 0) {
            exportMenu = false;
            menu = false;
            return true;
        }
        // Menus are windows — anything outside them dismisses, as on a desktop.
        boolean menuWasOpen = exportMenu || menu;
        // Newest layers first: a popup's row wins over the panel under it.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.contains(e.x(), e.y())) {
                // The export button shows the close rule: clicked while closed, it opens its menu,
                // and menuWasOpen is false so it stays open; clicked while open, its toggle closes
                // it.
                h.action().run();
                Theme.click();
                // Picking from a menu closes it — unless the action is a toggle
                // that means the menu stays open for more.
                if (menuWasOpen && !keepMenu) { exportMenu = false; menu = false; }
                keepMenu = false;
                return true;
            }
        }
        // A click that hits nothing dismisses the menu that was open.
        menu = false;
        exportMenu = false;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        lastInput = System.currentTimeMillis();
        hoverX = (int) e.x(); hoverY = (int) e.y();
        // Scrubbing only moves the playhead; the replay seeks once, on release.
        if (draggingPlayhead) { playhead = timeAt(e.x()); return true; }
        if (trimIndex >= 0) { dragTrim(e.x()); return true; }
        // Drags are always consumed, even when nothing is being dragged.
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // The release seeks to the position under the release point.
        if (draggingPlayhead) {
            draggingPlayhead = false;
            seekOut(timeAt(e.x()));
        }
        if (trimIndex >= 0) endTrim();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        lastInput = System.currentTimeMillis();
        Minecraft mc = minecraft;
        // Control or Super (Cmd) turns the wheel into zoom.
        boolean zoomKey = InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_RIGHT_CONTROL)
                || InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_LEFT_SUPER) || InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_RIGHT_SUPER);
        // With the modifier, each notch zooms by 1.25 or 0.8 around the time under the cursor.
        // Otherwise the wheel pans 40 px per notch, converted to ms through the current zoom: at
        // 0.1 px/ms one notch up moves 400 ms earlier. layout clamps the result.
        if (zoomKey) {
            double anchor = timeAt(mx);
            zoomBy(sy > 0 ? 1.25f : 0.8f, anchor, mx);
        } else {
            // Without a zoom modifier, any wheel pans the timeline.
            scrollMs -= (float) ((sy + sx) * 40 / zoom.value);
        }
        return true;
    }

    private void zoomBy(float factor, double anchorMs, double anchorX) {
        // Explicit zoom turns off fit mode.
        fitMode = false; // an explicit zoom keeps its view — no re-fit until fit is chosen again
        pxPerMs *= factor;
        double length = Math.max(500, edit.outputLength());
        // The same limits as layout: no less than fit and no more than 0.6 px/ms.
        pxPerMs = (float) Math.max(trackW / length, Math.min(0.6f, pxPerMs));
        // Keeps the anchor time under the anchor x. For example, with 5000 ms at 100 px from
        // trackX and a new zoom of 0.2 px/ms, scroll becomes 4500.
        scrollMs = (float) (anchorMs - (anchorX - trackX) / pxPerMs);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        lastInput = System.currentTimeMillis();
        // Cmd covers either Control or Super, the same pair as the wheel's zoom check.
        boolean cmd = (e.modifiers() & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        boolean shift = (e.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
        // One frame at 60 fps, about 16.7 ms, matching tc's frame count; Shift steps a whole
        // second instead.
        double frame = 1000.0 / 60;
        switch (e.key()) {
            case GLFW.GLFW_KEY_SPACE -> togglePlay();
            case GLFW.GLFW_KEY_LEFT -> { pause(); seekOut(playhead - (shift ? 1000 : frame)); }
            case GLFW.GLFW_KEY_RIGHT -> { pause(); seekOut(playhead + (shift ? 1000 : frame)); }
            case GLFW.GLFW_KEY_J -> { pause(); seekOut(playhead - 2000); } // back 2s
            // L only starts playback and never pauses it.
            case GLFW.GLFW_KEY_L -> { if (!playing()) togglePlay(); }      // play / stay
            // Cmd+K splits at the playhead; plain K pauses.
            case GLFW.GLFW_KEY_K -> { if (cmd) split(playhead); else pause(); }
            case GLFW.GLFW_KEY_HOME -> { pause(); seekOut(0); }
            case GLFW.GLFW_KEY_END -> { pause(); seekOut(edit.outputLength()); }
            case GLFW.GLFW_KEY_S -> split(playhead);
            case GLFW.GLFW_KEY_Q -> apply(x -> x.rippleTrimBefore(playhead), t("toast.trim"));
            case GLFW.GLFW_KEY_W -> apply(x -> x.rippleTrimAfter(playhead), t("toast.trim"));
            case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> deleteSelected();
            case GLFW.GLFW_KEY_Z -> { if (cmd && shift) redo(); else if (cmd) undo(); }
            case GLFW.GLFW_KEY_Y -> { if (cmd) redo(); }
            case GLFW.GLFW_KEY_C -> tool = Tool.RAZOR;
            case GLFW.GLFW_KEY_V -> tool = Tool.SELECT;
            case GLFW.GLFW_KEY_BACKSLASH -> { fitMode = true; scrollMs = 0; }
            case GLFW.GLFW_KEY_DOWN -> jumpEdit(1);
            case GLFW.GLFW_KEY_UP -> jumpEdit(-1);
            // Anchoring at the playhead's current x keeps it still on screen while the zoom
            // changes.
            case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> zoomBy(1.4f, playhead, xOf(playhead));
            case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> zoomBy(1 / 1.4f, playhead, xOf(playhead));
            // Escape peels back one layer at a time: popups, then the razor, then the selection,
            // and only then leaves the editor.
            case GLFW.GLFW_KEY_ESCAPE -> {
                if (menu || exportMenu) { exportMenu = false; menu = false; }
                else if (tool == Tool.RAZOR) tool = Tool.SELECT;
                else if (selectedId >= 0) selectedId = -1;
                else exit();
            }
            // Cmd+M or Cmd+E exports at the configured size.
            case GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_E -> { if (cmd) exportNow(); }
            // Keys 1–4 set the first four entries of EditList.SPEEDS on the target segment.
            case GLFW.GLFW_KEY_1 -> setSpeed(EditList.SPEEDS[0]);
            case GLFW.GLFW_KEY_2 -> setSpeed(EditList.SPEEDS[1]);
            case GLFW.GLFW_KEY_3 -> setSpeed(EditList.SPEEDS[2]);
            case GLFW.GLFW_KEY_4 -> setSpeed(EditList.SPEEDS[3]);
            // Unhandled keys return false so the event can go elsewhere.
            default -> { return false; }
        }
        return true;
    }

    // ===================================================================== dev

    /** Scripted editor run for development: each step fires once its elapsed time is reached. */
    private float devTime;
    /**
     * Index of the next step to fire; devTime accumulates frame time.
     */
    private int devStep;
    /**
     * Fires at most one step per frame, in order, once devTime passes that step's time; after the
     * last step it does nothing.
     */
    private void devScript(float dt) {
        devTime += dt;
        // Step times in seconds; with the editorStay property the final export never fires.
        float[] at = { 1.5f, 2.0f, 4.5f, 5.0f, 6.2f, 7.0f, 7.5f, 8.0f, 9.0f, 10.5f, 12.0f,
                Boolean.getBoolean("frameback.dev.editorStay") ? 9999 : 13f };
        if (devStep >= at.length || devTime < at[devStep]) return;
        // devStep is already incremented when the screenshot log reads it, so the logged number is
        // one past the step index.
        int step = devStep++;
        switch (step) {
            case 0, 2, 4, 7 -> {                                          // screenshots
                FramebackClient.LOGGER.info("[dev] editor screenshot {} (playhead {}, length {}, dock {})",
                        devStep, tc(playhead), tc(edit.outputLength()), dock.value);
                minecraft.execute(() -> Screenshot.grab(minecraft.gameDirectory,
                        minecraft.gameRenderer.mainRenderTarget(), msg -> {}));
            }
            case 1 -> togglePlay();
            // Splits at 3000 and 6000 output ms, deletes the middle part, then sets the first part
            // to 0.5×.
            case 3 -> { pause(); split(3000); split(6000);                // split twice
                selectedId = edit.segments().get(1).id; deleteSelected(); // delete the middle
                selectedId = edit.segments().get(0).id;
                setSpeed(0.5f);
                FramebackClient.LOGGER.info("[dev] editor edits: {} parts, output {} ms",
                        edit.segments().size(), (long) edit.outputLength()); }
            // Undo reverts only the latest apply, the speed change.
            case 5 -> { undo();                                           // undo the 0.5x
                FramebackClient.LOGGER.info("[dev] editor undo: speed {}", edit.segments().get(0).speed); }
            case 6 -> { redo();                                           // redo it
                FramebackClient.LOGGER.info("[dev] editor redo: speed {}, output {} ms",
                        edit.segments().get(0).speed, (long) edit.outputLength()); }
            case 8 -> { // menu open on the first part
                selectedId = edit.segments().get(0).id;
                // Opens the ⋮ menu under the toolbar's right edge, where the button would place
                // it.
                toggleMenu(width - 10 - MENU_W, toolbarY + 22);
                FramebackClient.LOGGER.info("[dev] editor menu open={} selected={}", menu, indexOfId(selectedId)); }
            case 9 -> { menu = false; // dismiss, then scrub
                // Scrubs to 5000 ms of output; the next step logs where the playhead, its source
                // time and the replay clock ended up.
                seekOut(5000);
                FramebackClient.LOGGER.info("[dev] editor scrub to {}", tc(playhead)); }
            case 10 -> { ReplaySession s = ReplaySession.current();       // did the scrub land?
                FramebackClient.LOGGER.info("[dev] editor scrubbed: playhead {} source {} replay {}",
                        tc(playhead), (long) edit.sourceAt(playhead), s == null ? -1 : (long) s.clock()); }
            // Ends the run with an export, unless the stay property pushed this step out to 9999
            // s.
            case 11 -> exportNow();
            default -> {}
        }
    }

    // ===================================================================== helpers

    private record Hit(float x, float y, float w, float h, Runnable action) {
        /**
         * Edges are inclusive, so adjacent hits share a boundary pixel, which goes to the later
         * one.
         */
        boolean contains(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }

    /** A removed segment's slot, fading out at its old position. */
    private static final class Ghost {
        /**
         * Position and width in output ms, fixed when the segment was deleted.
         */
        final double x, w;
        final Spring fade = Anim.smooth(1f);
        /**
         * Starts fully visible and eases toward 0; drawTracks removes it below 0.02.
         */
        Ghost(double x, double w) { this.x = x; this.w = w; fade.target = 0; }
    }

    /** The flash where a cut just landed. */
    private static final class Flash {
        /**
         * Output ms of the cut; age counts seconds up to the 0.6 s lifetime.
         */
        final double at;
        float age;
        Flash(double at) { this.at = at; }
    }

    /** Cuts text to fit the given width, ending it with an ellipsis. */
    private static String ellipsize(Canvas c, String text, float max) {
        // Under 20 px, nothing is shown at all.
        if (max < 20) return "";
        if (c.width(text, 1f) <= max) return text;
        String cut = text;
        while (cut.length() > 1 && c.width(cut + "\u2026", 1f) > max) cut = cut.substring(0, cut.length() - 1);
        return cut + "\u2026";
    }

    /**
     * Looks up frameback.editor.<key> with the given format arguments.
     */
    private static String t(String key, Object... args) {
        return Component.translatable("frameback.editor." + key, args).getString();
    }

    private String clipName() {
        String name = file.getFileName().toString();
        // Drops everything from the last dot onward.
        return name.substring(0, name.lastIndexOf('.'));
    }

    /**
     * Minutes, seconds and frames at 60 fps. For example, 61 500 ms rounds to 3690 frames, which
     * is 61 s and 30 frames: "01:01:30".
     */
    static String tc(double ms) {
        long frames = Math.max(0, Math.round(ms * 60 / 1000));
        long sec = frames / 60;
        return String.format("%02d:%02d:%02d", sec / 60, sec % 60, frames % 60);
    }

    /**
     * Minutes and seconds with one decimal, left off when it is 0. A tenth that rounds to 10
     * carries into the seconds: 59 960 ms gives "1:00", and 3250 ms gives "0:03.3".
     */
    static String tcShort(double ms) {
        double s = Math.max(0, ms) / 1000;
        long whole = (long) s;
        int tenth = (int) Math.round((s - whole) * 10);
        if (tenth == 10) { whole++; tenth = 0; }
        return String.format("%d:%02d", whole / 60, whole % 60) + (tenth == 0 ? "" : "." + tenth);
    }

    /**
     * Whole values print without ".0", so 2f gives "2" and 0.5f gives "0.5".
     */
    private static String trim(float f) {
        return f == (int) f ? Integer.toString((int) f) : Float.toString(f);
    }
}
