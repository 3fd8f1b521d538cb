package dev.frameback.screen;

import dev.frameback.BugReport;
import dev.frameback.FramebackConfig;
import dev.frameback.Keys;
import dev.frameback.clip.ClipFormat;
import dev.frameback.clip.ClipWriter;
import dev.frameback.export.FfmpegEncoder;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Backdrop;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.FramebackIcon;
import dev.frameback.ui.Icon;
import dev.frameback.ui.Theme;
import dev.frameback.ui.render.Spring;
import dev.frameback.ui.widget.ButtonRow;
import dev.frameback.ui.widget.ChoiceRow;
import dev.frameback.ui.widget.InfoRow;
import dev.frameback.ui.widget.KeyRow;
import dev.frameback.ui.widget.LengthRow;
import dev.frameback.ui.widget.Row;
import dev.frameback.ui.widget.StepperRow;
import dev.frameback.ui.widget.ThemeRow;
import dev.frameback.ui.widget.ToggleRow;
import dev.frameback.ui.widget.Ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The settings menu: a modal with a sidebar of tabs, every control in it animated. Tab switching
 * eases a sliding highlight behind the label and cross-fades the content; rows handle themselves
 * (see {@link dev.frameback.ui.widget.Row}). Panels are assembled fresh per tab from the shared
 * row components, and a searchable command deck reaches the same settings from the keyboard.
 */
public final class SettingsScreen extends Screen {
    private static final String DISCORD = "https://discord.example/invite";
    // semantic accents - fixed across themes
    private static final int VIOLET = 0xFF6E52FF, GREEN = 0xFF1FD17F, AMBER = 0xFFFFB020;
    // live palette - swapped as the theme changes
    private static int PANEL, CARD, RAISED, RAISED_HOVER, LINE;
    private static int TEXT, MUTED, FAINT, ACCENT, ACCENT_DEEP, WARM;

    /** Re-read the palette into the live fields (call at the top of each frame). */
    static void applyTheme() {
        var p = Theme.current();
        PANEL=p.panel(); CARD=p.card(); RAISED=p.raised(); RAISED_HOVER=p.raisedHover();
        LINE=p.line(); TEXT=p.text(); MUTED=p.muted(); FAINT=p.faint();
        ACCENT=p.accent(); ACCENT_DEEP=p.accentDeep(); WARM=p.warm();
    }

    /**
     * Declaration order is the sidebar order. It also indexes TAB_ICONS and positions the
     * highlight, so the two must keep the same length and order.
     */
    private enum Tab { GENERAL, RECORDING, EXPORT, BLUR, STORAGE, SHORTCUTS, ABOUT }

    /**
     * A null title or footer is skipped when drawing.
     */
    private record Section(Component title, List<Row> rows, Component footer) {}
    /** A hit-test record for a row's widget parts (for drags/clicks), with its origin. */
    private record Hit(Row row, float x, float y, float w) {}
    /** A clickable screen area. Built from drawing, so clicking can never miss a label. */
    private record Area(float x, float y, float w, float h, Runnable action) {
        /**
         * Edges are inclusive, so a shared border belongs to whichever area was pushed later.
         */
        boolean contains(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }

    private final Screen parent;
    private final FramebackConfig config = FramebackConfig.get();

    /**
     * open starts at 0 so the panel springs in. content starts at 1 so the first tab appears
     * without a crossfade.
     */
    private final Spring open = Anim.bouncy(0f);
    private final Spring tabX = Anim.bouncy(0f), tabPlaced = Anim.bouncy(0f);
    private final Spring content = Anim.smooth(1f);
    private final Spring scroll = Anim.smooth(0f);
    private final Anim.Clock clock = new Anim.Clock();

    private Tab tab = Tab.GENERAL;
    private List<Section> sections = List.of();
    private final List<Hit> hits = new ArrayList<>();
    private final List<Area> areas = new ArrayList<>();
    /** The shortcut rows on the current tab; they get the first look at key presses. */
    private final List<KeyRow> keyRows = new ArrayList<>();
    private Row dragging;
    private float contentHeight, viewHeight, contentTop, contentBottom, panelW, time;

    // cached readings
    private volatile String libraryStats = "…";
    private long cachedBufferBytes, statsAt;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("frameback.settings.title"));
        this.parent = parent;
    }

    /**
     * init also runs on window resize. Tab, deck and scroll live in fields and survive it.
     */
    @Override
    protected void init() { buildTab(); refreshLibraryStats(); }

    private void buildTab() {
        keyRows.clear();
        // Rebuilt on init, on each tab switch and after deck edits. keyRows is cleared first, so
        // it holds rows only while the shortcuts tab is up; on every other tab key presses pass
        // straight through.
        sections = switch (tab) {
            case GENERAL -> List.of(
                new Section(t("section.look"), List.of(
                    new ThemeRow(t("theme")),
                    new ToggleRow(t("theme.effects"), t("theme.effects.desc"),
                        () -> config.themeEffects, v -> config.themeEffects = v),
                    new ToggleRow(t("theme.sounds"), null,
                        () -> config.uiSounds, v -> { config.uiSounds = v; if (v) Theme.click(); })
                ), null),
                new Section(t("section.notifications"), List.of(
                    new ToggleRow(t("notify.toast"), null,
                        () -> config.showClipToast, v -> config.showClipToast = v),
                    new ToggleRow(t("notify.sound"), null,
                        () -> config.clipSound, v -> { config.clipSound = v; if (v) playChime(); }),
                    new StepperRow<>(t("notify.volume"), null,
                        List.of(10, 20, 30, 40, 50, 60, 70, 80, 90, 100),
                        v -> v + "%",
                        () -> Math.max(10, config.clipSoundVolume),
                        v -> { config.clipSoundVolume = v; playChime(); }),
                    new ToggleRow(t("notify.badge"), t("notify.badge.desc"),
                        () -> config.showReplayBadge, v -> config.showReplayBadge = v)
                ), null));
            case RECORDING -> List.of(
                new Section(t("section.buffering"), List.of(
                    new ChoiceRow<>(t("buffer.run"),
                        List.of(FramebackConfig.BufferMode.values()),
                        List.of(t("buffer.while_playing"), t("buffer.servers_only"), t("buffer.manual")),
                        () -> config.bufferMode, v -> config.bufferMode = v,
                        t("buffer.footer"))
                ), null),
                new Section(t("section.instant"), List.of(
                    new ToggleRow(t("instant.toggle"), t("instant.toggle.desc"),
                        () -> config.instantClips, this::setInstant),
                    new StepperRow<>(t("instant.quality"), null,
                        List.of(FramebackConfig.Resolution.P720, FramebackConfig.Resolution.P1080,
                            FramebackConfig.Resolution.P1440),
                        r -> r.height + "p",
                        () -> config.liveResolution, v -> config.liveResolution = v),
                    new StepperRow<>(t("instant.fps"), null, List.of(30, 60), v -> v + " FPS",
                        () -> config.liveFps, v -> config.liveFps = v),
                    new ToggleRow(t("instant.auto_lower"), t("instant.auto_lower.desc"),
                        () -> config.liveAutoLower, v -> config.liveAutoLower = v)
                ), t("instant.footer")),
                new Section(null, List.of(
                    new LengthRow(t("length"), FramebackConfig.MIN_BUFFER_SECONDS, FramebackConfig.MAX_BUFFER_SECONDS,
                        () -> config.bufferSeconds, v -> config.bufferSeconds = v),
                    new StepperRow<>(t("radius"), t("radius.desc"), List.of(4, 6, 8, 10, 12, 16),
                        v -> Component.translatable("frameback.settings.chunks", v).getString(),
                        () -> config.recordRadiusChunks, v -> config.recordRadiusChunks = v)
                ), t("recording.footer")),
                new Section(t("section.impact"), List.of(
                    // refreshed at most once a second, never per frame
                    new InfoRow(t("impact.memory"), () -> mb(bufferBytes())),
                    new InfoRow(t("impact.clip"), () -> { bufferBytes(); return cachedClipSize; })
                ), t("impact.footer"))
            );
            // The codec row's description is chosen when rows are built, so its setter calls
            // buildTab to show the new one.
            case EXPORT -> List.of(
                new Section(null, List.of(
                    new StepperRow<>(t("export.resolution"), null,
                        List.of(FramebackConfig.Resolution.values()), r -> r.height + "p",
                        () -> config.exportResolution, v -> config.exportResolution = v),
                    new StepperRow<>(t("export.fps"), null, List.of(30, 60, 120), v -> v + " FPS",
                        () -> config.exportFps, v -> config.exportFps = v),
                    new StepperRow<>(t("export.speed"), t("export.speed.desc"),
                        List.of(FramebackConfig.ExportSpeed.values()),
                        v -> Component.translatable(
                            "frameback.quick.speed." + v.name().toLowerCase(java.util.Locale.ROOT)
                        ).getString(),
                        () -> config.exportSpeed, v -> config.exportSpeed = v),
                    new StepperRow<>(t("export.hud"), t("export.hud.desc"),
                        List.of(FramebackConfig.ExportHud.values()),
                        v -> t("export.hud." + v.name().toLowerCase(java.util.Locale.ROOT)).getString(),
                        () -> config.exportHud, v -> config.exportHud = v),
                    new ToggleRow(t("export.progress"), t("export.progress.desc"),
                        () -> config.exportProgressScreen, v -> config.exportProgressScreen = v)
                ), t("export.footer")),
                new Section(null, List.of(
                    new StepperRow<>(t("export.codec"),
                        t(config.exportCodec == FramebackConfig.Codec.H264
                            ? "export.codec.h264" : "export.codec.hevc"),
                        List.of(FramebackConfig.Codec.values()),
                        c -> c == FramebackConfig.Codec.H264 ? "H.264" : "HEVC",
                        () -> config.exportCodec, v -> { config.exportCodec = v; buildTab(); }),
                    new StepperRow<>(t("export.size"), t("export.size.desc"),
                        List.of(FramebackConfig.SizeTarget.values()),
                        s -> t("export.size." + s.name().toLowerCase(java.util.Locale.ROOT)).getString(),
                        () -> config.exportSize, v -> config.exportSize = v)
                ), null)
            );
            case BLUR -> List.of(
                new Section(t("section.blur"), List.of(
                    new ToggleRow(t("blur"), t("blur.desc"),
                        () -> config.motionBlur, v -> config.motionBlur = v),
                    new StepperRow<>(t("blur.amount"), t("blur.amount.desc"),
                        List.of(0.5f, 1.0f, 1.5f, 2.0f),
                        a -> blurAmountName(a), () -> config.blurAmount, v -> config.blurAmount = v),
                    new StepperRow<>(t("blur.samples"), t("blur.samples.desc"),
                        List.of(8, 16, 32),
                        n -> blurSamplesName(n), () -> config.blurSamples, v -> config.blurSamples = v),
                    new StepperRow<>(t("blur.weighting"), null,
                        List.of(FramebackConfig.BlurWeighting.values()),
                        w -> t("blur.weighting." + w.name().toLowerCase(java.util.Locale.ROOT)).getString(),
                        () -> config.blurWeighting, v -> config.blurWeighting = v),
                    new ToggleRow(t("blur.gamma"), t("blur.gamma.desc"),
                        () -> config.blurGamma, v -> config.blurGamma = v)
                ), t("blur.footer"))
            );
            case STORAGE -> List.of(
                new Section(null, List.of(
                    new ButtonRow(t("storage.folder"),
                        () -> shortPath(ClipWriter.clipsDir()), t("storage.choose"), this::chooseFolder, false),
                    new InfoRow(t("storage.library"), () -> libraryStats),
                    new ButtonRow(t("storage.open_label"), null,
                        t("storage.open"), this::openFolder, false)
                ), null)
            );
            case SHORTCUTS -> {
                List<Row> rows = new ArrayList<>();
                for (var k : Keys.all()) {
                    // Each shortcut's description key is its key name with ".desc" appended.
                    KeyRow row = new KeyRow(k, Component.translatable(k.getName() + ".desc"));
                    keyRows.add(row);
                    rows.add(row);
                }
                yield List.of(
                    new Section(t("section.shortcuts"), rows, t("shortcuts.footer")),
                    new Section(null, List.of(
                        new ButtonRow(null, null, t("shortcuts.reset"), () ->
                            keyRows.forEach(KeyRow::resetToDefault), true)
                    ), null));
            }
            case ABOUT -> List.of(
                new Section(null, List.of(
                    new InfoRow(t("about.version"), SettingsScreen::version),
                    new InfoRow(t("about.made_by"), () -> "j.doe"),
                    new ButtonRow(t("about.community"), null,
                        t("about.discord"), this::openDiscord, false),
                    new ButtonRow(t("about.bug_report"), null,
                        t("about.copy"), () -> BugReport.copy(version()), false)
                ), null));
        };
    }

    /** Toggling instant clips on opens the encoder setup when no encoder is found. */
    private void setInstant(boolean v) {
        config.instantClips = v;
        // The flag is set before the check, so it stays on even when the encoder setup screen
        // opens.
        if (v && FfmpegEncoder.find() == null)
            minecraft.gui.setScreen(new EncoderSetupScreen(null, this));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);

        float dt = clock.tick();
        time += dt;
        // The palette is re-read every frame, so a theme change shows on the next frame.
        applyTheme(); Theme.applyStyle();
        // The target stays 1, so the panel only ever animates in.
        open.target = 1f;
        open.update(dt);
        content.update(dt);
        float a = Anim.clamp01(open.value);

        // On very small windows a sidebar eats too much of the width, so it drops to an
        // icon-only rail.
        float ww = Math.min(width - 24, 620), wh = Math.min(height - 24, 400);
        // The panel starts 10 px low and rises into place as open goes to 1.
        float wx = (width - ww) / 2f, wy = (height - wh) / 2f + (1f - open.value) * 10f;
        panelW = ww;
        boolean compact = ww < 380f;
        float side = compact ? 34f : 128f;
        // Click targets are rebuilt from each frame's drawing, so a click is always tested against
        // the layout last drawn.
        areas.clear(); hits.clear();

        Canvas c = Canvas.begin(g);
        try {
            // shared base layers: the scene behind, then the backdrop scrim and frosted glass
            Backdrop.tick();
            Backdrop.draw(c, 0, 0, width, height, a);
            Backdrop.frost(c, wx, wy, ww, wh, 12f, 0, 0, width, height, a);

            // the header sits ON the window - icon mark + title, version chip, close
            drawHeader(c, wx, wy, mouseX, mouseY, a);
            c.rect(wx + 10, wy + 32, ww - 20, 0.5f, 0, Canvas.alpha(0x1AFFFFFF, a));

            // the view below the title: sidebar + content
            drawSidebar(c, wx + 8, wy + 40, side, wh - 48, compact, mouseX, mouseY, dt, a);

            float cx = wx + side + 18;
            float cw = ww - side - 28;

            // tab title - a soft ghost eases away during the tab crossfade
            float tb = (1f - Anim.clamp01(content.value)) * 4f;
            float ta = a * Anim.clamp01(content.value);
            if (tb > 0.3f) {
                c.text(tabName(tab), cx - tb, wy + 48 - tb * 1.2f, 1.5f, Canvas.alpha(TEXT, ta * 0.3f), false);
                c.text(tabName(tab), cx + tb, wy + 48 - tb * 1.2f, 1.5f, Canvas.alpha(TEXT, ta * 0.3f), false);
            }
            // While ghosts show, the sharp title is drawn at 55% opacity; at rest it is fully
            // opaque.
            c.text(tabName(tab), cx, wy + 48 - tb * 1.2f, 1.5f, Canvas.alpha(TEXT, ta * (tb > 0.3f ? 0.55f : 1f)), false);

            // These are locals; drawRows copies them into the fields that mouseClicked tests
            // against.
            float contentTop = wy + 66;
            float contentBottom = wy + wh - 10;
            contentLeft = cx; contentRight = cx + cw;
            drawRows(c, cx, contentTop, cw, contentBottom, mouseX, mouseY, dt, a);

            // Drawing continues after the deck is closed, until its fade-out finishes.
            if (deck.value > 0.01f || deckOpen) drawDeck(c, mouseX, mouseY, dt);

            // dropdowns render on top of everything else
            dev.frameback.ui.widget.Dropdown.render(c, mouseX, mouseY, dt, width, height);
        } finally {
            // Runs even if a draw throws, so the canvas is always ended and the theme style reset.
            c.end();
            Theme.resetStyle();
        }
    }

    /**
     * A magnifier drawn on the canvas (a ring, its interior, a handle stroke).
     * {@code ink} colours the frame and handle, {@code glass} the interior (match whatever
     * surface sits behind it).
     */
    private void magnifier(Canvas c, float x, float y, int ink, int glass) {
        // A 7 px square with a 3.5 corner radius draws as a circle, and the inset square is the
        // glass. Three 1.6 px dots stepping 0.9 px diagonally form the handle.
        c.rect(x, y, 7, 7, 3.5f, ink);
        c.rect(x + 1.4f, y + 1.4f, 4.2f, 4.2f, 2.1f, glass);
        for (int i = 0; i < 3; i++)
            c.rect(x + 5.6f + i * 0.9f, y + 5.6f + i * 0.9f, 1.6f, 1.6f, 0.5f, ink);
    }

    /** Tab icons, one per tab, in sidebar order. */
    private static final Icon[] TAB_ICONS = {
        Icon.SETTINGS, Icon.RECORD, Icon.FILM, Icon.SPARKLES, Icon.FOLDER, Icon.WAND, Icon.HELP };

    private void drawSidebar(Canvas c, float x, float y, float w, float h, boolean compact,
                             int mx, int my, float dt, float a) {
        Tab[] tabs = Tab.values();
        // Rows are 24 px (26 in rail mode) unless the sidebar is too short. With h = 200, (196 /
        // 7) - 3 = 25, so full mode uses 24 and rail mode 25.
        float rowH = Math.min(compact ? 26 : 24, (h - 4) / tabs.length - 3), gap = 3;
        // sidebar divider line (separates nav from content)
        c.rect(x + w + 5, y, 0.5f, h - 4, 0f, Canvas.alpha(0x14FFFFFF, a));
        // the highlight slides between tab rows
        tabX.target = y + tab.ordinal() * (rowH + gap);
        // tabPlaced serves only as a first-draw flag. It starts at 0 and is set to 1 here, so the
        // highlight snaps into place on the first frame instead of sliding in from the top.
        if (tabPlaced.value == 0f) { tabX.snap(tabX.target); tabPlaced.snap(1f); }
        tabX.update(dt);
        float py = tabX.value;
        c.rect(x, py, w, rowH, 7, Canvas.alpha(0x1FFFFFFF, a), Canvas.alpha(0x14FFFFFF, a));
        c.ring(x, py, w, rowH, 7, Canvas.alpha(0x24FFFFFF, a), Canvas.alpha(0x0AFFFFFF, a));

        String hov = null; float hovY = 0;
        for (int k = 0; k < tabs.length; k++) {
            float ry = y + k * (rowH + gap);
            boolean on = tabs[k] == tab;
            boolean over = !deckOpen && mx >= x && mx <= x + w && my >= ry && my <= ry + rowH;
            if (over && !on) c.rect(x, ry, w, rowH, 8, Canvas.alpha(0x0FFFFFFF, a));
            int col = on ? TEXT : (over ? 0xFFDCDCE4 : 0xFF8A8FA3);
            float ix = compact ? x + w / 2f : x + 14;
            c.icon(TAB_ICONS[k], ix, ry + rowH / 2f, 11, Canvas.alpha(col, a));
            if (!compact) {
                c.text(ellipsize(c, tabName(tabs[k]), w - 34), x + 28, ry + rowH / 2f, 1f,
                    Canvas.alpha(col, a), false);
            } else if (over) { hov = tabName(tabs[k]); hovY = ry + rowH / 2f; }
            Tab target = tabs[k];
            areas.add(new Area(x, ry, w, rowH, () -> switchTab(target)));
        }

        // rail mode shows names on hover - a small label, nothing more
        if (hov != null) {
            float tw = c.width(hov, 1f) + 12;
            c.rect(x + w + 8, hovY - 8, tw, 16, 6, Canvas.alpha(0xF00A0E22, a));
            c.ring(x + w + 8, hovY - 8, tw, 16, 6,
                Canvas.alpha(0x26FFFFFF, a), Canvas.alpha(0x10FFFFFF, a));
            c.text(hov, x + w + 14, hovY, 1f, Canvas.alpha(TEXT, a), false);
        }
    }

    private float contentLeft, contentRight;

    private float drawHeader(Canvas c, float px, float top, int mx, int my, float a) {
        // simple top bar: icon and title, version chip, search bar, close
        float y = top + 7;
        float cy = y + 9;
        FramebackIcon.draw(c, Theme.iconTint(), px + 12, cy - 7, 14, a);
        c.text(t("title").getString(), px + 30, cy, 1f, Canvas.alpha(TEXT, a), false);
        // compact version chip next to the title
        String ver = "v" + version();
        // Starts 4 px past the end of the title, which begins at px + 30.
        float vx = px + 34 + c.width(t("title").getString(), 1f);
        float vw = c.width(ver, 1f) + 8;
        c.rect(vx, cy - 5.5f, vw, 11, 5.5f, Canvas.alpha(RAISED, a));
        c.text(ver, vx + 4, cy, 1f, Canvas.alpha(MUTED, a), false);

        // right side: close button, then search bar to its left
        float right = px + panelW - 14;
        float cs = 16f;
        float cx = right - cs;
        boolean overClose = mx >= cx && mx <= cx + cs && my >= cy - 8 && my <= cy + 8;
        c.rect(cx, cy - 8, cs, cs, 8, Canvas.alpha(overClose ? RAISED_HOVER : RAISED, a));
        c.textCentered("×", cx + cs / 2f, cy, 1f, Canvas.alpha(TEXT, a), false);
        areas.add(new Area(cx, cy - 8, cs, cs, this::onClose));

        // search bar - opens the deck, as Ctrl/Cmd+F does (see keyPressed);
        // magnifier and keycap drawn on the canvas
        String search = t("search").getString();
        String key = (net.minecraft.util.Util.getPlatform() == net.minecraft.util.Util.OS.OSX
            ? "\u2318" : "Ctrl") + " F";
        float sw = c.width(search, 1f) + c.width(key, 1f) + 32;
        float sx = cx - 6 - sw;
        boolean overSearch = mx >= sx && mx <= sx + sw && my >= cy - 8 && my <= cy + 8;
        int bg = overSearch ? RAISED_HOVER : RAISED;
        c.rect(sx, cy - 8, sw, 16, 8, Canvas.alpha(bg, a));
        magnifier(c, sx + 7, cy - 4.5f, Canvas.alpha(MUTED, a), Canvas.alpha(bg, a));
        c.text(search, sx + 18, cy, 1f, Canvas.alpha(MUTED, a), false);
        float kw = c.width(key, 1f) + 6;
        c.rect(sx + sw - kw - 4, cy - 5.5f, kw, 11, 3, Canvas.alpha(LINE, a));
        c.text(key, sx + sw - kw - 1, cy, 1f, Canvas.alpha(TEXT, a), false);
        areas.add(new Area(sx, cy - 8, sw, 16, () -> openDeck("")));

        float headerBottom = y + 18;
        return headerBottom;
    }

    /**
     * The content area: scrolled, clipped sections that cross-fade between tabs.
     */
    private void drawRows(Canvas c, float x, float top, float w, float bottom,
                          int mx, int my, float dt, float a) {
        this.contentTop = top; this.contentBottom = bottom;
        viewHeight = bottom - top;
        // The scroll target is clamped every frame, which also pulls back wheel or devScroll
        // overshoot. Content 500 tall in a 324 view gives a maximum of 176.
        float maxScroll = Math.max(0, contentHeight - viewHeight);
        scroll.target = Math.max(0, Math.min(maxScroll, scroll.target));
        scroll.update(dt);
        // The clip extends 2 px past the content on each side.
        c.scissor(x - 2, top, x + w + 2, bottom);

        float ca = a * Anim.clamp01(content.value);
        // Content starts 5 px low and rises as the crossfade completes.
        float y = top - scroll.value - (1f - content.value) * 5f;
        float ghostShift = (1f - Anim.clamp01(content.value)) * 4f;
        float start = y;

        // tab crossfade: a ghost of the content - offset and dim - eases away as the new one
        // sharpens in; by rest only the live content remains. Ghost first (underneath), never
        // clickable.
        if (ghostShift > 0.3f) {
            // The mouse at -1,-1 keeps the ghost copies from reacting to the cursor; live is false
            // so they add no hit areas.
            Ui ghost = new Ui(-1, -1, 0, ca * 0.3f, time);
            drawSections(c, x - ghostShift, y, w, ghost, ca * 0.3f, false);
            drawSections(c, x + ghostShift, y, w, ghost, ca * 0.3f, false);
        }
        float main = ghostShift > 0.3f ? 0.55f : 1f;
        y = drawSections(c, x, y, w, new Ui(deckOpen ? -1 : mx, deckOpen ? -1 : my, dt, ca * main, time),
            ca * main, true);
        // The height measured here feeds the next frame's maxScroll, so a shorter tab clamps the
        // scroll one frame later.
        contentHeight = y - start;
        c.endScissor();
    }

    /** Render the current tab's sections; {@code live} collects widget hit-areas (off for ghosts). */
    private float drawSections(Canvas c, float x, float y, float w, Ui ui, float ca, boolean live) {
        for (Section section : sections) {
            if (section.title() != null) {
                c.text(section.title().getString().toUpperCase(java.util.Locale.ROOT),
                    x + 2, y + 6, 1f, Canvas.alpha(FAINT, ca), false);
                y += 14;
            }
            float cardH = 0;
            // The card height is the sum of its rows at this width, measured before any row draws.
            for (Row r : section.rows()) cardH += r.height(c, w);
            c.rect(x, y, w, cardH, 8, Canvas.alpha(CARD, ca));
            float ry = y;
            for (int i = 0; i < section.rows().size(); i++) {
                Row r = section.rows().get(i);
                if (i > 0) c.rect(x + 10, ry, w - 20, 0.5f, 0, Canvas.alpha(LINE, ca));
                r.render(c, x, ry, w, ui);
                // Only the live pass records hits, so ghosts never take clicks.
                if (live) hits.add(new Hit(r, x, ry, w));
                ry += r.height(c, w);
            }
            // Section spacing is 5 below the card, 11 per footer line plus 3, then 9. A 60 px card
            // with a two-line footer takes 60 + 5 + 22 + 3 + 9 = 99, plus 14 with a title.
            y += cardH + 5;
            if (section.footer() != null) {
                for (String line : wrap(c, section.footer().getString(), w - 8)) {
                    c.text(line, x + 4, y + 5, 1f, Canvas.alpha(FAINT, ca), false);
                    y += 11;
                }
                y += 3;
            }
            y += 9;
        }
        return y;
    }

    // --- the command deck -------------------------------------------------------------------
    // Type to search a setting or an action, arrows to move, Enter to run. Everything on the
    // deck is also settable in clicks - the deck is the speed path, the panel is the browse path.

    private final Spring deck = Anim.bouncy(0f);
    private final Spring deckPill = Anim.bouncy(0f);
    private boolean deckOpen;
    private String query = "";
    private int deckSel;
    /** Index in areas where the deck's own click areas begin. */
    private int deckAreasFrom;
    private List<Entry> results = List.of();

    /**
     * One searchable control. For a choice, {@code options} are the editor's chips;
     * {@code index} reads the current option and {@code pick} edits by index - the value stays
     * single-sourced in config, so the panel and the deck always agree. Plain actions leave
     * {@code options} null.
     */
    private record Entry(String label, String where, String keywords, java.util.function.Supplier<String> value,
                         List<String> options, java.util.function.IntSupplier index,
                         java.util.function.IntConsumer pick, Runnable action) {
        boolean editable() { return options != null; }
    }

    private Entry choice(Component label, String where, String keywords, List<String> names,
                         java.util.function.IntSupplier index, java.util.function.IntConsumer pick) {
        return new Entry(label.getString(), where, keywords,
            () -> names.get(Math.max(0, index.getAsInt())), names, index, pick, null);
    }

    /** Blur amount in words, plus the shutter angle it stands for (fraction x 360°). */
    private static String blurAmountName(float a) {
        // 0.5 gives 180°, 1.0 gives 360°, 1.5 gives 540° and 2.0 gives 720°; each listed amount
        // maps to its own word.
        String key = a <= 0.5f ? "light" : a <= 1f ? "medium" : a <= 1.5f ? "strong" : "extreme";
        return t("blur.amount." + key).getString() + " · " + Math.round(a * 360) + "°";
    }

    /** Blur cost in plainer words, with the exact count behind it. */
    private static String blurSamplesName(int n) {
        // 8 maps to fast, 16 to smooth, and anything above to ultra.
        String key = n <= 8 ? "blur.samples.fast" : n <= 16 ? "blur.samples.smooth" : "blur.samples.ultra";
        return t(key).getString() + " · " + n + "×";
    }

    private Entry toggle(Component label, String where, String keywords,
                         java.util.function.BooleanSupplier get, java.util.function.Consumer<Boolean> set) {
        return choice(label, where, keywords, List.of(onOff(false), onOff(true)),
            () -> get.getAsBoolean() ? 1 : 0, i -> set.accept(i == 1));
    }

    private static Entry action(String label, String where, String keywords,
                                java.util.function.Supplier<String> value, Runnable run) {
        return new Entry(label, where, keywords, value, null, null, null, run);
    }

    /**
     * A setting with a fixed list of values: the whole list becomes the editor's chips, so the
     * deck can reach every option directly instead of cycling one by one.
     */
    private <T> Entry values(Component label, String where, String keywords, List<T> values,
                             java.util.function.Function<T, String> name,
                             java.util.function.Supplier<T> get, java.util.function.Consumer<T> set) {
        List<String> names = values.stream().map(name).toList();
        // The current value is found by equality in the fixed list. A config value set elsewhere
        // that is not listed (a 45 s buffer from the slider, say) gives -1 and lights no chip; the
        // value shown is named from the config itself, so it still reads true.
        return new Entry(label.getString(), where, keywords, () -> name.apply(get.get()), names,
            () -> values.indexOf(get.get()), i -> set.accept(values.get(i)), null);
    }

    /** The searchable settings and actions. */
    private List<Entry> entries() {
        List<Entry> list = new ArrayList<>();
        String rec = tabName(Tab.RECORDING), gen = tabName(Tab.GENERAL), exp = tabName(Tab.EXPORT),
            keys = tabName(Tab.SHORTCUTS), blur = tabName(Tab.BLUR);

        // Keywords are fixed English text; only the label and location are translated.
        list.add(toggle(t("instant.toggle"), rec, "mp4 instant video record",
            () -> config.instantClips, this::setInstant));
        list.add(values(t("instant.quality"), rec, "resolution 720 1080 1440 quality",
            List.of(FramebackConfig.Resolution.P720, FramebackConfig.Resolution.P1080,
                FramebackConfig.Resolution.P1440),
            r -> r.height + "p", () -> config.liveResolution, v -> config.liveResolution = v));
        list.add(values(t("instant.fps"), rec, "fps frame rate smooth",
            List.of(30, 60), v -> v + " FPS", () -> config.liveFps, v -> config.liveFps = v));
        list.add(values(t("length"), rec, "buffer length seconds minutes long",
            List.of(10, 15, 30, 60, 90, 120, 180, 300), SettingsScreen::seconds,
            () -> config.bufferSeconds, v -> config.bufferSeconds = v));
        list.add(values(t("radius"), rec, "chunks detail world distance",
            List.of(4, 6, 8, 10, 12, 16), v -> String.valueOf(v),
            () -> config.recordRadiusChunks, v -> config.recordRadiusChunks = v));
        list.add(values(t("buffer.run"), rec, "buffer when servers manual",
            List.of(FramebackConfig.BufferMode.values()), SettingsScreen::modeName,
            () -> config.bufferMode, v -> config.bufferMode = v));
        list.add(toggle(t("notify.toast"), gen, "notification popup island toast",
            () -> config.showClipToast, v -> config.showClipToast = v));
        list.add(toggle(t("notify.sound"), gen, "sound chime audio",
            () -> config.clipSound, v -> { config.clipSound = v; if (v) playChime(); }));
        // Volumes below 10 read as 10 so the value is found in the list.
        list.add(values(t("notify.volume"), gen, "volume loud sound chime",
            List.of(10, 20, 30, 40, 50, 60, 70, 80, 90, 100), v -> v + "%",
            () -> Math.max(10, config.clipSoundVolume), v -> { config.clipSoundVolume = v; playChime(); }));
        list.add(toggle(t("notify.badge"), gen, "replay badge", () -> config.showReplayBadge,
            v -> config.showReplayBadge = v));
        list.add(values(t("theme"), gen, "theme colour color look", Theme.ALL,
            p -> Component.translatable("frameback.theme." + p.key()).getString(),
            () -> Theme.byKey(config.theme), p -> Theme.set(p.key())));

        list.add(values(t("export.resolution"), exp, "export resolution 4k 1440 1080 720",
            List.of(FramebackConfig.Resolution.values()), r -> r.height + "p",
            () -> config.exportResolution, v -> config.exportResolution = v));
        list.add(values(t("export.fps"), exp, "export fps frame rate 120",
            List.of(30, 60, 120), v -> v + " FPS", () -> config.exportFps, v -> config.exportFps = v));
        list.add(values(t("export.codec"), exp, "codec h264 hevc h265",
            List.of(FramebackConfig.Codec.values()),
            c -> c == FramebackConfig.Codec.H264 ? "H.264" : "HEVC",
            () -> config.exportCodec, v -> config.exportCodec = v));
        list.add(values(t("export.size"), exp, "discord nitro size mb upload",
            List.of(FramebackConfig.SizeTarget.values()),
            v -> t("export.size." + v.name().toLowerCase(java.util.Locale.ROOT)).getString(),
            () -> config.exportSize, v -> config.exportSize = v));
        list.add(toggle(t("blur"), blur, "motion blur smooth smoothie frame blending shutter",
            () -> config.motionBlur, v -> config.motionBlur = v));
        list.add(values(t("blur.amount"), blur, "motion blur amount shutter strength",
            List.of(0.5f, 1.0f, 1.5f, 2.0f), SettingsScreen::blurAmountName,
            () -> config.blurAmount, v -> config.blurAmount = v));
        list.add(values(t("blur.samples"), blur, "motion blur samples quality frames",
            List.of(8, 16, 32), SettingsScreen::blurSamplesName,
            () -> config.blurSamples, v -> config.blurSamples = v));
        list.add(values(t("blur.weighting"), blur, "motion blur weighting gaussian equal pyramid",
            List.of(FramebackConfig.BlurWeighting.values()),
            w -> t("blur.weighting." + w.name().toLowerCase(java.util.Locale.ROOT)).getString(),
            () -> config.blurWeighting, v -> config.blurWeighting = v));

        // shortcuts: each key is a searchable entry showing its binding - Enter opens the shortcuts
        // panel where it can be rebound
        // A key's secondary value is its binding (drawn right-aligned by the deck), so the label
        // stays just the key name.
        for (var k : Keys.all())
            list.add(action(Component.translatable(k.getName()).getString(), keys,
                "key shortcut bind hotkey",
                () -> k.getTranslatedKeyMessage().getString(),
                () -> { closeDeck(); switchTab(Tab.SHORTCUTS); }));

        // general: change where clips are saved, open the clips folder, the community server
        list.add(action(t("storage.choose").getString(), gen, "folder save location where", () -> "", this::chooseFolder));
        // A non-empty value makes the deck draw a value chip; the folder chooser passes "" and
        // gets none.
        list.add(action(t("storage.open_label").getString(), gen, "folder open finder explorer", () -> "\u2197", this::openFolder));
        list.add(action(t("about.discord").getString(), gen, "discord help community", () -> "\u2197", this::openDiscord));
        return list;
    }

    private void openDeck(String initial) {
        // search() fills results for the initial query.
        deckOpen = true; query = initial; deckSel = 0; search();
    }

    /**
     * Closing the deck also drops an open editor; query and results are kept.
     */
    private void closeDeck() { deckOpen = false; editing = null; }

    private void search() {
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        List<Entry> all = entries();
        List<Entry> out = new ArrayList<>();
        for (Entry e : all)
            if (q.isEmpty() || (e.label() + " " + e.where() + " " + e.keywords())
                .toLowerCase(java.util.Locale.ROOT).contains(q)) out.add(e);
        results = out;
        // Keeps the selection inside the new results; with none it falls to 0.
        deckSel = Math.min(deckSel, Math.max(0, results.size() - 1));
    }

    private void runEntry(int index) {
        // An out-of-range index, including any index into an empty list, does nothing.
        if (index < 0 || index >= results.size()) return;
        Entry e = results.get(index);
        // choices get an editor with every option showing; actions run
        if (e.editable()) { openEditor(e); return; }
        e.action().run();
        // After an action, save, rebuild the panel so it shows the change, and re-search so result
        // values refresh.
        config.save(); buildTab(); search();
    }

    // --- the editor -------------------------------------------------------------------------
    // Open a result and the deck grows into its editor, in place, every option laid out as a
    // chip so nothing cycles one value at a time.

    private Entry editing;
    private final Spring editShow = Anim.bouncy(0f);
    private Spring[] chipHover = new Spring[0], chipOn = new Spring[0];
    private final Spring doneHover = Anim.bouncy(0f);

    private void openEditor(Entry e) {
        // Snapped to 0 so the editor grows in every time it opens.
        editing = e; editShow.snap(0f);
        chipHover = new Spring[e.options().size()];
        chipOn = new Spring[e.options().size()];
        for (int i = 0; i < chipHover.length; i++) {
            chipHover[i] = Anim.bouncy(0f);
            // Chips start at their final state, so the current option shows lit at once rather
            // than fading in.
            chipOn[i] = Anim.bouncy(i == e.index().getAsInt() ? 1f : 0f);
        }
    }

    private void pick(int option) {
        // Out-of-range picks are ignored. Each accepted pick saves and rebuilds the panel at once,
        // so the panel and the deck agree.
        if (editing == null || option < 0 || option >= editing.options().size()) return;
        editing.pick().accept(option);
        config.save(); buildTab();
    }

    /**
     * Re-searching refreshes the values shown in the result list after picks.
     */
    private void closeEditor() { editing = null; search(); }

    /** The deck grown into its editor: the setting's name, where it lives, and its options laid
     *  out as chips - one click each. */
    private void drawEditor(Canvas c, int mx, int my, float dt, float deckX, float deckY, float deckW) {
        Entry e = editing;
        editShow.target = 1f; editShow.update(dt);
        float v = editShow.value, a = Anim.clamp01(v);
        int current = e.index().getAsInt();

        // lay the chips out in rows that wrap inside the deck's width
        float w = Math.min(deckW - 30, 280), pad = 12, chipH = 18, gap = 5;
        List<float[]> chips = new ArrayList<>(); // x, y (relative), w
        float cx = 0, cy = 0;
        for (String o : e.options()) {
            float cw = c.width(o, 1f) + 18;
            // A chip wraps when it would pass the inner width (w minus both pads). The first chip
            // of a row never wraps, so an over-wide chip sits alone.
            if (cx > 0 && cx + cw > w - pad * 2) { cx = 0; cy += chipH + gap; }
            chips.add(new float[]{cx, cy, cw});
            cx += cw + gap;
        }
        // Card height is 34 for the header, then the chip rows, 12 of gap and 20 for the Done row.
        // One row of chips gives 34 + 0 + 18 + 12 + 20 = 84.
        float h = 34 + cy + chipH + 12 + 20;
        // Scale runs from 0.92 to 1, and the card drops in from 10 px below as editShow reaches 1.
        float x = deckX + (deckW - w) / 2, y = deckY + 26 + (1f - v) * 10, s = 0.92f + 0.08f * v;

        // a dim layer over the deck, then the editor card
        c.rect(deckX, deckY, deckW, h + 60, 12, Canvas.alpha(0x66000000, a * 0.6f));
        c.shadow(x, y, w, h * s, 12, 14, 0.7f * a);
        c.rect(x, y, w, h * s, 12, Canvas.alpha(CARD | 0xFF000000, a));
        c.ring(x, y, w, h * s, 12, Canvas.alpha(ACCENT, a * 0.6f), Canvas.alpha(LINE, a));
        // Pushed before the chips and Done button, which are checked first because areas are
        // tested in reverse. Any other click inside the card lands here instead of reaching the
        // back-out path in mouseClicked.
        areas.add(new Area(x, y, w, h, () -> {}));   // swallow clicks inside the card
        // Header and chips appear only once the card is 85% grown; until then the card still
        // swallows clicks.
        if (v < 0.85f) return;

        // header: the name, then location · current value
        c.text(e.label(), x + pad, y + 12, 1f, Canvas.alpha(TEXT, a), false);
        c.text(e.where() + "  ·  " + e.value().get(), x + pad, y + 23, 1f, Canvas.alpha(MUTED, a), false);

        // the options, every one offered at once
        for (int i = 0; i < chips.size(); i++) {
            float[] chip = chips.get(i);
            float bx = x + pad + chip[0], by = y + 34 + chip[1], bw = chip[2];
            boolean over = mx >= bx && mx <= bx + bw && my >= by && my <= by + chipH;
            chipHover[i].target = over ? 1f : 0f; chipHover[i].update(dt);
            chipOn[i].target = i == current ? 1f : 0f; chipOn[i].update(dt);
            float on = Anim.clamp01(chipOn[i].value);
            float grow = chipHover[i].value;
            c.rect(bx - grow * 0.5f, by - grow * 0.5f, bw + grow, chipH + grow, 6,
                Canvas.alpha(dev.frameback.ui.Canvas.lerp(RAISED, RAISED_HOVER, chipHover[i].value), a));
            if (on > 0.01f)
                c.rect(bx - grow * 0.5f, by - grow * 0.5f, bw + grow, chipH + grow, 6,
                    Canvas.alpha(ACCENT, a * on), Canvas.alpha(ACCENT_DEEP, a * on));
            int chipText = on > 0.5f ? 0xFFFFFFFF
                : dev.frameback.ui.Canvas.lerp(MUTED, TEXT, chipHover[i].value);
            c.textCentered(e.options().get(i), bx + bw / 2, by + chipH / 2, 1f,
                Canvas.alpha(chipText, a), false);
            int option = i;
            areas.add(new Area(bx, by, bw, chipH, () -> pick(option)));
        }

        // done
        String done = t("search.done").getString();
        float dw = c.width(done, 1f) + 20, dx = x + w - pad - dw, dy = y + h - 26;
        boolean overDone = mx >= dx && mx <= dx + dw && my >= dy && my <= dy + 16;
        doneHover.target = overDone ? 1f : 0f; doneHover.update(dt);
        c.rect(dx, dy, dw, 16, 6, Canvas.alpha(dev.frameback.ui.Canvas.lerp(RAISED, RAISED_HOVER, doneHover.value), a));
        c.textCentered(done, dx + dw / 2, dy + 8, 1f, Canvas.alpha(TEXT, a), false);
        c.text(t("search.edit_hint").getString(), x + pad, dy + 8, 1f, Canvas.alpha(FAINT, a), false);
        areas.add(new Area(dx, dy, dw, 16, this::closeEditor));
    }

    /** The command deck: query line, results with a sliding selection pill, and the editor on
     *  top when a choice is open. Click-away closes it. */
    private void drawDeck(Canvas c, int mx, int my, float dt) {
        deck.target = deckOpen ? 1f : 0f; deck.update(dt);
        float v = deck.value, a = Anim.clamp01(v);
        deckAreasFrom = areas.size();
        if (a < 0.01f) return;
        // This layer is visual only. Click-away works because a click that hits no area closes the
        // deck in mouseClicked.
        c.rect(0, 0, width, height, 0, Canvas.alpha(0x99000000, a));   // backdrop (click-away)
        float w = Math.min(380, width - 40), rowH = 18;
        // At least one row is reserved so the no-results line has room.
        float visible = Math.min(9, Math.max(1, results.size()));
        float h = 30 + visible * rowH + 22;
        float s = 0.94f + 0.06f * v;
        float x = width / 2f - w * s / 2, y = height * 0.18f + (1f - v) * 12;
        // raised card with soft shadow
        c.shadow(x, y, w * s, h * s, 12, 16, 0.6f * a);
        // Keeps the theme's card colour but forces 0xFA alpha.
        c.rect(x, y, w * s, h * s, 12, Canvas.alpha(0xFA000000 | (CARD & 0xFFFFFF), a));
        c.ring(x, y, w * s, h * s, 12, Canvas.alpha(0x40FFFFFF, a), Canvas.alpha(0x14FFFFFF, a));
        areas.add(new Area(x, y, w * s, h * s, () -> { if (editing != null) closeEditor(); }));
        if (v < 0.9f) return;

        // query line with a blinking caret
        FramebackIcon.draw(c, Theme.iconTint(), x + 10, y + 8, 14, a);
        boolean empty = query.isEmpty();
        String shown = empty ? t("search.placeholder").getString() : query;
        c.text(shown, x + 28, y + 15, 1f, Canvas.alpha(empty ? FAINT : TEXT, a), false);
        // time * 2 flips parity every half second, so the caret blinks once a second.
        if ((int) (time * 2) % 2 == 0)
            c.rect(x + 28 + (empty ? 0 : c.width(query, 1f)) + 1, y + 10, 1f, 10, 0, Canvas.alpha(ACCENT, a));
        c.textRight("esc", x + w - 12, y + 15, 1f, Canvas.alpha(FAINT, a), false);
        c.rect(x + 8, y + 28, w - 16, 0.5f, 0, Canvas.alpha(LINE, a));

        // results with the selection as one sliding pill
        int first = (int) Math.max(0, Math.min(deckSel - visible + 1, results.size() - visible));
        // Shows a window of at most nine rows that always contains deckSel. With 20 results and
        // deckSel 12, first = min(12 - 9 + 1, 20 - 9) = 4, so rows 4 to 12 show and the selection
        // sits on the last one.
        first = Math.max(0, Math.min(first, deckSel));
        float ly = y + 31;
        // The pill targets the selection's slot inside the window, not its index in results, so it
        // stays on screen as the window scrolls.
        deckPill.target = deckSel - first; deckPill.update(dt);
        if (!results.isEmpty()) {
            float py = ly + deckPill.value * rowH;
            c.rect(x + 6, py, w - 12, rowH - 1, 6, Canvas.alpha(0x2E000000 | (ACCENT & 0xFFFFFF), a),
                Canvas.alpha(0x10000000 | (ACCENT & 0xFFFFFF), a));
            c.rect(x + 6, py + 3, 2, rowH - 7, 1, Canvas.alpha(ACCENT, a));
        } else {
            c.text(t("search.none").getString(), x + 14, ly + rowH / 2, 1f, Canvas.alpha(FAINT, a), false);
        }
        for (int i = first; i < Math.min(results.size(), first + (int) visible); i++) {
            Entry e = results.get(i);
            float ry = ly + (i - first) * rowH;
            String value = e.value().get();
            float valueW = value.isEmpty() ? 0 : c.width(value, 1f) + 8;
            // the match wears the accent so the eye finds it in a long label
            highlighted(c, e.label(), query, x + 14, ry + rowH / 2,
                w - 40 - valueW - c.width(e.where(), 1f), a);
            // The location sits right-aligned just left of the value chip; with no value it moves
            // to the edge.
            float wx = x + w - 14 - valueW - c.width(e.where(), 1f) - (value.isEmpty() ? 0 : 6);
            c.text(e.where(), wx, ry + rowH / 2, 1f, Canvas.alpha(FAINT, a), false);
            // the live value on the secondary surface, so a toggle reads without clicking
            if (!value.isEmpty()) {
                c.rect(x + w - 12 - valueW, ry + 3, valueW, rowH - 7, 4,
                    Canvas.alpha(RAISED, a));
                c.textCentered(value, x + w - 12 - valueW / 2, ry + rowH / 2, 1f,
                    Canvas.alpha(value.equals(onOff(true)) || value.equals("✔") ? GREEN : MUTED, a), false);
            }
            int index = i;
            boolean overRow = mx >= x && mx <= x + w && my >= ry && my < ry + rowH;
            // Hover moves the selection only when the mouse moved since the last frame, so a
            // resting cursor never overrides arrow-key selection. With an editor open, hover is
            // ignored.
            if (overRow && editing == null && (mx != lastDeckMouseX || my != lastDeckMouseY)) deckSel = index;
            // choices open their options in place; actions run
            if (e.editable())
                c.text("›", x + w - 8, ry + rowH / 2, 1f, Canvas.alpha(FAINT, a), false);
            if (editing == null)
                areas.add(new Area(x, ry, w, rowH, () -> { deckSel = index; runEntry(index); }));
        }
        lastDeckMouseX = mx; lastDeckMouseY = my;
        c.textCentered(t("search.hint").getString(), x + w / 2, y + h - 10, 1f, Canvas.alpha(FAINT, a), false);

        // the editor grows out of the deck, on top of it
        if (editing != null) drawEditor(c, mx, my, dt, x, y, w);
    }

    private int lastDeckMouseX = -1, lastDeckMouseY = -1;

    /** Draw a result label with the matched part in the accent colour. */
    private void highlighted(Canvas c, String text, String q, float x, float cy, float max, float a) {
        String shown = ellipsize(c, text, max);
        // The match is searched in the ellipsized text, so a match past the cut gets no accent.
        // end is clamped in case the match runs past the shown text.
        int at = q.isBlank() ? -1 : shown.toLowerCase(java.util.Locale.ROOT)
            .indexOf(q.trim().toLowerCase(java.util.Locale.ROOT));
        if (at < 0) { c.text(shown, x, cy, 1f, Canvas.alpha(TEXT, a), false); return; }
        int end = Math.min(shown.length(), at + q.trim().length());
        String before = shown.substring(0, at), match = shown.substring(at, end), after = shown.substring(end);
        c.text(before, x, cy, 1f, Canvas.alpha(TEXT, a), false);
        c.text(match, x + c.width(before, 1f), cy, 1f, Canvas.alpha(ACCENT, a), false);
        c.text(after, x + c.width(before + match, 1f), cy, 1f, Canvas.alpha(TEXT, a), false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        double mx = e.x(), my = e.y();
        if (dev.frameback.ui.widget.Dropdown.click(mx, my)) return true;
        if (deckOpen) {
            for (int i = areas.size() - 1; i >= deckAreasFrom; i--)
                if (areas.get(i).contains(mx, my)) { areas.get(i).action().run(); Theme.click(); return true; }
            // the deck owns the click; clicking outside backs out (an open editor shuts first)
            if (editing != null) closeEditor(); else closeDeck();
            return true;
        }
        // areas are pushed in z-order, so only ever the top one gets the click
        for (int i = areas.size() - 1; i >= 0; i--) {
            if (areas.get(i).contains(mx, my)) {
                areas.get(i).action().run(); Theme.click(); return true;
            }
        }
        // only claim clicks that land inside the content area
        if (mx < contentLeft || mx > contentRight || my < contentTop || my > contentBottom) return false;
        for (Hit h : hits) {
            if (h.row().click(mx, my, h.x(), h.y(), h.w(), e.button())) {
                // A LengthRow click starts a drag, ThemeRow clicks skip the click sound, and every
                // accepted row click saves the config.
                if (h.row() instanceof LengthRow) dragging = h.row();
                else if (!(h.row() instanceof ThemeRow)) Theme.click();
                config.save();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (dragging != null) {
            // re-find the dragged row's hit
            for (Hit h : hits) if (h.row() == dragging)
                dragging.drag(e.x(), e.y(), h.x(), h.y(), h.w());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Saves only after a drag; the event is always reported handled.
        if (dragging != null) { dragging.release(); dragging = null; config.save(); }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        dev.frameback.ui.widget.Dropdown.close();   // scrolling drifts the anchor - close, don't chase
        // the deck owns the wheel while it's open
        if (deckOpen) {
            // Wheel up (positive sy) moves the selection up one result per event, clamped to the
            // list.
            deckSel = (int) Math.max(0, Math.min(results.size() - 1, deckSel - Math.signum(sy)));
            return true;
        }
        // 24 px per wheel step; drawRows clamps the target into range.
        scroll.target -= (float) sy * 24f;
        return true;
    }

    /**
     * keyRows is non-empty only on the shortcuts tab, so elsewhere presses go straight to the deck
     * and screen handling.
     */
    @Override
    public boolean keyPressed(KeyEvent e) {
        // capture first (shortcuts tab): the keypress becomes the row's new binding
        for (var row : keyRows)
            if (row.key(new dev.frameback.compat.Input.Key(e.key(), e.scancode(), e.modifiers())))
                return true;
        // Ctrl or Super both count, matching the keycap shown in the header.
        boolean cmd = (e.modifiers() & (org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL | org.lwjgl.glfw.GLFW.GLFW_MOD_SUPER)) != 0;
        // while an editor is up, arrows move within the options and Enter/Escape close it
        if (deckOpen && editing != null) {
            // current is -1 when the config value is not among the options; then Right picks
            // option 0 and Left also lands on 0.
            int current = editing.index().getAsInt();
            switch (e.key()) {
                // Enter keeps the pick and returns to the results, as Escape does
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER,
                     org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> closeEditor();
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> closeEditor();
                case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT,
                     org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN,
                     org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> pick(Math.min(editing.options().size() - 1, current + 1));
                case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT,
                     org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> pick(Math.max(0, current - 1));
            }
            // Every key is consumed while the editor is open, handled or not.
            return true;
        }
        // while the deck is up it owns the keyboard: arrows move, Enter runs, Escape closes,
        // Backspace edits the query (char input arrives in charTyped below)
        if (deckOpen) {
            switch (e.key()) {
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> closeDeck();
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> runEntry(deckSel);
                // Down and Tab stop at the last result; there is no wrap.
                case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN, org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> deckSel = Math.max(0, Math.min(results.size() - 1, deckSel + 1));
                case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> deckSel = Math.max(0, deckSel - 1);
                case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> {
                    // Ctrl/Cmd+Backspace clears the whole field
                    if (!query.isEmpty()) query = cmd ? "" : query.substring(0, query.length() - 1);
                    search();
                }
            }
            // All keys are consumed while the deck is up, so Escape closes only the deck and not
            // the screen.
            return true;
        }
        // Ctrl/Cmd+F opens the deck
        if (cmd && e.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_F) { openDeck(""); return true; }
        // Escape reaches the base screen here, which calls onClose.
        return super.keyPressed(e);
    }

    @Override
    public boolean charTyped(net.minecraft.client.input.CharacterEvent e) {
        return typed(e.codepointAsString());
    }

    /** Typing anywhere opens the deck - gated below. */
    private boolean typed(String s) {
        // Only the first character is checked; empty input and control characters are rejected.
        if (s.isEmpty() || Character.isISOControl(s.charAt(0))) return false;
        // step aside while a shortcut waits for its key - the keypress is the answer
        for (var row : keyRows) if (row.listening()) return false;
        if (!deckOpen) {
            // open the deck with the keystroke already searching; whitespace must not open a
            // deck over an empty query
            if (s.isBlank()) return false;
            openDeck(s);
            return true;
        }
        if (editing != null) return true;    // an open editor owns the keyboard; stray typing is ignored
        // The query is capped at 40 characters. Further input is dropped but still re-runs the
        // search.
        if (query.length() < 40) query += s;
        // Any typed character resets the selection to the top result.
        deckSel = 0; search();
        return true;
    }

    // --- dev controls -----------------------------------------------------------------------

    /** Step to the next tab. */
    public void devNextTab() {
        // Wraps from the last tab back to the first.
        switchTab(Tab.values()[(tab.ordinal() + 1) % Tab.values().length]);
    }

    /** Run the first result of whatever the deck is currently showing. */
    public void devOpenFirst() {
        // Does nothing when there are no results.
        runEntry(0);
    }

    /**
     * Switch to the About tab; once there, click its last button (Copy).
     */
    public void devClickLastButton() {
        // The first call only switches tab. About's hits exist after the next frame draws, so a
        // second call does the click.
        if (tab != Tab.ABOUT) { switchTab(Tab.ABOUT); return; }
        Hit h = null;
        for (Hit x : hits) if (x.row() instanceof ButtonRow) h = x;
        if (h == null) return;
        // Uses the last ButtonRow in draw order. The click lands 16 px in from its right edge and
        // 12 px down, and goes through mouseClicked like a real click.
        double cx = h.x() + h.w() - 10 - 6, cy = h.y() + 12;
        mouseClicked(new net.minecraft.client.input.MouseButtonEvent(cx, cy,
            new net.minecraft.client.input.MouseButtonInfo(0, 0)), false);
        dev.frameback.FramebackClient.LOGGER.info("[dev] clicked Copy at {},{}", (int) cx, (int) cy);
    }

    /** Scroll the content by {@code px}. */
    public void devScroll(float px) { scroll.target += px; }

    /** Open the deck with a query. */
    public void devSearch(String q) { openDeck(q); }

    /** Move to another tab; the content fades in from the top. */
    private void switchTab(Tab next) {
        // Selecting the current tab does nothing, so its fade does not restart.
        if (next == tab) return;
        tab = next;
        // content drops to 0 and eases back to 1, driving the crossfade; scroll resets to the top.
        content.snap(0f);
        content.target = 1f;
        scroll.snap(0f);
        buildTab();
    }

    @Override
    public void removed() {
        // Saves whenever the screen is removed, however it was left.
        config.save();
    }

    @Override
    public void onClose() {
        // an open dropdown closes first
        if (dev.frameback.ui.widget.Dropdown.active()) { dev.frameback.ui.widget.Dropdown.close(); return; }
        minecraft.gui.setScreen(parent);
    }

    // --- actions ----------------------------------------------------------------------------

    private void chooseFolder() {
        // the native folder picker, starting in the current clips folder
        String chosen = org.lwjgl.util.tinyfd.TinyFileDialogs.tinyfd_selectFolderDialog(
            t("storage.choose_title").getString(),
            ClipWriter.clipsDir().toString());
        // A dismissed picker gives null or blank, and then nothing changes.
        if (chosen != null && !chosen.isBlank()) {
            config.clipsFolder = chosen;
            // Saved before the move starts. The recount runs only after the move finishes, and is
            // skipped if the move throws.
            config.save();
            // move old exports over, then recount
            java.util.concurrent.CompletableFuture.runAsync(dev.frameback.export.Exports::moveOldExports)
                .thenRun(this::refreshLibraryStats);
        }
    }

    private void openFolder() {
        // dev runs create the folder but never pop the OS file manager
        try {
            // The folder is created first so opening never fails on a missing path.
            java.nio.file.Files.createDirectories(ClipWriter.clipsDir());
            // True only when the JVM runs with the frameback.dev system property set to true.
            if (!Boolean.getBoolean("frameback.dev"))
                net.minecraft.util.Util.getPlatform().openPath(ClipWriter.clipsDir());
        } catch (java.io.IOException e) {
            dev.frameback.FramebackClient.LOGGER.warn("Frameback: couldn't open clips folder", e);
        }
    }

    private void openDiscord() {
        // Whatever the answer, the callback returns to this screen.
        minecraft.gui.setScreen(new net.minecraft.client.gui.screens.ConfirmLinkScreen(open -> {
            if (open && !Boolean.getBoolean("frameback.dev"))
                net.minecraft.util.Util.getPlatform().openUri(DISCORD);
            minecraft.gui.setScreen(this);
        }, DISCORD, true));
    }

    private void playChime() {
        // Silent when the chime is off or the volume is 0. Volume 100 plays at 1.0 and 10 at 0.1.
        if (!config.clipSound || config.clipSoundVolume <= 0) return;
        minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
            dev.frameback.FramebackClient.CLIP_SOUND, dev.frameback.ui.Theme.chimePitch(),
            config.clipSoundVolume / 100f));
    }

    private void refreshLibraryStats() {
        // walking the folders synchronously would stall the screen as it opens, so the count
        // runs off the render thread and the row shows a placeholder until it lands
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            long count = 0, bytes = 0;
            for (java.nio.file.Path dir : List.of(ClipWriter.clipsDir(), dev.frameback.export.Exports.dir())) {
                if (!java.nio.file.Files.isDirectory(dir)) continue;
                // The stream is closed by try-with-resources. An IOException while listing or
                // sizing abandons the rest of that folder but keeps the counts so far.
                try (var files = java.nio.file.Files.list(dir)) {
                    for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
                        // Only .fbclip files count as clips; .mp4 files add to the size only.
                        boolean clip = p.toString().endsWith(ClipFormat.EXTENSION);
                        if (clip) count++;
                        if (clip || p.toString().endsWith(".mp4")) bytes += java.nio.file.Files.size(p);
                    }
                } catch (java.io.IOException ignored) {}
            }
            final long n = count, b = bytes;
            // Exactly one clip uses the singular string.
            libraryStats = Component.translatable(n == 1
                ? "frameback.settings.storage.stats_one" : "frameback.settings.storage.stats",
                n, mb(b)).getString();
        });
    }

    /** Cached buffer reading, refreshed at most once a second (never per frame). */
    private long bufferBytes() {
        long now = System.currentTimeMillis();
        // statsAt starts at 0, so the first reading always goes to the recorder. After that the
        // recorder is read at most once per 1000 ms, however many rows or frames ask.
        if (now - statsAt > 1000) {
            statsAt = now;
            cachedBufferBytes = dev.frameback.record.Recorder.bufferBytes();
            // The clip-size text is refreshed here as well. That is why the clip-size row calls
            // bufferBytes() and throws the result away: the call is what keeps the text current.
            cachedClipSize = estimatedClipSize();
        }
        return cachedBufferBytes;
    }

    private String cachedClipSize = "—";

    /** What a clip of the current length would cost, extrapolated from the live buffer. */
    private String estimatedClipSize() {
        var s = dev.frameback.record.Recorder.current();
        // With no active recording session the row shows a dash.
        if (s == null) return "—";
        double perSecond = s.bytesPerSecond();
        // Example: 2,000,000 bytes per second over 60 s gives 120,000,000 / 4.5 ≈ 26,666,666
        // bytes, shown as "~26.7 MB".
        return "~" + mb((long) (perSecond * config.bufferSeconds / 4.5));
    }

    // --- formatting -------------------------------------------------------------------------

    private static Component t(String key) { return Component.translatable("frameback.settings." + key); }
    private static String tabName(Tab tab) {
        // The translation key comes from the enum name, so renaming a tab changes its key.
        return Component.translatable("frameback.settings.tab." + tab.name().toLowerCase(java.util.Locale.ROOT)).getString();
    }

    private static String version() {
        // Shows "?" when the mod container is not found.
        return FabricLoader.getInstance().getModContainer("frameback")
            .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    /**
     * The deck compares result values against this text to colour "on" green.
     */
    private static String onOff(boolean v) { return t(v ? "on" : "off").getString(); }
    private static String modeName(FramebackConfig.BufferMode mode) {
        return switch (mode) {
            case WHILE_PLAYING -> t("buffer.while_playing").getString();
            case SERVERS_ONLY -> t("buffer.servers_only").getString();
            case MANUAL -> t("buffer.manual").getString();
        };
    }

    /** The option after {@code current}, wrapping around. */
    private static <T> T cycle(List<T> values, T current) {
        int i = values.indexOf(current);
        return values.get((i + 1) % values.size());
    }
    private static String seconds(int s) {
        // Below 120 s the value is in seconds, above it in minutes: 90 gives "90s", 180 gives "3
        // min", 150 gives "2.5 min".
        return s < 120 ? s + "s"
            : s % 60 == 0 ? (s / 60) + " min" : String.format(java.util.Locale.ROOT, "%.1f min", s / 60f);
    }
    private static String mb(long bytes) {
        // Decimal units: 1,500,000,000 bytes gives "1.5 GB", and 999,999,999 gives "1000.0 MB".
        return bytes >= 1_000_000_000 ? String.format("%.1f GB", bytes / 1e9)
            : String.format("%.1f MB", bytes / 1e6);
    }

    private static String shortPath(java.nio.file.Path p) {
        String home = System.getProperty("user.home");
        String s = p.toAbsolutePath().toString();
        if (home != null && s.startsWith(home)) s = "~" + s.substring(home.length());
        // The home prefix becomes "~". Anything over 34 characters keeps its last 33 plus a
        // leading ellipsis, 34 in total.
        return s.length() > 34 ? "…" + s.substring(s.length() - 33) : s;
    }

    private static String ellipsize(Canvas c, String text, float max) {
        if (c.width(text, 1f) <= max) return text;
        String cut = text;
        while (cut.length() > 1 && c.width(cut + "…", 1f) > max) cut = cut.substring(0, cut.length() - 1);
        return cut + "…";
    }

    private List<String> wrap(Canvas c, String text, float maxW) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Words split on single spaces. A word wider than maxW gets a line of its own, unbroken,
        // and empty text gives no lines.
        for (String word : text.split(" ")) {
            String cand = line.isEmpty() ? word : line + " " + word;
            if (c.width(cand, 1f) > maxW && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(cand);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }
}
