package dev.frameback.edit;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.clip.ClipMeta;
import dev.frameback.screen.Thumbs;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Icon;
import dev.frameback.ui.widget.Style;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/** The montage editor: a side panel of clips, effects and transitions beside a player and a timeline. */
public final class TimelineScreen extends Screen implements ReplayHost {

    /**
     * The order here is the order of the tiles on the effects tab. Each name also forms the keys
     * "fx." + name and "desc.fx." + name, and names starting with "preset_" get the shared preset
     * colour.
     */
    private static final String[] FX_ITEMS = {
        "preset_mix", "preset_impact", "preset_cinematic", "preset_blood_rush",
        "preset_dream", "preset_hype", "preset_vhs", "preset_neon",
        "text", "exposure", "flicker", "zoomblur",
        "datamix", "glint", "rays", "vhs", "shake", "zoom", "zoomin",
        "flash", "rgbsplit", "fisheye", "glow", "dim", "fade", "fadein", "fadeout", "blur", "vignette", "bars",
    };

    /** The whole editable project. */
    private final Montage montage;

    /**
     * These hold whole montage snapshots. The undo and redo buttons are enabled only while their
     * deque is non-empty.
     */
    private final Deque<Montage> undo = new ArrayDeque<>();
    private final Deque<Montage> redo = new ArrayDeque<>();

    private double total;

    private float sideX, sideW;
    private float viewX, viewW;
    private float panelY, panelH, toolbarY;

    private Path browsing;
    private Montage.Part selPart;
    private Montage.Fx selFx;
    private Montage.Part selTr;
    private Montage.Text selText;
    private boolean selMusic;
    private int tab;
    private List<Path> library = List.of();
    private float libraryScroll;

    private enum Drag {
        NONE, SLIDER, TEXT_POS, MARKER, SCROLLBAR, NEW_CLIP, NEW_FX, NEW_TRANSITION,
        MOVE_PART, TRIM_LEFT, TRIM_RIGHT, MOVE_FX, FX_LEFT, FX_RIGHT,
        MOVE_TEXT, TEXT_LEFT, TEXT_RIGHT, PLAYHEAD, SPLIT_SIDE, SPLIT_TIMELINE, MOVE_PANEL
    }

    private Drag drag = Drag.NONE;
    private double mouseX, mouseY;
    private boolean exportMenu;
    private Object[] tooltip;
    /**
     * These record the last splitter press, which is used to detect a double-click.
     */
    private long splitClickAt;
    private Drag splitClicked;
    private static long hCursor;
    private static long vCursor;
    private static long handCursor;
    private static long cursorNow;

    /**
     * Presses a splitter: a quick double-click resets it to its default size,
     * a single press grabs it for resizing.
     */
    private boolean pressSplitter(Drag which) {
        FramebackConfig cfg = FramebackConfig.get();
        long now = System.currentTimeMillis();
        // A second press on the same splitter within 350 ms counts as a double-click and resets
        // that pane: the side panel to 248 wide, the timeline to 0, which stands for its default
        // height. No drag starts after a reset.
        if (splitClicked == which && now - splitClickAt < 350) {
            if (which == Drag.SPLIT_SIDE) cfg.montageSideW = 248;
            else cfg.montageTimelineH = 0;
            cfg.save();
            // Clearing the last click means a third quick click starts a new grab instead of
            // resetting again.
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
        FramebackConfig cfg = FramebackConfig.get();
        if (drag == Drag.SPLIT_SIDE) {
            // The width runs from the panel's outer edge to the cursor. With the panel on the
            // right, a width of 800 and the cursor at x 500, it is 800 - 8 - 500 - 4 = 288. With
            // the panel on the left at sideX 8 and the cursor at x 260, it is 248.
            cfg.montageSideW = (float) (cfg.montageSideRight
                ? this.width - 8 - mx - 4 : mx - 4 - sideX);
        } else if (drag == Drag.SPLIT_TIMELINE) {
            // The height is kept at 1 or more, because 0 is the reset value. With a height of 400
            // and the cursor at y 300, this gives 75.
            cfg.montageTimelineH = (float) Math.max(1, this.height - my - 25);
        }
    }

    /** Commits a drag: saves the panel side and the current pane sizes. */
    private void releaseLayout(Drag was, double mx) {
        FramebackConfig cfg = FramebackConfig.get();
        // The panel docks to whichever half of the screen the cursor is released in.
        if (was == Drag.MOVE_PANEL) cfg.montageSideRight = mx > this.width / 2f;
        // The panes are laid out again after the panel side may have changed. The saved sizes are
        // then read from that layout, not from the raw drag values.
        float tl = layoutPanes();
        if (was == Drag.SPLIT_SIDE) cfg.montageSideW = sideW;
        if (was == Drag.SPLIT_TIMELINE) cfg.montageTimelineH = tl;
        cfg.save();
    }

    /** Exercises the layout machinery by driving a grab/drag/release sequence and logging the result. */
    private void devLayout(int t) {
        // This runs only on every 80th tick from tick 100 on. Step is (t - 100) / 80, so tick 180
        // is step 1, and steps above 8 do nothing and are not logged.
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
                mouseReleased2(sideGap + 120); }
            case 2 -> { // grab the timeline splitter and shorten
                Drag d = splitterAt(this.width / 2f, tlGap);
                pressSplitter(d);
                dragLayout(this.width / 2f, tlGap - 80);
                mouseReleased2(this.width / 2f); }
            case 3 -> { // grab the panel grip and move the panel to the right
                if (overGrip(sideX + 13, panelY + 17)) drag = Drag.MOVE_PANEL;
                mouseReleased2(this.width - 40); }
            case 4 -> toggleSide(); // hide the side panel
            case 5 -> toggleSide(); // show again
            case 6 -> { // double-click the side splitter to reset its width
                pressSplitter(splitterAt(sideGap, panelY + 40));
                drag = Drag.NONE;
                // The drag is cleared between the two presses, so the second press falls within
                // 350 ms and takes the reset path.
                pressSplitter(splitterAt(sideGap, panelY + 40)); }
            case 7 -> resetLayout();
            case 8 -> { cfg.montageSideRight = true; cfg.montageSideW = 190;
                // The timeline height of 1 set here is overwritten by the laid-out height when the
                // release is committed.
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
    private void mouseReleased2(double mx) {
        // The drag kind is read before it is cleared, because releaseLayout needs to know what was
        // released.
        Drag was = drag;
        drag = Drag.NONE;
        releaseLayout(was, mx);
    }

    private void resetLayout() {
        FramebackConfig cfg = FramebackConfig.get();
        cfg.montageSideW = 248;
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
        // An active splitter drag keeps its handle lit. Hover is shown only when nothing is being
        // dragged, so other drags light no handle.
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
        if (drag == Drag.MOVE_PANEL) { // ghost target while moving the panel
            boolean right = mouseX > this.width / 2f;
            // The ghost is at least 170 wide, so it still shows when the side panel is hidden and
            // sideW is 0.
            float w = Math.max(sideW, 170);
            float x = right ? this.width - 8 - w : 8;
            c.rect(x, panelY, w, panelH, 12, 0x22FFFFFF);
            c.ring(x, panelY, w, panelH, 12, 0x66FFFFFF, 0x66FFFFFF);
        }
    }

    // Shows resize cursors over the splitters and a hand over the panel grip.
    private void updateCursor() {
        Drag over = drag != Drag.NONE ? drag : splitterAt(mouseX, mouseY);
        boolean grip = drag == Drag.MOVE_PANEL || (drag == Drag.NONE && overGrip(mouseX, mouseY));
        // The cursors are created once, on first use, and kept in static fields shared by every
        // instance of this screen.
        if (hCursor == 0) {
            hCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_HRESIZE_CURSOR);
            vCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_VRESIZE_CURSOR);
            handCursor = GLFW.glfwCreateStandardCursor(GLFW.GLFW_HAND_CURSOR);
        }
        // A value of 0 passed to glfwSetCursor restores the default arrow cursor.
        long want = over == Drag.SPLIT_SIDE ? hCursor : over == Drag.SPLIT_TIMELINE ? vCursor
            : grip ? handCursor : 0;
        // GLFW is called only when the wanted cursor differs from the one last set.
        if (want != cursorNow) setCursor(want);
    }

    private void setCursor(long cursor) {
        cursorNow = cursor;
        GLFW.glfwSetCursor(windowHandle(), cursor);
    }

    private boolean overGrip(double mx, double my) {
        // This is the same 14x18 area that drawPanel registers as the grip's hit box. A hidden
        // panel has no grip.
        return sideW > 0 && mx >= sideX + 6 && mx <= sideX + 20 && my >= panelY + 8 && my <= panelY + 26;
    }

    private long windowHandle() {
        return minecraft.getWindow().handle();
    }

    private void drawTop(Canvas c) {
        c.rect(0, 0, this.width, 26, 0, 0xFF141416);
        // The button is placed by its right edge and returns its left edge. The top-right buttons
        // are chained leftwards from the export button in the same way.
        float left = button(c, Icon.ARROW_LEFT, t("back"), 6 + c.width(t("back"), 1) + 29, 5, Style.CONTROL,
            true, this::onClose);
        left += c.width(t("back"), 1) + 29;
        boolean canExport = !montage.parts.isEmpty();
        float ew = c.width(t("export"), 1) + 29;
        float x = this.width - 6 - ew;
        c.rect(x, 5, ew, 16, 6, fill(Style.ACCENT, canExport, x, 5, ew));
        c.text(t("export"), x + 8, 13, 1, canExport ? Style.TEXT : Style.FAINT, false);
        c.icon(Icon.CHEVRON_DOWN, x + ew - 11, 13, 9, canExport ? Style.TEXT : Style.FAINT);
        // The export menu can open only while the montage has at least one part.
        if (canExport) hit(x, 5, ew, 16, () -> exportMenu = !exportMenu);
        x = button(c, Icon.WAND, t("auto"), x - 6, 5, Style.CONTROL,
            !montage.bin.isEmpty() || !montage.parts.isEmpty(), this::openAutoEdit);
        x = iconButton(c, Icon.REDO, x - 10, 5, Style.CONTROL, !redo.isEmpty(), t("redo"), () -> undo(false));
        x = iconButton(c, Icon.UNDO, x - 4, 5, Style.CONTROL, !undo.isEmpty(), t("undo"), () -> undo(true));
        // Toggle buttons read as toggles: enabled-but-off reads darker.
        FramebackConfig cfg = FramebackConfig.get();
        x = iconButton(c, cfg.montageSideRight ? Icon.PANEL_RIGHT : Icon.PANEL_LEFT, x - 10, 5,
            cfg.montageSideHidden ? Style.CONTROL : Style.CONTROL_HOVER, true,
            t(cfg.montageSideHidden ? "layout.show" : "layout.hide"), this::toggleSide);
        String name = trim(c, montage.name, x - left - 20);
        c.text(name, left + 10, 13, 1, Style.TEXT, false);
        String info = t("info", montage.parts.size(), len(total));
        float ix = left + 16 + c.width(name, 1);
        // The part count and length appear only when they fit before the right-hand buttons.
        if (ix + c.width(info, 1) < x - 10) c.text(info, ix, 13, 1, Style.MUTED, false);
    }

    private static final float CLIP_ROW = 44, ITEM_ROW = 34, TILE_H = 30, TILE_GAP = 3;

    /** Width of an effect or transition tile in the side panel. */
    private float tileW() {
        // This leaves an 8 px margin on each side of the panel.
        return sideW - 16;
    }

    private static final Map<Path, ClipMeta> META = new ConcurrentHashMap<>();

    private float listTop() {
        return panelY + 34;
    }

    private float listBottom() {
        // The clips and ambience tabs leave a 32 px footer below the list; the other tabs leave
        // 24.
        return panelY + panelH - (tab == 0 || tab == 3 ? 32 : 24);
    }

    private void drawPanel(Canvas c) {
        // Nothing to draw while the side panel is collapsed.
        if (sideW <= 0) return;
        float x = sideX, y = panelY, w = sideW, h = panelH;
        c.rect(x, y, w, h, 12, 0xF01A1A1E);
        // A selection opens its controls; switching tabs comes back to the list
        Object sel = selMusic ? "music" : selPart != null ? selPart : selFx != null ? selFx
            : selText != null ? selText : selTr;
        if (sel != lastSel) { lastSel = sel; controlsHidden = false; }
        boolean showControls = controls() && !controlsHidden;
        // The grip lights up under the cursor: it is the panel's handle to drag
        boolean gripOn = drag == Drag.MOVE_PANEL || overGrip(mouseX, mouseY);
        c.icon(Icon.GRIP, x + 13, y + 17, 10, gripOn ? Style.TEXT : Style.FAINT);
        hit(x + 6, y + 8, 14, 18, () -> drag = Drag.MOVE_PANEL);
        if (gripOn && drag == Drag.NONE) tooltip = new Object[]{t("layout.move"), x + 13, y + 8f};
        String[] tabs = {t("tab.clips"), t("tab.effects"), t("tab.transitions"), t("tab.ambience")};
        Icon[] tabIcons = {Icon.FILM, Icon.SPARKLES, Icon.BLEND, Icon.SUN};
        float bx = x + 22, barW = w - 30;
        float labels = 0;
        for (String tb : tabs) labels += c.width(tb, 1) + 14;
        boolean named = labels + 16 <= barW; // names only when they all fit
        // Leftover bar width is shared evenly among the four tabs. A bar 218 wide with labels
        // totalling 180 gives each tab 9.5 extra.
        float spare = named ? (barW - labels) / 4 : 0;
        c.rect(bx, y + 8, barW, 18, 9, 0x26FFFFFF);
        float tabX = bx;
        for (int i = 0; i < 4; i++) {
            // Without room for names, the tabs split the bar into equal icon-only quarters.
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
        c.scissor(x, top, x + w, bottom);
        Object over = panelItemAt(mouseX, mouseY);
        if (tab == 0) {
            if (library.isEmpty()) {
                c.textCentered(t("no_clips"), x + w / 2, top + 20, 1, Style.FAINT, false);
            }
            for (int i = 0; i < library.size(); i++) {
                float ry = top - libraryScroll + i * CLIP_ROW;
                // Rows wholly outside the visible list are skipped.
                if (ry + CLIP_ROW < top || ry > bottom) continue;
                Path clip = library.get(i);
                if (clip.equals(over)) c.rect(x + 4, ry, w - 8, CLIP_ROW - 4, 8, 0x22FFFFFF);
                Identifier thumb = Thumbs.get(clip);
                // The thumbnail is 32 tall at 16:9, about 56.9 wide.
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
                // The shown length leaves out the clip's start offset. The server is added only
                // when it is known, and missing metadata shows an empty line.
                String info = meta == null ? "" : len(meta.durationMs - meta.startOffsetMs)
                    + (meta.server == null ? "" : "  \u00b7  " + meta.server);
                c.text(trim(c, info, w - tw - 26), x + 14 + tw, ry + 25, 1, Style.MUTED, false);
            }
        } else {
            String[] items = tab == 1 ? FX_ITEMS : Montage.TRANSITIONS;
            String prefix = tab == 1 ? "fx." : "tr.";
            float tw = tileW();
            float gx = x + 8;
            for (int i = 0; i < items.length; i++) {
                float tx = gx, ry = top - libraryScroll + i * (TILE_H + TILE_GAP);
                if (ry + TILE_H < top || ry > bottom) continue;
                // The hovered item is compared against this prefixed key, so an effect and a
                // transition with the same name stay distinct.
                String key = (tab == 1 ? "fx:" : "tr:") + items[i];
                boolean lit = key.equals(over);
                c.rect(tx, ry, tw, TILE_H, 8, lit ? 0x26FFFFFF : 0x0FFFFFFF);
                // All presets share one tile colour, and all transitions use the "transition"
                // colour.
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
            // Passing the right edge as x + (w + bw) / 2 centres the button, which puts its left
            // edge at x + (w - bw) / 2.
            button(c, Icon.PLUS, label, x + (w + bw) / 2, y + h - 20, Style.ACCENT, true, this::importClips);
        } else {
            c.textCentered(t(tab == 1 ? "panel.effects" : "panel.transitions"),
                x + w / 2, y + h - 12, 1, Style.FAINT, false);
        }
    }

    private static final int[] AMB_COLORS = {
        -1, 0xFF8A3D, 0xFF6EC7, 0x9B5CFF, 0x3B8BFF, 0x3DD6C6, 0x7CFF6B, 0xFF3B3B, 0x14142A,
    };
    private static final int[] AMB_TIMES = {-1, 0, 6000, 12000, 18000};
    private static final String[] AMB_WEATHER = {null, "clear", "rain", "thunder"};
    private float[] hitClip;
    private float ambienceHeight;
    private Object lastSel;
    private boolean controlsHidden;
    private float controlsScroll;
    private float controlsMax;
    private float controlsHeight;
    private float controlsTop;
    private float controlsMeasured;

}
