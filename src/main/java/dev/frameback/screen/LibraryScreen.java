package dev.frameback.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.Keys;
import dev.frameback.clip.ClipFormat;
import dev.frameback.clip.ClipMeta;
import dev.frameback.clip.ClipWriter;
import dev.frameback.export.ExportJob;
import dev.frameback.export.Exports;
import dev.frameback.export.FfmpegEncoder;
import dev.frameback.export.FfmpegInstaller;
import dev.frameback.export.MontageExport;
import dev.frameback.replay.Clip;
import dev.frameback.replay.ClipReader;
import dev.frameback.replay.Rejoin;
import dev.frameback.replay.ReplaySession;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Backdrop;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.FramebackIcon;
import dev.frameback.ui.Icon;
import dev.frameback.ui.Theme;
import dev.frameback.ui.render.Spring;
import dev.frameback.ui.widget.Style;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

/**
 * The clip library. Clip cards spring in with a stagger, lift on hover and
 * show a play overlay on the thumbnail; the top bar shows live status chips;
 * the empty state invites a first save instead of being a void.
 */
public final class LibraryScreen extends Screen {
  /** One clip in the grid, with its animation state and last-drawn geometry. */
  private static final class Entry {
    final Path file;
    final ClipMeta meta;
    final long size;
    byte[] thumbPng;  // decoded to a texture on the first frame it's visible
    Identifier texture;
    final Spring appear = Anim.bouncy(0f);
    final Spring hover = Anim.quick(0f);
    boolean confirmingDelete;
    // Geometry from the last drawn frame, for hit testing.
    float x, y, w, h, thumbH;
    float queuedX, queuedW;  // the "Queued ✕" badge, when there is one

    Entry(final Path file, final ClipMeta meta, final long size, final byte[] thumbPng) {
      this.file = file;
      this.meta = meta;
      this.size = size;
      this.thumbPng = thumbPng;
    }
  }

  private final Screen parent;
  // Written by the loading worker, read every frame by the render thread.
  private volatile List<Entry> entries;
  private float time;
  /** Multi-select mode plus the selected files' paths. */
  private boolean selecting;
  private final Set<Path> selected = new HashSet<>();

  /**
   * Picker mode: a library that picks instead of browses.
   * {@code null} means plain browsing.
   */
  private Consumer<List<Path>> onPick;

  /** The selection sorted by file name. */
  private List<Path> selectedInOrder() {
    return selected.stream()
        .sorted(java.util.Comparator.comparing(p -> p.getFileName().toString()))
        .toList();
  }

  public static LibraryScreen picker(final Screen parent, final Consumer<List<Path>> onPick) {
    final LibraryScreen screen = new LibraryScreen(parent);
    screen.onPick = onPick;
    screen.selecting = true;  // any click toggles — the mode makes sense without arming it
    return screen;
  }

  public LibraryScreen(final Screen parent) {
    super(Component.translatable("frameback.library.title"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    // entries survives a re-init (a resize runs init again), so the folder is read once per screen
    // instance.
    if (entries == null && !loading) load();
    // Remember that the library has been seen.
    if (!FramebackConfig.get().seenLibrary) {
      FramebackConfig.get().seenLibrary = true;
      FramebackConfig.get().save();
    }
    // Instant clips need an encoder: when none is found but one can be
    // installed for this platform, offer the setup exactly once.
    if (!offeredEncoder && FramebackConfig.get().instantClips
        && FfmpegEncoder.find() == null && FfmpegInstaller.forThisPlatform() != null) {
      // Static: the offer is made once per game run, not once per library opening.
      offeredEncoder = true;
      offerEncoder = true;
    }
  }
  /** Offered once per session. */
  private static boolean offeredEncoder;
  private boolean offerEncoder;

  /**
   * Meta + thumbnail of every clip read so far, keyed by path and checked
   * against the file's modified time, so navigating away and back is instant.
   * The reads happen off-thread; the textures the thumbnails become stay
   * per-screen.
   */
  private record Read(long modified, ClipMeta meta, long size, byte[] thumbPng) {}

  private static final Map<Path, Read> READ = new ConcurrentHashMap<>();
  /** Guards double-loads: init() may run more than once across re-openings. */
  private boolean loading;
  /** Clips deleted from this screen, kept out of what the loading worker publishes. */
  private final Set<Path> deleted = ConcurrentHashMap.newKeySet();

  private void load() {
    loading = true;
    final Path dir = ClipWriter.clipsDir();
    final long began = System.nanoTime();
    CompletableFuture.runAsync(() -> {
      final List<Entry> list = new ArrayList<>();
      if (Files.isDirectory(dir)) {
        try (Stream<Path> files = Files.list(dir)) {
          // Newest modified first. modified() returns 0 when the time can't be read, so such files
          // sort last.
          for (final Path p : files.filter(f -> f.toString().endsWith(ClipFormat.EXTENSION))
              .sorted(Comparator.comparing(LibraryScreen::modified).reversed())
              .toList()) {
            // READ is keyed by path and checked against the modified time. A clip rewritten with a
            // new mtime is read again; an unchanged one skips the zip entirely.
            final long modified = modified(p);
            Read read = READ.get(p);
            if (read == null || read.modified != modified) {
              try (ZipFile zip = new ZipFile(p.toFile())) {
                final ClipMeta meta = ClipReader.meta(zip);
                final ZipEntry thumb = zip.getEntry(ClipFormat.THUMB);
                byte[] png = null;
                if (thumb != null) {
                  try (var in = zip.getInputStream(thumb)) {
                    png = in.readAllBytes();
                  }
                }
                read = new Read(modified, meta, Files.size(p), png);
                READ.put(p, read);
              } catch (final IOException | RuntimeException e) {
                // One bad clip must not take the whole library down with it.
                FramebackClient.LOGGER.debug("Frameback: skipping unreadable clip {}", p, e);
                continue;
              }
            }
            list.add(new Entry(p, read.meta, read.size, read.thumbPng));
            // Stream partial results so the first clips appear immediately.
            if (list.size() % 24 == 0) {
              if (entries == null && Boolean.getBoolean("frameback.dev")) {
                FramebackClient.LOGGER.info("[dev] library first clips shown after {} ms",
                    (System.nanoTime() - began) / 1_000_000);
              }
              // A copy, because the worker keeps appending to list while the render thread reads
              // the published one.
              entries = list.stream().filter(x -> !deleted.contains(x.file)).toList();
            }
          }
        } catch (final IOException e) {
          FramebackClient.LOGGER.warn("Frameback: couldn't list clips", e);
        }
      }
      // Sentinel: even an empty library gets an empty grid, not an endless
      // spinner.
      entries = list.stream().filter(x -> !deleted.contains(x.file)).toList();
      // Set only after entries, so the render thread never sees loading == false with a stale or
      // partial list.
      loading = false;
      if (Boolean.getBoolean("frameback.dev")) {
        FramebackClient.LOGGER.info("[dev] library read {} clips in {} ms",
            list.size(), (System.nanoTime() - began) / 1_000_000);
      }
    });
  }

  /** Remembered across re-openings so a library stays where the user left it. */
  private enum Filter {
    ALL,
    RECORDINGS,
    STARRED
  }

  private static Filter filter = Filter.ALL;
  /** Most recently clicked clip. */
  private static Path remembered;
  private static float rememberedScroll;

  /** Whether the remembered scroll position has been restored on this screen. */
  private boolean restored;

  @Override
  public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
      final float delta) {
    // Offer the encoder setup first, once.
    if (offerEncoder) {
      // Consumed on the first frame. offeredEncoder, being static, keeps the offer to once for all
      // screens.
      offerEncoder = false;
      minecraft.gui.setScreen(new EncoderSetupScreen(null, this));
      return;
    }

    // The guide comes first on a first run.
    if (!FramebackConfig.get().guideDone) {
      minecraft.gui.setScreen(new GuideScreen(this));
      return;
    }
    // Dev convenience: in picker mode, pick the last clip straight away.
    if (onPick != null && Boolean.getBoolean("frameback.dev.autoPick")
        && entries != null && !entries.isEmpty()) {
      // entries is newest-first, so this picks the oldest listed clip.
      onPick.accept(List.of(entries.get(entries.size() - 1).file));
      return;
    }
    super.extractRenderState(g, mouseX, mouseY, delta);
    final float dt = clock.tick();
    time += dt;
    Theme.current();

    open.target = 1f;
    open.update(dt);
    final float a = Anim.clamp01(open.value);
    final List<Entry> list = shown();

    // Restore the remembered scroll spot once the grid exists.
    if (list != null && !restored && !loading) {
      // Waits for the load to finish, not just the first partial batch. The clamp below uses
      // contentHeight from the previous frame, and a partial grid's height would cut the
      // remembered position short.
      restored = true;
      scroll.snap(rememberedScroll);
      scroll.target = rememberedScroll;
    }

    final Canvas c = Canvas.begin(g);
    try {
      // ── the workstation frame ─────────────────────────────────────
      final float x0 = 8, y0 = 8 + (1f - a) * 8, x1 = width - 8, y1 = height - 8;
      // The backdrop wash and the frosted blur of it behind the frame.
      Backdrop.tick();
      Backdrop.draw(c, 0f, 0f, width, height, a);
      Backdrop.frost(c, x0, y0, x1 - x0, y1 - y0, 14f, 0f, 0f, width, height, a);

      // Per-frame hit list, rebuilt as things draw — clicks always test the
      // positions that were actually visible.
      hits.clear();
      drawSidebar(c, x0, y0, y1, mouseX, mouseY, dt, a);
      drawTopBar(c, x0 + SIDE, y0, x1, mouseX, mouseY, a);

      // ── the main panel ────────────────────────────────────────────
      final float cx = x0 + SIDE + M / 2, cw = x1 - cx - 6;
      final float top = y0 + TOP + M / 2;
      float py = top + 34;
      c.rect(cx, top, cw, y1 - top - 6, 12f, Canvas.alpha(0x26000000, a));

      drawToolbar(c, list, cx + 10, top + 8, cw - 20, mouseX, mouseY, a);
      // The last export's error stays until acknowledged; the row is hidden
      // while something is exporting over it.
      float shift = 0f;
      if (FramebackConfig.get().lastExportError != null
          && ExportJob.current() == null && !MontageExport.running()) {
        drawFailure(c, cx + 10, py, cw - 20, mouseX, mouseY, a);
        // Each banner is 24px tall plus a 6px gap.
        shift += 30;
      }
      // Clips waiting to be rendered, while nothing is exporting.
      if (Exports.queued() > 0 && ExportJob.current() == null) {
        drawPending(c, cx + 10, py + shift, cw - 20, mouseX, mouseY, a);
        shift += 30;
      }
      py += shift;
      viewTop = py;
      viewBottom = y1 - 8;

      // Keeps the target within [0, contentHeight − view height]. Wheel input may overshoot
      // freely; it is pulled back here on the next frame.
      scroll.target = Math.max(0, Math.min(
          Math.max(0, contentHeight - (viewBottom - viewTop)), scroll.target));
      scroll.update(dt);
      // Static, so the next LibraryScreen opens at the same place.
      rememberedScroll = scroll.target;

      if (list == null) {
        // Loading: a quiet line, no faux spinner.
        c.textCentered(t("loading"), cx + cw / 2, py + 50, 1f, Canvas.alpha(Style.MUTED, a), false);
      } else if (list.isEmpty()) {
        drawEmpty(c, cx + cw / 2, py + 60, a);
      } else {
        c.scissor(cx, viewTop, cx + cw, viewBottom);
        drawSections(c, list, cx + 10, viewTop - scroll.value, cw - 20, mouseX, mouseY, dt, a);
        c.endScissor();

        // A scrollbar that earns its 3px: present exactly when scrolling helps.
        drawScrollbar(c, cx + cw - 5, a);
      }

      // ── overlays ──────────────────────────────────────────────────
      drawMoreMenu(c, mouseX, mouseY, dt, a);
      drawExportMenu(c, mouseX, mouseY, dt, a);
      // Runs after both menus so the tip sits over everything. Only the tip registered last in the
      // frame shows.
      if (pendingTip != null) {
        pendingTip.run();
      }
      pendingTip = null;
    } finally {
      c.end();
    }
  }

  // ── sidebar ───────────────────────────────────────────────────────

  private static final float SIDE = 34, TOP = 30, M = 8, GAP = 8, MIN_CARD = 132;
  private static final int BG = 0xF20D0D10;
  private static final int PANEL = 0xFF141418;
  private static final int CARD_BG = 0xFF1B1B20;
  private static final int CARD_HOVER = 0xFF222228;

  private final Spring sideY = Anim.quick(-1f);

  private List<Entry> shown() {
    final List<Entry> list = entries;
    if (list == null) return null;
    if (filter == Filter.ALL) return list;
    final java.util.List<String> favs = FramebackConfig.get().favorites;
    // A null recording flag counts as not a recording. Stars are matched by file name only.
    return list.stream().filter(e -> filter == Filter.RECORDINGS
        ? Boolean.TRUE.equals(e.meta.recording)
        : favs.contains(e.file.getFileName().toString())).toList();
  }

  private static String given(final Entry e) {
    // Names are keyed by file name, like favorites. A blank stored name counts as none.
    final String n = FramebackConfig.get().clipNames.get(e.file.getFileName().toString());
    return n != null && !n.isBlank() ? n : null;
  }

  /** The card's title: the name the user gave it, else the world it came from. */
  private static String titleOf(final Entry e) {
    final String n = given(e);
    if (n != null) return n;
    if (Boolean.TRUE.equals(e.meta.recording)) return t("card.recording");
    return e.meta.server != null && !e.meta.server.isBlank() ? e.meta.server : t("card.singleplayer");
  }

  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
  private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy");
  /** A hover tip drawn in the last layer, over the cards that follow it. */
  private Runnable pendingTip;

  /** Day-bucket labels: Today / Yesterday / weekday / last week / month. */
  private static String dayGroup(final long millis) {
    final LocalDate day = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    final LocalDate today = LocalDate.now();
    final long ago = ChronoUnit.DAYS.between(day, today);
    // A day at or after today counts as today, so a timestamp from the future (clock skew) doesn't
    // get a weekday label.
    if (ago <= 0) return t("group.today");
    if (ago == 1) return t("group.yesterday");
    // 2 to 6 days ago gets the weekday name, 7 to 13 gets "last week", and anything older gets
    // "MMMM yyyy".
    if (ago < 7) return day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
    if (ago < 14) return t("group.last_week");
    return MONTH.format(day);
  }

  /** The icon column: filters on top, settings pinned to the bottom. */
  private void drawSidebar(final Canvas c, final float x, final float y0, final float y1,
      final int mx, final int my, final float dt, final float a) {
    final float ix = x + SIDE / 2;
    // The mark at the top of the column.
    FramebackIcon.draw(c, Style.ACCENT, ix - 8, y0 + 7, 16, a);
    // The first three glyphs and tips are in Filter ordinal order; active and the click both rely
    // on it.
    final Icon[] glyphs = {Icon.FILM, Icon.RECORD, Icon.STAR, Icon.SCISSORS};
    final String[] tips = {
        t("tab.all"), t("tab.recordings"), t("tab.starred"), t("montages")
    };
    final float y = y0 + TOP + 10;
    final int active = filter.ordinal();
    // Snap on first frame so the pill doesn't swim in from the top.
    if (sideY.value < 0) sideY.snap(y + active * 26);
    sideY.target = y + active * 26;
    sideY.update(dt);
    c.rect(ix - 11, sideY.value, 22, 22, 8, Canvas.alpha(0x26FFFFFF, a));
    c.rect(x + 1, sideY.value + 6, 2, 10, 1, Canvas.alpha(Style.ACCENT, a));
    for (int i = 0; i < glyphs.length; i++) {
      final float iy = y + i * 26;
      final boolean over = mx >= ix - 11 && mx <= ix + 11 && my >= iy && my <= iy + 22;
      final int col = i == active ? Style.TEXT : over ? 0xFFD0D0D6 : Style.MUTED;
      c.icon(glyphs[i], ix, iy + 11, 11, Canvas.alpha(i == 1 && (i == active || over) ? 0xFFFF453A : col, a));
      if (over) tooltip(c, tips[i], ix + 15, iy + 11, a);
      final int n = i;
      hits.add(new Hit(ix - 11, iy, 22, 22, () -> {
        // Must be checked before Filter.values()[n]: Filter has three constants, so index 3 is the
        // Montages screen, not a filter.
        if (n == 3) {
          minecraft.gui.setScreen(new MontagesScreen(this));
          return;
        }
        filter = Filter.values()[n];
        scroll.snap(0);
        scroll.target = 0;
      }));
    }
    // Settings sits in the icon column, bottom-anchored.
    final float sy = y1 - 30;
    final boolean over = mx >= ix - 11 && mx <= ix + 11 && my >= sy && my <= sy + 22;
    if (over) c.rect(ix - 11, sy, 22, 22, 8, Canvas.alpha(0x1AFFFFFF, a));
    c.icon(Icon.SETTINGS, ix, sy + 11, 11, Canvas.alpha(over ? Style.TEXT : Style.MUTED, a));
    if (over) tooltip(c, t("settings"), ix + 15, sy + 11, a);
    hits.add(new Hit(ix - 11, sy, 22, 22, () -> minecraft.gui.setScreen(new QuickSettingsScreen(this))));
  }

  /** Queues a tooltip to paint in the overlay layer (over everything). */
  private void tooltip(final Canvas c, final String text, final float x, final float cy, final float a) {
    // One slot per frame; a later tooltip call replaces an earlier one.
    pendingTip = () -> drawTip(c, text, x, cy, a);
  }

  private void drawTip(final Canvas c, final String text, final float x, final float cy, final float a) {
    final float w = c.width(text, 1f) + 10;
    c.rect(x, cy - 7, w, 14, 5, Canvas.alpha(0xF0000000, a));
    c.text(text, x + 5, cy, 1f, Canvas.alpha(Style.TEXT, a), false);
  }

  // ── top status bar ────────────────────────────────────────────────

  private void drawTopBar(final Canvas c, final float x, final float y, final float right,
      final int mx, final int my, final float a) {
    final float cy = y + TOP / 2 + 1;
    // Identity lives in the icon column; the bar opens on live state.
    float cx = x + 4;
    // A replay has a level but isn't a world, so it counts as not in game here and in the other
    // inWorld checks.
    final boolean inGame = minecraft.level != null && !ReplaySession.active();
    final String status = inGame ? t("status.in_game") : t("status.waiting");
    cx = chip(c, cx, cy, null, status, inGame ? 0xFF30D158 : 0xFFFF9F0A, mx, my, a, null);

    final String save = Keys.SAVE.getTranslatedKeyMessage().getString();
    cx = chip(c, cx, cy, save,
        Component.translatable("frameback.library.status.clip", length(FramebackConfig.get().bufferSeconds)).getString(),
        0, mx, my, a, null);

    // Recording is a state; in a world, its chip toggles it.
    final boolean rec = dev.frameback.record.LongRecording.running();
    final long secs = dev.frameback.record.LongRecording.seconds();
    final String recKey = Keys.RECORD.getTranslatedKeyMessage().getString();
    // Elapsed recording time as m:ss; for example, 125 s gives "2:05". The chip toggles only while
    // in game.
    cx = chip(c, cx, cy, rec ? "● " + String.format("%d:%02d", secs / 60, secs % 60) : recKey,
        t(rec ? "status.recording_on" : "status.recording_off"),
        rec ? 0xFFFF453A : 0, mx, my, a, inGame ? (() -> dev.frameback.FramebackClient.toggleRecording(minecraft)) : null);

    final FramebackConfig cfg = FramebackConfig.get();
    cx = chip(c, cx, cy, null, cfg.exportResolution.height + "p " + cfg.exportFps + " FPS", 0,
        mx, my, a, () -> minecraft.gui.setScreen(new QuickSettingsScreen(this)));

    // Right edge: close out.
    final boolean over = mx >= right - 22 && mx <= right - 6 && my >= cy - 8 && my <= cy + 8;
    c.icon(Icon.CLOSE, right - 14, cy, 10, Canvas.alpha(over ? Style.TEXT : Style.MUTED, a));
    hits.add(new Hit(right - 22, cy - 8, 16, 16, this::onClose));
  }

  /** A status pill with an optional leading keycap; returns the next x. */
  private float chip(final Canvas c, final float x, final float cy, final String key,
      final String label, final int dot, final int mx, final int my, final float a,
      final Runnable action) {
    final float kw = key == null ? 0 : c.width(key, 1f) + 8;
    final float lw = c.width(label, 1f);
    // The dot takes 10px only when there is no keycap; with a keycap, the dot colour tints the
    // keycap instead.
    final float w = 10 + (dot != 0 && key == null ? 10 : 0) + (kw > 0 ? kw + 5 : 0) + lw;
    final boolean over = action != null && mx >= x && mx <= x + w && my >= cy - 8 && my <= cy + 8;
    c.rect(x, cy - 8, w, 16, 6, Canvas.alpha(over ? 0x2EFFFFFF : 0x17FFFFFF, a));
    float tx = x + 5;
    if (dot != 0 && key == null) {
      c.rect(tx, cy - 2.5f, 5, 5, 2.5f, Canvas.alpha(dot, a));
      tx += 10;
    }
    if (kw > 0) {
      c.rect(tx, cy - 6, kw, 12, 3, Canvas.alpha(dot != 0 ? dot : 0x33FFFFFF, a));
      c.textCentered(key, tx + kw / 2, cy, 1f, Canvas.alpha(Style.TEXT, a), false);
      tx += kw + 5;
    }
    c.text(label, tx, cy, 1f, Canvas.alpha(Style.TEXT, a), false);
    if (action != null) hits.add(new Hit(x, cy - 8, w, 16, action));
    return x + w + 5;
  }

  private static String length(final int seconds) {
    // For example, 120 gives "2m", 45 gives "45s", 90 gives "1:30", and 0 gives "0m".
    return seconds % 60 == 0 ? seconds / 60 + "m"
        : seconds < 60 ? seconds + "s" : String.format("%d:%02d", seconds / 60, seconds % 60);
  }

  // ── toolbar ───────────────────────────────────────────────────────

  // A clickable rectangle recorded during drawing.
  private record Hit(float x, float y, float w, float h, Runnable action) {}
  private final List<Hit> hits = new ArrayList<>();

  private void drawToolbar(final Canvas c, final List<Entry> list, final float x, final float y,
      final float w, final int mx, final int my, final float a) {
    float right = x + w;
    if (onPick != null) {
      // Picker mode: cancel back to the caller, and once something is
      // picked, apply in one press.
      right = headerButton(c, t("cancel"), right, y, Style.CONTROL, mx, my, a,
          () -> minecraft.gui.setScreen(parent)) - 5;
      if (!selected.isEmpty()) {
        headerButton(c, Component.translatable("frameback.library.add_n", selected.size()).getString(),
            right, y, Style.ACCENT, mx, my, a, () -> onPick.accept(selectedInOrder()));
      }
    } else if (selecting) {
      right = headerButton(c, t("done"), right, y, Style.CONTROL, mx, my, a, () -> {
        selecting = false;
        selected.clear();
      }) - 5;
      if (!selected.isEmpty()) {
        right = headerButton(c, t("delete_selected"), right, y, 0xFFFF453A, mx, my, a,
            this::deleteSelected) - 5;
        // Offer to unqueue when any selected clip is queued.
        if (selected.stream().anyMatch(Exports::isQueued)) {
          right = headerButton(c, t("unqueue_selected"), right, y, Style.CONTROL, mx, my, a,
              this::unqueueSelected) - 5;
        }
        // Queue exports for the selection.
        right = headerButton(c, t("export_selected"), right, y, Style.ACCENT, mx, my, a,
            this::exportSelected) - 5;
      }
    } else {
      right = headerButton(c, t("folder"), right, y, Style.CONTROL, mx, my, a,
          this::openFolder) - 5;
      if (list != null && !list.isEmpty()) {
        right = headerButton(c, t("select"), right, y, Style.CONTROL, mx, my, a,
            () -> selecting = true) - 5;
      }
    }
    // Tab as the title; the count rides the same baseline, quiet.
    final String head = (selecting || onPick != null)
        ? Component.translatable("frameback.library.selected", selected.size()).getString()
        : t("tab." + filter.name().toLowerCase(java.util.Locale.ROOT));
    c.text(head, x, y + 8, 1.25f, Canvas.alpha(Style.TEXT, a), false);
    if (list != null && !selecting && onPick == null) {
      // Decimal megabytes; for example, 12 345 678 bytes gives "12.3 MB".
      final long bytes = list.stream().mapToLong(e -> e.size).sum();
      c.text(Component.translatable(
          list.size() == 1 ? "frameback.library.count_one" : "frameback.library.count", list.size(),
          String.format("%.1f MB", bytes / 1e6)).getString(),
          x + c.width(head, 1.25f) + 8, y + 8.5f, 1f, Canvas.alpha(Style.FAINT, a), false);
    }
    // Mid-selection: make a montage from it.
    if (selecting && onPick == null && !selected.isEmpty()) {
      headerButton(c, t("make_montage"), right, y, 0xFF8B5CF6, mx, my, a, () -> {
        final dev.frameback.edit.Montage m =
            dev.frameback.edit.Montage.create(selectedInOrder());
        minecraft.gui.setScreen(new dev.frameback.edit.TimelineScreen(m,
            new dev.frameback.screen.MontagesScreen(this)));
      });
    }
  }

  /** Keeps the call sites short and the keys namespaced in one place. */
  private static String t(final String key) {
    return Component.translatable("frameback.library." + key).getString();
  }

  /** A right-anchored toolbar button; returns its left edge. */
  private float headerButton(final Canvas c, final String text, final float right, final float y,
      final int color, final int mx, final int my, final float a, final Runnable action) {
    final float w = c.width(text, 1f) + 14;
    final float x = right - w;
    final boolean over = mx >= x && mx <= right && my >= y && my <= y + 16;
    // Compared by value: the control colour has its own hover shade, and any other fill lightens
    // 15% toward white.
    final int fill = color == Style.CONTROL
        ? (over ? Style.CONTROL_HOVER : Style.CONTROL) : Canvas.lerp(color, 0xFFFFFFFF, over ? 0.15f : 0f);
    c.rect(x, y, w, 16, 6, Canvas.alpha(fill, a));
    c.textCentered(text, x + w / 2, y + 8, 1f, Canvas.alpha(Style.TEXT, a), false);
    hits.add(new Hit(x, y, w, 16, action));
    return x;
  }

  /** The last export failure, under the toolbar until acknowledged. */
  private void drawFailure(final Canvas c, final float x, final float y, final float w,
      final int mx, final int my, final float a) {
    c.rect(x, y, w, 24, 8, Canvas.alpha(0x33FF453A, a));
    c.icon(Icon.CLOSE, x + 12, y + 12, 8, Canvas.alpha(0xFFFF6B60, a));
    final float right = headerButton(c, t("failed.ok"), x + w - 4, y + 4, Style.CONTROL,
        mx, my, a, dev.frameback.export.Exports::clearFailure);
    final String text = Component.translatable("frameback.library.failed",
        dev.frameback.FramebackConfig.get().lastExportError).getString();
    c.text(ellipsize(c, text, right - x - 30), x + 22, y + 12, 1f, Canvas.alpha(Style.TEXT, a), false);
  }

  /**
   * Clips waiting for a render, with a button to clear the queue and one to
   * render it now (leaving the world first when in one).
   */
  private void drawPending(final Canvas c, final float x, final float y, final float w,
      final int mx, final int my, final float a) {
    final int n = Exports.queued();
    c.rect(x, y, w, 24, 8, Canvas.alpha(0x26FF9F0A, a));
    final String what = Component.translatable(
        n == 1 ? "frameback.library.pending_one" : "frameback.library.pending", n).getString();
    c.text(what, x + 10, y + 12, 1f, Canvas.alpha(Style.TEXT, a), false);
    final boolean inWorld = minecraft.level != null && !ReplaySession.active();
    float right = headerButton(c, t("clear_queue"), x + w - 4, y + 4, Style.CONTROL,
        mx, my, a, dev.frameback.export.Exports::clearQueue);
    if (inWorld) {
      // "Render now" from inside a world leaves it first.
      headerButton(c, t("leave_render"), right - 5, y + 4, Style.ACCENT,
          mx, my, a, () -> {
            minecraft.disconnectWithProgressScreen();
            // Same reason: the return screen can't be the in-world parent.
            dev.frameback.export.Exports.renderAll(new LibraryScreen(new net.minecraft.client.gui.screens.TitleScreen()));
          });
    } else {
      headerButton(c, t("render_now"), right - 5, y + 4, Style.ACCENT, mx, my, a,
          () -> dev.frameback.export.Exports.renderAll(new LibraryScreen(parent)));
    }
  }

  // ── empty state ───────────────────────────────────────────────────

  private void drawEmpty(final Canvas c, final float cx, final float cy, final float a) {
    final boolean recordings = filter == Filter.RECORDINGS;
    final boolean starred = filter == Filter.STARRED;
    final String key = (recordings ? Keys.RECORD : Keys.SAVE).getTranslatedKeyMessage().getString();
    final String head = recordings ? t("empty.recordings")
        : starred ? t("empty.starred") : t("empty");
    final String hint = recordings
        ? Component.translatable("frameback.library.empty.recordings.hint", key).getString()
        : starred ? t("empty.starred.hint")
        : Component.translatable("frameback.library.empty.hint", key,
            FramebackConfig.get().bufferSeconds).getString();
    final float pulse = 0.5f + 0.5f * (float) Math.sin(time * 3f);
    c.rect(cx - 16, cy - 40, 32, 32, 16, Canvas.alpha(0x1FFFFFFF, a));
    c.triangle(cx - 4, cy - 31, 11, 14, false, Canvas.alpha(Style.TEXT, a * (0.6f + 0.4f * pulse)));
    c.textCentered(head, cx, cy, 1.25f, Canvas.alpha(Style.TEXT, a), false);
    c.textCentered(hint, cx, cy + 16, 1f, Canvas.alpha(Style.MUTED, a), false);
  }

  // ── grid ──────────────────────────────────────────────────────────

  private float contentHeight, viewTop, viewBottom;

  private void drawSections(final Canvas c, final List<Entry> list, final float x, final float y,
      final float w, final int mx, final int my, final float dt, final float a) {
    // At least two columns. For example, w = 600 gives (600 + 8) / (132 + 8) = 4.34, so 4 columns;
    // cw = (600 − 24) / 4 = 144, th = 81, ch = 127.
    final int cols = Math.max(2, (int) ((w + GAP) / (MIN_CARD + GAP)));
    final float cw = (w - GAP * (cols - 1)) / cols;
    final float th = cw * 9f / 16f;
    final float ch = th + 46;
    float py = y;
    int index = 0;

    // Sections are runs of consecutive entries with the same day label, so grouping depends on the
    // list's newest-first order. Two equal labels that aren't adjacent make two sections.
    for (int i = 0; i < list.size(); ) {
      final String day = dayGroup(list.get(i).meta.createdAt);
      int end = i;
      long bytes = 0;
      while (end < list.size()
          && dayGroup(list.get(end).meta.createdAt).equals(day)) {
        bytes += list.get(end++).size;
      }
      final int count = end - i;
      // The header draws if it's anywhere near view.
      if (py + 20 > viewTop - 30 && py < viewBottom + 30) {
        c.text(day, x, py + 8, 1.25f, Canvas.alpha(Style.TEXT, a), false);
        c.text(Component.translatable(
            count == 1 ? "frameback.library.count_one" : "frameback.library.count",
            count, String.format("%.1f MB", bytes / 1e6)).getString(),
            x + c.width(day, 1.25f) + 8, py + 8.5f, 1f, Canvas.alpha(Style.FAINT, a), false);
      }
      py += 22;

      for (int k = 0; k < count; k++) {
        final Entry e = list.get(i + k);
        final int col = k % cols;
        final int row = k / cols;
        final float ex = x + col * (cw + GAP);
        final float ey = py + row * (ch + GAP);
        // Cards within 20px of the view still draw, so a card sliding in at the edge doesn't pop
        // in.
        final boolean inView = !(ey + ch < viewTop - 20 || ey > viewBottom + 20);
        if (!inView) {
          e.w = 0; // off-screen cards can't be hit
          index++;
          continue;
        }

        // Stagger: each card springs in on its own schedule, capped at the
        // first dozen.
        if (time > Math.min(index, 12) * 0.035f) {
          e.appear.target = 1f;
        }
        e.appear.update(dt);
        final float ea = a * Anim.clamp01(e.appear.value);

        final boolean over = mx >= ex && mx <= ex + cw && my >= ey && my <= ey + ch
            && my >= viewTop && my <= viewBottom && moreFor == null && menuFor == null;
        e.hover.target = over ? 1f : 0f;
        e.hover.update(dt);
        final float lift = 2 * e.hover.value;

        e.x = ex;
        // The hit box includes the hover lift and the 10px drop-in offset, so clicks land where
        // the card is drawn.
        e.y = ey - lift + (1f - e.appear.value) * 10;
        e.w = cw;
        e.h = ch;
        e.thumbH = th;

        if (ea > 0.01f) {
          drawCard(c, e, e.x, e.y, cw, th, ch, ea, mx, my);
        }
        index++;
      }
      // Rows round up. For example, 5 cards in 4 columns take 2 rows; 10px separates sections.
      py += ((count + cols - 1) / cols) * (ch + GAP) + 10;
      i = end;
    }
    contentHeight = py - y;
  }

  private void drawScrollbar(final Canvas c, final float x, final float a) {
    final float view = viewBottom - viewTop;
    if (contentHeight <= view) return;
    // The thumb is proportional with a 20px floor. For example, view 300 and content 900 give h =
    // 100, which travels 200px as the scroll runs from 0 to 600.
    final float h = Math.max(20, view * view / contentHeight);
    final float y = viewTop + (view - h) * (scroll.value / (contentHeight - view));
    c.rect(x, y, 3, h, 1.5f, Canvas.alpha(0x40FFFFFF, a));
  }

  private void drawCard(final Canvas c, final Entry e, final float x, final float y, final float w,
      final float th, final float h, final float a, final int mx, final int my) {
    final float hv = Anim.clamp01(e.hover.value);
    c.shadow(x, y, w, h, 10, 6, 0.12f * a * (1f + hv));
    c.rect(x, y, w, h, 10, Canvas.alpha(Canvas.lerp(CARD_BG, CARD_HOVER, hv), a));

    // Thumbnail (or a quiet placeholder while it lazy-loads).
    final Identifier tex = texture(e);
    if (tex != null) {
      c.image(tex, x, y, w, th, ClipFormat.THUMB_W, ClipFormat.THUMB_H, a);
    } else {
      c.rect(x, y, w, th, 10, Canvas.alpha(0xFF101013, a));
    }

    // Play overlay on hover.
    if (hv > 0.01f && !selecting && onPick == null) {
      c.rect(x, y, w, th, 10, Canvas.alpha(0x40000000, a * hv), Canvas.alpha(0x59000000, a * hv));
      final float r = 10 + 3 * hv;
      final float pcx = x + w / 2, pcy = y + th / 2;
      c.rect(pcx - r, pcy - r, r * 2, r * 2, r, Canvas.alpha(0xCCFFFFFF, a * hv));
      c.icon(Icon.PLAY, pcx + 0.5f, pcy, r, Canvas.alpha(0xFF111114, a * hv));
    }

    // Duration pill and recording badge.
    final String length = formatLength(e.meta.durationMs - e.meta.startOffsetMs);
    final float bw = c.width(length, 1f) + 8;
    c.rect(x + w - bw - 4, y + th - 14, bw, 11, 4, Canvas.alpha(0xCC000000, a));
    c.textCentered(length, x + w - bw / 2 - 4, y + th - 8.5f, 1f, Canvas.alpha(Style.TEXT, a), false);
    float bx = x + 4;
    if (Boolean.TRUE.equals(e.meta.recording)) {
      final float rw = c.width("REC", 1f) + 14;
      c.rect(bx, y + th - 14, rw, 11, 4, Canvas.alpha(0xCC000000, a));
      c.rect(bx + 4, y + th - 14 + 3.5f, 4, 4, 2, Canvas.alpha(0xFFFF453A, a));
      c.text("REC", bx + 10, y + th - 14 + 5.5f, 1f, Canvas.alpha(Style.TEXT, a), false);
      bx += rw + 3;
    }
    // Queued badge, clickable to pull the clip back out of the queue.
    final boolean queued = !exportingNow(e) && Exports.isQueued(e.file);
    // A card that doesn't queue has none — a stale geometry from the last
    // frame would let a click cancel a queue it's nowhere near.
    e.queuedW = 0;
    if (exportingNow(e) || queued) {
      // The exporting badge isn't clickable; only a queued one records hit geometry.
      final String badge = exportingNow(e) ? t("exporting") : t("queued") + "  ✕";
      final float ew = c.width(badge, 1f) + 10;
      final boolean overX = queued && mx >= bx && mx <= bx + ew && my >= y + th - 14 && my <= y + th - 3;
      c.rect(bx, y + th - 14, ew, 11, 4, Canvas.alpha(overX ? 0xFFFF453A : 0xE6FF9F0A, a));
      c.textCentered(badge, bx + ew / 2, y + th - 8.5f, 1f, Canvas.alpha(Style.TEXT, a), false);
      if (queued) {
        e.queuedX = bx;
        e.queuedW = ew;
        if (overX) tooltip(c, t("unqueue"), bx, y + th - 26, a);
      }
    }
    // Starred cards wear a star in the corner.
    final boolean fav = FramebackConfig.get().favorites.contains(e.file.getFileName().toString());
    if (fav) c.icon(Icon.STAR, x + w - 10, y + 10, 10, Canvas.alpha(0xFFFFD60A, a));

    // Selection: a ring around the card and a round check in the corner.
    if (selecting || onPick != null) {
      final boolean on = selected.contains(e.file);
      if (on) {
        c.ring(x - 1, y - 1, w + 2, h + 2, 11, Canvas.alpha(Style.ACCENT, a), Canvas.alpha(Style.ACCENT, a));
      }
      c.rect(x + 4, y + 4, 12, 12, 6, Canvas.alpha(on ? Style.ACCENT : 0xB0000000, a));
      if (on) {
        c.textCentered("✓", x + 10, y + 10, 1f, Canvas.alpha(Style.TEXT, a), false);
      }
    }

    // Sharing: a thin progress line along the thumbnail's bottom edge,
    // pulsing while waiting for the export.
    final float sharing = dev.frameback.export.Share.progress(e.file);
    if (sharing >= 0 || dev.frameback.export.Share.waitingForExport(e.file)) {
      final float fill = sharing >= 0 ? sharing : 0.08f + 0.06f * (float) Math.sin(time * 4);
      // At least 2% wide so a share at 0% is still visible. The waiting pulse swings between 0.02
      // and 0.14.
      c.rect(x, y + th - 2, w * Math.max(0.02f, fill), 2, 0, Canvas.alpha(0xFF8B5CF6, a));
    }

    // Name and quiet metadata line — a clip with a name shows it plainly; an
    // unnamed one keeps the muted autoname. A card being renamed shows the
    // field itself, in place.
    float ty = y + th + 8;
    if (renamingEntry == e) {
      c.rect(x + 4, ty - 6, w - 8, 12, 3, Canvas.alpha(0xFF0B0B0D, a));
      c.ring(x + 4, ty - 6, w - 8, 12, 3, Canvas.alpha(Style.ACCENT, a), Canvas.alpha(Style.ACCENT, a));
      // Show the tail end of a long name, like any line editor.
      String s = renaming;
      while (!s.isEmpty() && c.width(s, 1f) > w - 18) s = s.substring(1);
      c.text(s, x + 7, ty, 1f, Canvas.alpha(Style.TEXT, a), false);
      // The cursor shows for 0.55 s of each second.
      if (time % 1f < 0.55f) {
        c.rect(x + 8 + c.width(s, 1f), ty - 4, 1, 8, 0, Canvas.alpha(Style.TEXT, a));
      }
    } else {
      // Every card can be renamed by clicking its title.
      final String title = titleOf(e);
      final boolean overTitle = mx >= x + 4 && mx <= x + w - 4 && my >= ty - 6 && my <= ty + 6
          && !selecting && onPick == null;
      c.text(ellipsize(c, title, w - 14), x + 7, ty, 1f,
          Canvas.alpha(given(e) == null ? 0xFFD8D8DE : Style.TEXT, a), false);
      if (overTitle) {
        // The pencil only appears where the click will land.
        c.text("✎", x + 9 + Math.min(w - 24, c.width(title, 1f)), ty, 1f, Canvas.alpha(Style.MUTED, a), false);
      }
    }
    ty += 11;
    final String when = TIME.format(Instant.ofEpochMilli(e.meta.createdAt).atZone(ZoneId.systemDefault()));
    final String detail = when + "  ·  " + String.format("%.1f MB", e.size / 1e6)
        + (Files.exists(mp4(e)) ? "  ·  MP4 ✓" : "");
    c.text(ellipsize(c, detail, w - 14), x + 7, ty, 1f, Canvas.alpha(Style.FAINT, a), false);

    // The card's control row: share leads, export and More follow.
    final float sy = y + h - 15;
    c.rect(x, sy - 4, w, 1, 0, Canvas.alpha(0x14FFFFFF, a));
    if (selecting || onPick != null) {
      return;
    }
    // Share — glyph + live state word.
    final String share = shareLabel(e);
    final boolean overShare = mx >= x + 4 && mx <= x + 22 + c.width(share, 1f) && my >= sy - 4 && my <= y + h;
    final int shareCol = overShare ? Style.TEXT : 0xFFB9B9C0;
    c.icon(Icon.SHARE, x + 11, sy + 3, 9, Canvas.alpha(shareCol, a));
    c.text(share, x + 19, sy + 3, 1f, Canvas.alpha(shareCol, a), false);
    final boolean overMore = mx >= x + w - 18 && mx <= x + w - 2 && my >= sy - 4 && my <= y + h;
    c.icon(Icon.MORE, x + w - 10, sy + 3, 10, Canvas.alpha(overMore ? Style.TEXT : Style.MUTED, a));
    // Export sits beside More. Exported clips show a folder instead, to
    // reveal the video.
    final boolean exported = Files.exists(mp4(e));
    final boolean overExport = mx >= x + w - 36 && mx < x + w - 18 && my >= sy - 4 && my <= y + h;
    c.icon(exported ? Icon.FOLDER : Icon.DOWNLOAD, x + w - 27, sy + 3, 10,
        Canvas.alpha(overExport ? Style.TEXT : exported ? 0xFF30D158 : Style.MUTED, a));
    if (overExport) {
      final String tip = t(exported ? "card.show_video" : "card.export");
      // The tooltip is centred on the icon but pulled left so it ends at the card's right edge.
      tooltip(c, tip, Math.min(x + w - 27 - (c.width(tip, 1f) + 10) / 2, x + w - c.width(tip, 1f) - 10),
          sy - 12, a);
    }
  }

  private void drawMoreMenu(final Canvas c, final int mx, final int my, final float dt,
      final float a) {
    more.target = moreFor != null ? 1f : 0f;
    more.update(dt);
    moreHits.clear();
    if (moreFor == null || more.value < 0.01f) return;

    final Entry e = moreFor;
    final boolean fav = FramebackConfig.get().favorites.contains(e.file.getFileName().toString());
    final boolean queued = Exports.isQueued(e.file);
    final String[] items = {
        t("watch"), t("edit"),
        t(queued ? "unqueue" : "rename"),
        t(fav ? "unstar" : "star"),
        t("show_file"),
        e.confirmingDelete ? t("confirm_delete") : t("delete")
    };
    final Runnable[] actions = {
        () -> play(e),
        // Edit leaves the world first when one is open.
        () -> leaveThen(() -> {
          // leaveThen asks only on a server, so this disconnects whatever world is still open
          // (singleplayer or after the confirm).
          if (minecraft.level != null && !ReplaySession.active()) {
            minecraft.disconnectWithProgressScreen();
          }
          dev.frameback.edit.EditorScreen.open(e.file);
        }),
        // A queued clip's menu offers unqueue in place of rename.
        queued ? () -> Exports.cancel(e.file) : () -> {
          renamingEntry = e;
          renaming = given(e) == null ? "" : given(e);
        },
        () -> toggleFavorite(e),
        () -> dev.frameback.export.Exports.reveal(
            Files.exists(mp4(e)) ? mp4(e) : e.file),
        () -> {
          if (e.confirmingDelete) delete(e);
          else {
            e.confirmingDelete = true;
            moreFor = e;  // reopen the menu now styled as confirm
          }
        }
    };
    final float menuA = Anim.clamp01(more.value);
    final float w = 120, rowH = 16, h = items.length * rowH + 8;
    // The menu's right edge sits at the click, clamped 8px inside the screen. For example, width
    // 400 and moreX 50 clamp x to 8.
    final float x = Math.max(8, Math.min(width - w - 8, moreX - w));
    float y = moreY + (1f - menuA) * 6;
    // Open upward when there's no room below.
    if (y + h > height - 8) {
      y = moreY - h - 18;
    }
    c.shadow(x, y, w, h, 8, 8, 0.4f * a * menuA);
    c.rect(x, y, w, h, 8, Canvas.alpha(0xFA1E1E23, a * menuA));
    c.ring(x, y, w, h, 8, Canvas.alpha(0x1FFFFFFF, a * menuA), Canvas.alpha(0x0FFFFFFF, a * menuA));
    for (int i = 0; i < items.length; i++) {
      final float ry = y + 4 + i * rowH;
      final boolean over = mx >= x + 3 && mx <= x + w - 3 && my >= ry && my < ry + rowH;
      // The last row is styled as the delete row; items and actions must keep delete last.
      final boolean danger = i == items.length - 1;
      if (over) c.rect(x + 3, ry, w - 6, rowH, 5, Canvas.alpha(danger ? 0x40FF453A : 0x1FFFFFFF, a * menuA));
      c.text(items[i], x + 10, ry + rowH / 2, 1f,
          Canvas.alpha(danger ? 0xFFFF6B61 : Style.TEXT, a * menuA), false);
      moreHits.add(new Hit(x + 3, ry, w - 6, rowH, actions[i]));
    }
  }

  private Identifier texture(final Entry e) {
    if (e.texture == null && e.thumbPng != null) {
      try {
        // An off-heap copy of the PNG for NativeImage.read.
        final java.nio.ByteBuffer png = org.lwjgl.system.MemoryUtil.memAlloc(e.thumbPng.length);
        final NativeImage image;
        try {
          png.put(e.thumbPng).flip();
          image = NativeImage.read(png);
        } finally {
          // Freed in finally so a decode that throws doesn't leak the off-heap block; the image
          // must not need this buffer after read returns.
          org.lwjgl.system.MemoryUtil.memFree(png);
        }
        roundCorners(image);
        // The counter is per screen, so every thumbnail this screen registers gets its own id;
        // removed() releases them all when the screen goes away.
        final Identifier id = Identifier.fromNamespaceAndPath("frameback", "thumb/" + textureCounter++);
        minecraft.getTextureManager().register(id, new DynamicTexture(() -> "Frameback thumbnail", image));
        e.texture = id;
      } catch (final IOException | RuntimeException | OutOfMemoryError ex) {
        FramebackClient.LOGGER.debug("Frameback: bad thumbnail", ex);
      }
      // Dropped whether or not decoding worked, so a thumbnail that fails to decode is tried once
      // and never again on later frames. The bytes still live in READ for the next LibraryScreen.
      e.thumbPng = null;
    }
    return e.texture;
  }

  private int textureCounter;

  /**
   * Antialiases the thumbnail's two top corners on the CPU, once, into the
   * texture, by fading their alpha.
   */
  private static void roundCorners(final NativeImage img) {
    final int w = img.getWidth();
    img.getHeight();
    final float r = 14;
    // Only the r×r squares in the two top corners are touched. With r = 14, pixel (0,0) has dx =
    // dy = 13.5 and distance ≈ 19.09, so cov = 14 − 19.09 + 0.5 < 0 and alpha becomes 0. Pixel
    // (13,0) has dx = 0.5, dy = 13.5 and distance ≈ 13.51, so cov ≈ 0.99.
    for (int j = 0; j < (int) Math.ceil(r); j++) {
      for (int i = 0; i < (int) Math.ceil(r); i++) {
        // Coverage of the quarter-disc centered at (r, r).
        final float dx = Math.max(r - (i + 0.5f), 0);
        final float dy = Math.max(r - (j + 0.5f), 0);
        // Along a row, dx only shrinks as i grows, so coverage only rises. Once a pixel is fully
        // covered, every pixel to its right is too, which is what makes the break below valid.
        final float cov = Math.max(0, Math.min(1, r - (float) Math.sqrt(dx * dx + dy * dy) + 0.5f));
        if (cov >= 1) {
          break;  // solid from here right
        }
        // The same coverage applies to the mirrored pixel in the top-right corner; the bottom
        // corners are left square.
        for (final int[] p : new int[][] {{i, j}, {w - 1 - i, j}}) {
          final int c = dev.frameback.ui.render.Gfx.getArgb(img, p[0], p[1]);
          // Only alpha is scaled; RGB is kept. For example, alpha 255 at cov 0.5 gives
          // Math.round(127.5) = 128.
          dev.frameback.ui.render.Gfx.setArgb(img, p[0], p[1],
              (Math.round(((c >>> 24) & 0xFF) * cov) << 24) | (c & 0xFFFFFF));
        }
      }
    }
  }

  // ── interaction ───────────────────────────────────────────────────

  @Override
  public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
    final double mx = event.x(), my = event.y();

    if (menuFor != null) {
      // Blur preset cycling is instant — it's a global setting, not this
      // card's action, so it doesn't close anything or queue anything.
      if (blurRowW > 0 && mx >= blurRowX && mx <= blurRowX + blurRowW
          && my >= blurRowY && my <= blurRowY + blurRowH) {
        dev.frameback.export.BlurPresets.next();
        return true;
      }
      // Iterate a copy: a row's action must not mutate the list this walks.
      for (final Hit h : new java.util.ArrayList<>(menuHits)) {
        if (mx >= h.x() && mx <= h.x() + h.w() && my >= h.y() && my <= h.y() + h.h()) {
          // Cleared before the action runs, so an action that wants the menu kept open (a size
          // row) can set menuFor again.
          menuFor = null;
          h.action().run();
          return true;
        }
      }
      menuFor = null;
      return true;
    }
    if (moreFor != null) {
      final Entry was = moreFor;
      // Cleared before any row runs. The delete row's first click puts it back (moreFor = e) so
      // the menu reopens as the confirmation.
      moreFor = null;
      for (final Hit h : new java.util.ArrayList<>(moreHits)) {
        if (mx >= h.x() && mx <= h.x() + h.w() && my >= h.y() && my <= h.y() + h.h()) {
          h.action().run();
          return true;
        }
      }
      was.confirmingDelete = false;  // a miss disarms a pending confirmation
      return true;
    }
    // A click anywhere else keeps the rename already in progress.
    if (renamingEntry != null) finishRename(true);
    for (final Hit h : new java.util.ArrayList<>(hits)) {
      if (mx >= h.x() && mx <= h.x() + h.w() && my >= h.y() && my <= h.y() + h.h()) {
        h.action().run();
        return true;
      }
    }

    final List<Entry> list = shown();
    if (list == null || my < viewTop || my > viewBottom) return false;
    for (final Entry e : list) {
      // w is 0 for cards culled or never drawn, so they can't take a click.
      if (e.w <= 0 || mx < e.x || mx > e.x + e.w || my < e.y || my > e.y + e.h) continue;
      remembered = e.file;
      // In selection mode a click anywhere on the card selects it.
      if (selecting || onPick != null) {
        // Toggle: remove returns false when the path wasn't selected.
        if (!selected.remove(e.file)) selected.add(e.file);
        return true;
      }

      // Maps the click's y to [thumbnail, title, detail, control row] regions.
      final float ty = e.y + e.thumbH + 8;
      final float sy = e.y + e.h - 15;
      // The queued badge cancels its export — checked first, since it sits on
      // the thumbnail where the play overlay would otherwise land.
      final float by = e.y + e.thumbH - 14;
      // queuedW is 0 when the card had no queued badge last frame.
      if (e.queuedW > 0 && mx >= e.queuedX && mx <= e.queuedX + e.queuedW
          && my >= by && my <= by + 11) {
        Exports.cancel(e.file);
      } else if (my >= sy - 4) {
        // Right: ⋯. Just left of it: export — reveal, once it exists.
        if (mx >= e.x + e.w - 18) {
          moreFor = e;
          moreX = (float) mx + 6;
          moreY = sy + 8;
          // Springs open from closed each time, even if a previous menu was still fading out.
          more.snap(0f);
        } else if (mx >= e.x + e.w - 36) {
          if (Files.exists(mp4(e))) {
            dev.frameback.export.Exports.reveal(mp4(e));
          } else {
            openExportMenu(e);
            menuX = e.x + e.w - 27;
            menuY = sy + 10;
          }
        } else if (!dev.frameback.export.Share.busy()) {
          // While a share is busy, another click doesn't start one.
          dev.frameback.export.Share.share(e.file, mp4(e));
        }
      } else if (my >= ty - 6 && my <= ty + 6) {
        // Click the name to rename it, in place.
        renamingEntry = e;
        renaming = given(e) == null ? "" : given(e);
      } else {
        play(e);
      }
      return true;
    }
    return false;
  }

  private float moreX, moreY;
  private Entry moreFor;

  // Frame clock and the screen's open animation.
  private final Anim.Clock clock = new Anim.Clock();
  private final Spring open = Anim.bouncy(0f);
  private final Spring scroll = Anim.smooth(0f);
  // The card's More menu: its open spring and the hit rects of its rows.
  private final Spring more = Anim.bouncy(0f);
  private final List<Hit> moreHits = new ArrayList<>();

  // The export-size picker: which of the three mp4s this click produces.
  private Entry menuFor;
  private FramebackConfig.SizeTarget menuSize;
  private float menuX, menuY;
  // The menu's open spring and hover springs for its four rows.
  private final Spring menu = Anim.bouncy(0f);
  private final Spring[] menuHover = {Anim.bouncy(0f), Anim.bouncy(0f), Anim.bouncy(0f), Anim.bouncy(0f)};

  // Hit rects recorded during the draw call, read by the click that follows.
  private float blurRowX, blurRowY, blurRowW, blurRowH;
  private final List<Hit> menuHits = new ArrayList<>();

  private void openExportMenu(final Entry e) {
    menuFor = e;
    menuSize = FramebackConfig.get().exportSize;
    menuX = e.x + e.w / 2;
    menuY = e.y + e.h;
    menu.snap(0f);
  }

  private void drawExportMenu(final Canvas c, final int mx, final int my, final float dt,
      final float a) {
    menu.target = menuFor != null ? 1f : 0f;
    menu.update(dt);
    menuHits.clear();
    // Reset every frame so a closed menu's blur row can't catch a click.
    blurRowW = 0;
    if (menuFor == null || menu.value < 0.01f) {
      return;
    }

    final Entry e = menuFor;
    final float v = menu.value;
    final float ma = a * Anim.clamp01(v);
    final boolean hasMp4 = Files.exists(mp4(e));
    final boolean quick = dev.frameback.export.Compressor.usable(e.file, mp4(e));

    final FramebackConfig.SizeTarget def = FramebackConfig.get().exportSize;
    final FramebackConfig.SizeTarget[] sizes = {
        FramebackConfig.SizeTarget.QUALITY,
        FramebackConfig.SizeTarget.DISCORD_10MB,
        FramebackConfig.SizeTarget.NITRO_50MB
    };
    // 8 + 24 × 4 + 6 + 24 = 134px: three size rows, the blur row, then the buttons.
    final float w = 168, rowH = 24, h = 8 + rowH * 4 + 6 + 24;  // four rows, then the buttons
    final float x = Math.max(8, Math.min(width - w - 8, menuX - w / 2));
    float y = menuY + (1 - v) * 6;
    // Open upward when there's no room below.
    if (y + h > height - 8) {
      y = menuY - 40 - h;
    }

    // One glass slab, not a stack of opaque boxes. It unfurls from its top
    // edge.
    c.glass(x, y, w, h * (0.85f + 0.15f * v), 12, ma);

    for (int i = 0; i < sizes.length; i++) {
      final FramebackConfig.SizeTarget size = sizes[i];
      final float ry = y + 6 + i * rowH;
      final boolean over = mx >= x + 4 && mx <= x + w - 4 && my >= ry && my <= ry + rowH - 2;
      menuHover[i].target = over ? 1f : 0f;
      menuHover[i].update(dt);
      c.rect(x + 4, ry, w - 8, rowH - 2, 8,
          Canvas.alpha(Canvas.lerp(size == menuSize ? 0x1FFFFFFF : 0x00FFFFFF, 0x2EFFFFFF, menuHover[i].value), ma));
      if (size == menuSize) {
        c.ring(x + 4, ry, w - 8, rowH - 2, 8, Canvas.alpha(0x59FFFFFF, ma), Canvas.alpha(0x59FFFFFF, ma));
      }
      final int dot = switch (size) {
        case QUALITY -> 0xFF30D158;
        case DISCORD_10MB -> 0xFF5865F2;
        case NITRO_50MB -> 0xFFFF73FA;
      };
      c.rect(x + 11, ry + rowH / 2 - 4, 7, 7, 3.5f, Canvas.alpha(dot, ma));
      final String name = Component.translatable("frameback.settings.export.size."
          + size.name().toLowerCase(java.util.Locale.ROOT)).getString();
      c.text(name, x + 24, ry + 7, 1f, Canvas.alpha(Style.TEXT, ma), false);
      // The subtitle is the row's state: full fidelity, already there, quick
      // to make, or a full re-render.
      final Path made = size == FramebackConfig.SizeTarget.QUALITY
          ? mp4(e) : dev.frameback.export.Exports.output(e.file, size);
      final String sub;
      if (size == FramebackConfig.SizeTarget.QUALITY) {
        sub = t(hasMp4 ? "export_menu.saved" : "export_menu.full");
      } else if (Files.exists(made)) {
        sub = t("export_menu.saved");
      } else {
        sub = t(quick ? "export_menu.quick" : "export_menu.render");
      }
      c.text(sub, x + 24, ry + 16, 1f, Canvas.alpha(Style.MUTED, ma), false);
      if (size == def) {
        c.textRight(t("export_menu.default"), x + w - 10, ry + 7, 1f, Canvas.alpha(Style.FAINT, ma), false);
      }
      menuHits.add(new Hit(x + 4, ry, w - 8, rowH - 2, () -> {
        // A row whose file already exists only reveals it. Otherwise the row becomes the chosen
        // size and sets menuFor back, because mouseClicked clears menuFor before it runs the row.
        // Without this the menu would close on every size pick.
        if (Files.exists(made)) dev.frameback.export.Exports.reveal(made);
        else { menuSize = size; menuFor = e; }
      }));
    }

    // Motion blur: a per-render look, so it lives here where the render
    // starts.
    final float ry = y + 8 + 3 * rowH;
    c.rect(x + 10, ry - 1, w - 20, 1, 0, Canvas.alpha(0x22FFFFFF, ma));
    final boolean over = mx >= x + 4 && mx <= x + w - 4 && my >= ry && my <= ry + rowH - 2;
    menuHover[3].target = over ? 1f : 0f;
    menuHover[3].update(dt);
    c.rect(x + 4, ry, w - 8, rowH - 2, 8,
        Canvas.alpha(Canvas.lerp(0x00FFFFFF, 0x2EFFFFFF, menuHover[3].value), ma));
    final boolean on = dev.frameback.FramebackConfig.get().motionBlur;
    c.text(t("export_menu.blur"), x + 12, ry + 7, 1f, Canvas.alpha(Style.TEXT, ma), false);
    c.text(t("export_menu.blur.hint"), x + 12, ry + 16, 1f, Canvas.alpha(Style.MUTED, ma), false);
    // A live value pill that cycles on click.
    final String preset = dev.frameback.export.BlurPresets.label();
    final float pw = c.width(preset, 1f) + 12;
    c.rect(x + w - 10 - pw, ry + 4, pw, 14, 7, Canvas.alpha(on ? Style.ACCENT : Style.CONTROL, ma));
    c.textCentered(preset, x + w - 10 - pw / 2, ry + 11, 1f, Canvas.alpha(Style.TEXT, ma), false);
    blurRowX = x + 4;
    blurRowY = ry;
    blurRowW = w - 8;
    blurRowH = rowH - 2;

    // Two verbs: queue keeps the world, now leaves it.
    final float by = ry + rowH + 2;
    final float bw = (w - 20) / 2;
    final boolean inWorld = minecraft.level != null && !ReplaySession.active();
    // Captured at draw time, so the buttons use the size selected when they were drawn.
    final FramebackConfig.SizeTarget size = menuSize;
    menuButton(c, t("export_menu.queue"), x + 8, by, bw, Style.CONTROL, mx, my, ma,
        () -> dev.frameback.export.Exports.export(e.file, size, new LibraryScreen(parent), false));
    menuButton(c, t(inWorld ? "export_menu.leave_now" : "export_menu.now"), x + 12 + bw, by,
        bw, Style.ACCENT, mx, my, ma, () -> {
          if (inWorld) {
            minecraft.disconnectWithProgressScreen();
            // After a disconnect, the parent belongs to the world just left, so the export returns
            // to a library over the title screen.
            dev.frameback.export.Exports.export(e.file, size, new LibraryScreen(new net.minecraft.client.gui.screens.TitleScreen()), true);
          } else {
            dev.frameback.export.Exports.export(e.file, size, new LibraryScreen(parent), true);
          }
        });
  }

  private void menuButton(final Canvas c, final String label, final float x, final float y,
      final float w, final int fill, final int mx, final int my, final float a,
      final Runnable action) {
    final boolean over = mx >= x && mx <= x + w && my >= y && my <= y + 16;
    c.rect(x, y, w, 16, 8, Canvas.alpha(over ? Canvas.lerp(fill, 0xFFFFFFFF, 0.15f) : fill, a));
    c.textCentered(label, x + w / 2, y + 8, 1f, Canvas.alpha(Style.TEXT, a), false);
    menuHits.add(new Hit(x, y, w, 16, action));
  }

  /** Requests an export of the clip. */
  private void export(final Entry e) {
    dev.frameback.export.Exports.request(e.file, new LibraryScreen(parent));
  }

  /** Whether this card's clip is the one exporting right now. */
  private static boolean exportingNow(final Entry e) {
    final ExportJob job = ExportJob.current();
    // Matched by path, so a card's badge follows its own clip's job.
    return job != null && job.clipFile().equals(e.file);
  }

  /** Dev hook: select the first two entries. */
  public void devSelectFirst() {
    final java.util.List<Entry> list = entries;
    if (list == null) return;
    selecting = true;
    for (int i = 0; i < Math.min(2, list.size()); i++) selected.add(list.get(i).file);
  }

  /** Dev hook: share the first clip. */
  public void devShareFirst() {
    final java.util.List<Entry> list = entries;
    if (list == null || list.isEmpty()) return;
    FramebackClient.LOGGER.info("[dev] share test: sharing {} from the library", list.get(0).file.getFileName());
    dev.frameback.export.Share.share(list.get(0).file, mp4(list.get(0)));
  }

  /** Dev hook: open the export-size menu on the first card. */
  public void devOpenExportMenu() {
    final java.util.List<Entry> list = entries;
    if (list != null && !list.isEmpty()) openExportMenu(list.get(0));
  }

  /** Dev hook: queue one export at the configured size. */
  public void devQueue(final int i) {
    menuFor = null;
    dev.frameback.export.Exports.export(entries.get(i).file,
        dev.frameback.FramebackConfig.get().exportSize, new LibraryScreen(parent), false);
  }

  /** Dev hook: undo a queued export. */
  public void devUnqueue(final int i) {
    dev.frameback.export.Exports.cancel(entries.get(i).file);
  }

  /** Dev hook: export the first clip and render the queue right away. */
  public boolean devExportFirst() {
    final java.util.List<Entry> list = entries;
    if (list == null || list.isEmpty()) return false;
    export(list.get(0));
    dev.frameback.export.Exports.renderAll(new LibraryScreen(parent));
    return true;
  }

  private static Path mp4(final Entry e) {
    return dev.frameback.export.Exports.output(e.file,
        dev.frameback.FramebackConfig.SizeTarget.QUALITY);
  }

  /**
   * Queues exports for the selection and leaves selection mode.
   * Already-exported clips aren't queued again.
   */
  private void exportSelected() {
    final java.util.List<Path> toRender = new java.util.ArrayList<>();
    int ready = 0;
    for (final Path p : selected) {
      // Only the QUALITY mp4 counts as already exported; the smaller sizes don't.
      if (Files.exists(dev.frameback.export.Exports.output(p,
          dev.frameback.FramebackConfig.SizeTarget.QUALITY))) {
        ready++;
      } else {
        toRender.add(p);
      }
    }
    dev.frameback.export.Exports.requestAll(toRender);
    final String detail = toRender.isEmpty()
        ? Component.translatable("frameback.library.all_have_mp4").getString()
        : Component.translatable(minecraft.level != null && !ReplaySession.active()
        ? "frameback.export.queued.leave" : "frameback.export.queued.next").getString();
    dev.frameback.ui.Island.show(true,
        Component.translatable("frameback.library.queued_n", toRender.size()), detail);
    selecting = false;
    selected.clear();
  }

  /** Pulls selected clips back out of the queue. */
  private void unqueueSelected() {
    int n = 0;
    for (final Path p : selected) {
      if (dev.frameback.export.Exports.isQueued(p)) {
        dev.frameback.export.Exports.cancel(p);
        n++;
      }
    }
    // The count covers only clips that were really queued.
    dev.frameback.ui.Island.show(true,
        Component.translatable("frameback.library.unqueued_n", n), "");
    selecting = false;
    selected.clear();
  }

  private void deleteSelected() {
    // Iterates a copy because delete() replaces entries.
    for (final Entry e : new java.util.ArrayList<>(entries)) {
      if (selected.contains(e.file)) {
        delete(e);
      }
    }
    selecting = false;
    selected.clear();
  }

  private void delete(final Entry e) {
    try {
      Files.deleteIfExists(mp4(e));
      Files.deleteIfExists(dev.frameback.edit.EditList.fileFor(e.file));
      Files.deleteIfExists(e.file.resolveSibling(e.file.getFileName().toString().replace(".fbclip", ".fbstrip")));
      Files.deleteIfExists(dev.frameback.export.Share.sidecar(e.file));
      // The clip goes last. If any delete throws, the method returns before the texture, the star
      // and the card are touched, so the card stays.
      Files.deleteIfExists(e.file);
    } catch (final IOException ex) {
      FramebackClient.LOGGER.warn("Frameback: couldn't delete {}", e.file, ex);
      return;
    }
    // Released only after a successful delete, since the card stays on failure.
    if (e.texture != null) {
      minecraft.getTextureManager().release(e.texture);
    }
    // Drop the star with the clip.
    FramebackConfig.get().favorites.remove(e.file.getFileName().toString());
    FramebackConfig.get().save();
    deleted.add(e.file);
    // A new list rather than an edit in place, since the published list may be an unmodifiable
    // copy.
    final java.util.List<Entry> next = new java.util.ArrayList<>(entries);
    next.remove(e);
    entries = next;
  }

  private void toggleFavorite(final Entry e) {
    final List<String> favs = FramebackConfig.get().favorites;
    final String name = e.file.getFileName().toString();
    if (!favs.remove(name)) {
      favs.add(name);
    }
    FramebackConfig.get().save();
  }

  /**
   * In-place rename: clicking a card's name makes it an edit field. The
   * library is never a modal — you can still feel where you were.
   */
  private Entry renamingEntry;
  private String renaming;

  public boolean mouseScrolled(final double mx, final double my, final double sx, final double sy) {
    // 40px per wheel notch; the range is clamped on the next render.
    scroll.target -= (float) sy * 40f;
    return true;
  }

  @Override
  public boolean keyPressed(final KeyEvent event) {
    if (renamingEntry != null) {
      switch (event.key()) {
        case GLFW.GLFW_KEY_ESCAPE -> finishRename(false);
        case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> finishRename(true);
        case GLFW.GLFW_KEY_BACKSPACE -> {
          if (!renaming.isEmpty()) {
            // Removes a whole code point, so a character outside the BMP isn't split in half.
            renaming = renaming.substring(0, renaming.offsetByCodePoints(renaming.length(), -1));
          }
        }
        default -> {
          // Printable input arrives as a char event; swallow the key so
          // nothing — not even Esc's screen-close — leaks through mid-edit.
        }
      }
      // Every key is consumed while renaming, so none reaches the screen's own handling.
      return true;
    }
    // Esc closes an open card menu before it closes the library.
    if (event.key() == GLFW.GLFW_KEY_ESCAPE && (moreFor != null || menuFor != null)) {
      moreFor = null;
      menuFor = null;
      return true;
    }
    return super.keyPressed(event);
  }

  @Override
  public boolean charTyped(final CharacterEvent event) {
    return typed(event.codepointAsString());
  }

  /** Appends printable input to the name being edited, up to 48 chars. */
  private boolean typed(final String s) {
    if (renamingEntry != null && !s.isEmpty() && !Character.isISOControl(s.charAt(0))) {
      // The cap is checked before appending and counts UTF-16 units.
      if (renaming.length() < 48) {
        renaming += s;
      }
      return true;
    }
    return false;
  }

  private void finishRename(final boolean keep) {
    if (keep && renamingEntry != null) {
      // A name that strips to empty removes the stored name, so the title falls back to recording,
      // server or singleplayer.
      final String name = renaming.strip();
      final String key = renamingEntry.file.getFileName().toString();
      if (name.isEmpty()) {
        FramebackConfig.get().clipNames.remove(key);
      } else {
        FramebackConfig.get().clipNames.put(key, name);
      }
      FramebackConfig.get().save();
    }
    renamingEntry = null;
    renaming = null;
  }

  /** Dev hook: start playback of the first entry from a smoke test. */
  public boolean devPlayFirst() {
    final List<Entry> list = entries;
    if (list == null || list.isEmpty()) return false;
    play(list.get(0));
    return true;
  }

  private void play(final Entry e) {
    leaveThen(() -> {
      try {
        // The clip is read before leaving the world, so a clip that can't be read leaves the
        // player where they were.
        final Clip clip = ClipReader.read(e.file);
        if (minecraft.level != null) minecraft.disconnectWithProgressScreen();
        ReplaySession.start(clip, new TitleScreen());
      } catch (final IOException ex) {
        FramebackClient.LOGGER.error("Frameback: couldn't open clip {}", e.file, ex);
      }
    });
  }

  /**
   * The single gate for every "leave this world to look at something" verb:
   * on a server it asks first, and remembers the server for a rejoin.
   */
  private void leaveThen(final Runnable open) {
    if (!Rejoin.onServer(minecraft)) {
      open.run();
      return;
    }
    final String name = minecraft.getCurrentServer() == null
        ? "" : minecraft.getCurrentServer().name;
    minecraft.gui.setScreen(new ConfirmScreen(yes -> {
      if (!yes) {
        // Cancel returns to this library rather than to a blank screen.
        minecraft.gui.setScreen(this);
        return;
      }
      // Remembered only after the user agrees, and before the world is left.
      Rejoin.remember(minecraft);
      open.run();
    },
        Component.translatable("frameback.library.leave.title"),
        Component.translatable("frameback.library.leave.message", name),
        Component.translatable("frameback.library.leave.yes"),
        CommonComponents.GUI_CANCEL));
  }

  /**
   * The share chip's word, in state order: preparing or uploading with a
   * percentage, waiting on an export, then the ready action.
   */
  private static String shareLabel(final Entry e) {
    final float p = dev.frameback.export.Share.progress(e.file);
    if (p >= 0) {
      return Component.translatable(
          dev.frameback.export.Share.preparing() ? "frameback.library.share.preparing"
              : "frameback.library.share.uploading", Math.round(p * 100)).getString();
    }
    if (dev.frameback.export.Share.waitingForExport(e.file)) {
      return t(dev.frameback.export.Exports.isQueued(e.file) ? "share.waiting" : "share.rendering");
    }
    return t(dev.frameback.export.Share.shared(e.file) != null ? "share.copy" : "share");
  }

  private void openFolder() {
    try {
      Files.createDirectories(dev.frameback.export.Exports.dir());
      // Not opened in the dev client.
      if (!Boolean.getBoolean("frameback.dev")) {
        Util.getPlatform().openPath(dev.frameback.export.Exports.dir());
      }
    } catch (final IOException ex) {
      FramebackClient.LOGGER.warn("Frameback: couldn't open exports folder", ex);
    }
  }

  @Override
  public void removed() {
    final List<Entry> list = entries;
    if (list != null) {
      // Thumbnail textures are per-screen; this screen, if shown again, or the next one decodes
      // them again from READ.
      for (final Entry e : list) {
        if (e.texture != null) {
          minecraft.getTextureManager().release(e.texture);
          e.texture = null;
          final Read r = READ.get(e.file);
          if (r != null) e.thumbPng = r.thumbPng();
        }
      }
    }
  }

  @Override
  public void onClose() {
    minecraft.gui.setScreen(parent);
  }

  // ── helpers ───────────────────────────────────────────────────────

  private static long modified(final Path p) {
    try {
      return Files.getLastModifiedTime(p).toMillis();
    } catch (final IOException e) {
      // An unreadable time becomes 0, which sorts such files last and matches only cache entries
      // stored with 0.
      return 0;
    }
  }

  private static String formatLength(final long ms) {
    // Rounded to the nearest second, negatives shown as 0:00. For example, 65 499 ms gives "1:05".
    final long s = Math.max(0, Math.round(ms / 1000.0));
    return String.format("%d:%02d", s / 60, s % 60);
  }

  private static String ellipsize(final Canvas c, String s, final float maxW) {
    if (c.width(s, 1f) <= maxW) return s;
    while (s.length() > 1 && c.width(s + "…", 1f) > maxW) {
      s = s.substring(0, s.length() - 1);
    }
    return s + "…";
  }
}
