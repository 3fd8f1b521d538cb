/*
 * Draws a settings card over the game and handles its clicks. init builds the option rows with one
 * hint string each and, on first run only, the four shortcut buttons. loadLatest turns the
 * thumbnail inside the most recently modified clip archive into a registered texture, and removed
 * releases it. Each frame, extractRenderState lays out the header, hero, two-column rows, hint
 * strip and buttons from panelW, panelH, panelX and panelY, and mouseClicked recomputes the same
 * geometry to hit-test, so the two must change together. Row setters write into the shared config
 * through change, which saves at once.
 */
package dev.frameback.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.Keys;
import dev.frameback.clip.ClipFormat;
import dev.frameback.clip.ClipWriter;
import dev.frameback.export.BlurPresets;
import dev.frameback.export.Exports;
import dev.frameback.export.FfmpegEncoder;
import dev.frameback.record.Recorder;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Backdrop;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Island;
import dev.frameback.ui.Theme;
import dev.frameback.ui.render.Spring;
import dev.frameback.ui.widget.Dropdown;
import dev.frameback.ui.widget.Row;
import dev.frameback.ui.widget.StepperRow;
import dev.frameback.ui.widget.Style;
import dev.frameback.ui.widget.ToggleRow;
import dev.frameback.ui.widget.Ui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.lwjgl.system.MemoryUtil;

/**
 * The quick settings screen.
 *
 * <p>Shows the newest clip and the recording state, the main options in two columns, and shortcut
 * buttons. Config values are saved as soon as they change. The screen is a frosted card over the
 * backdrop, drawn on the shared canvas.
 */
public final class QuickSettingsScreen extends Screen {
	/**
	 * The screen restored by onClose once no dropdown is open.
	 */
	private final Screen parent;
	private final FramebackConfig config = FramebackConfig.get();
	private final Anim.Clock clock = new Anim.Clock();
	/**
	 * Starts at 0 and is aimed at 1 every frame; its clamped value fades the whole card and slides
	 * it up from 12 px lower.
	 */
	private final Spring open = Anim.bouncy(0f);

	// The loaded thumbnail texture for the newest clip, and when it was recorded.
	private Identifier latest;
	/**
	 * Stays null when no thumbnail was loaded, and then the "latest" line is skipped.
	 */
	private String latestWhen;

	/**
	 * Kept parallel to tips by add: tips.get(i) is the hint for rows.get(i), which render relies
	 * on when it looks up the hovered row.
	 */
	private final List<Row> rows = new ArrayList<>();
	/** One `.tip` line per row, shown in the hint strip while that row is hovered. */
	private final List<String> tips = new ArrayList<>();
	/**
	 * Filled only once, because init runs again on resize and on return from child screens;
	 * refilling would duplicate entries and reset the hover springs.
	 */
	private final List<Button> buttons = new ArrayList<>();
	/**
	 * Seconds accumulated from clock ticks; drives the pulsing recording dot.
	 */
	private float time;

	/** Bounds of the hero's resume link, set each frame; resumeX is negative while it is hidden. */
	private float resumeX = -1, resumeY, resumeW;

	/**
	 * hover is a per-button spring easing between 0 and 1, used for the colour blend and the
	 * growth.
	 */
	private record Button(String label, Runnable action, Spring hover) {}

	/**
	 * @param parent the screen to return to
	 */
	public QuickSettingsScreen(Screen parent) {
		super(Component.translatable("frameback.quick.title"));
		this.parent = parent;
	}

	/**
	 * Prefixes the key, so t("length") resolves "frameback.quick.length".
	 */
	private static Component t(String key, Object... args) {
		return Component.translatable("frameback.quick." + key, args);
	}

	@Override
	protected void init() {
		// removed clears latest, so coming back from a child screen reloads the thumbnail, while a
		// plain resize keeps the loaded one.
		if (latest == null) {
			loadLatest();
		}

		// Both lists are cleared together so the row and tip indices stay aligned after a rebuild.
		rows.clear();
		tips.clear();
		// Labels switch to minutes at 120: 90 reads "90 seconds", 120 reads "2 minutes", 300 reads
		// "5 minutes".
		add("length", new StepperRow<>(t("length"), null,
			List.of(15, 30, 60, 90, 120, 300), s -> s < 120 ? s + " seconds" : s / 60 + " minutes",
			() -> config.bufferSeconds, v -> change(() -> config.bufferSeconds = v)));
		add("instant", new ToggleRow(t("instant"), null, () -> config.instantClips, v -> {
			change(() -> config.instantClips = v);
			// Instant clips need an encoder; offer the setup when none is found.
			if (v && FfmpegEncoder.find() == null) {
				// The toggle is already saved as on before this check, so leaving the setup screen
				// keeps instant clips enabled.
				minecraft.gui.setScreen(new EncoderSetupScreen(null, this));
			}
		}));
		// A height of 2160 is labelled "4K"; any other height shows as, for example, "1080p".
		add("quality", new StepperRow<>(t("quality"), null, List.of(FramebackConfig.Resolution.values()),
			q -> q.height == 2160 ? "4K" : q.height + "p",
			() -> config.exportResolution,
			v -> change(() -> {
				// For example, picking a 1440-high export stores P1080 as the live resolution,
				// while picking 720 stores 720 for both.
				config.exportResolution = v;
				// Live capture is capped at 1080p while exports may go higher.
				config.liveResolution = v.height > 1080 ? FramebackConfig.Resolution.P1080 : v;
			})));
		add("fps", new StepperRow<>(t("fps"), null, List.of(30, 60, 120),
			f -> f + " FPS", () -> config.exportFps,
			v -> change(() -> {
				config.exportFps = v;
				// Live capture stays at or below 60: choosing 120 stores 60 here, while 30 stays
				// 30.
				config.liveFps = Math.min(60, v);
			})));
		// Each label comes from the enum name lower-cased into a translation key under "speed.".
		add("speed", new StepperRow<>(t("speed"), null, List.of(FramebackConfig.ExportSpeed.values()),
			v -> t("speed." + v.name().toLowerCase(Locale.ROOT)).getString(),
			() -> config.exportSpeed, v -> change(() -> config.exportSpeed = v)));
		// This row reads and writes BlurPresets directly instead of a config field, so it does not
		// go through change.
		add("blur", new StepperRow<>(t("blur"), null, List.of(0, 1, 2, 3),
			i -> t("blur." + i).getString(),
			// A negative level is shown as level 3.
			() -> Math.max(0, BlurPresets.level() < 0 ? 3 : BlurPresets.level()),
			BlurPresets::setLevel));
		// Only these three size targets are offered, in this order.
		add("size", new StepperRow<>(t("size"), null,
			List.of(FramebackConfig.SizeTarget.QUALITY, FramebackConfig.SizeTarget.DISCORD_10MB,
				FramebackConfig.SizeTarget.NITRO_50MB),
			v -> t("size." + v.name().toLowerCase(Locale.ROOT)).getString(),
			() -> config.exportSize, v -> change(() -> config.exportSize = v)));
		add("sound", new ToggleRow(t("sound"), null, () -> config.clipSound, v -> change(() -> config.clipSound = v)));
		// Choices are palette keys; Theme::set applies the pick rather than a config assignment
		// through change.
		add("theme", new StepperRow<>(t("theme"), null, Theme.ALL.stream().map(Theme.Palette::key).toList(),
			k -> Component.translatable("frameback.theme." + k).getString(),
			() -> config.theme, Theme::set));

		// Guards against adding the buttons again on repeat init calls.
		if (buttons.isEmpty()) {
			buttons.add(new Button(t("keys").getString(),
				() -> minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options)), Anim.bouncy(0f)));
			buttons.add(new Button(t("folder").getString(), QuickSettingsScreen::openFolder, Anim.bouncy(0f)));
			buttons.add(new Button(t("guide").getString(),
				() -> minecraft.gui.setScreen(new GuideScreen(this)), Anim.bouncy(0f)));
			buttons.add(new Button(t("more").getString(),
				() -> minecraft.gui.setScreen(new SettingsScreen(this)), Anim.bouncy(0f)));
		}
	}

	/**
	 * Appends the row and its ".tip" text in one step, keeping the two lists the same length.
	 */
	private void add(String key, Row row) {
		rows.add(row);
		tips.add(t(key + ".tip").getString());
	}

	/** Apply a change and save the config. */
	private void change(Runnable r) {
		// The mutation runs first, then the whole config is written, so each single step of a
		// stepper is saved.
		r.run();
		config.save();
	}

	/** Pull a thumbnail out of the newest saved clip, for the hero tile. */
	private void loadLatest() {
		// Returns without a texture when the clips folder or any matching clip is missing, and the
		// hero then shows the placeholder.
		Path dir = ClipWriter.clipsDir();
		if (!Files.isDirectory(dir)) {
			return;
		}
		try (Stream<Path> files = Files.list(dir)) {
			// The newest clip is the one with the largest last-modified time among files ending in
			// the clip extension.
			Optional<Path> newest = files.filter(p -> p.toString().endsWith(ClipFormat.EXTENSION))
				.max(Comparator.comparingLong(p -> p.toFile().lastModified()));
			if (newest.isEmpty()) {
				return;
			}
			// A clip is a zip archive; the thumbnail is read from its THUMB entry.
			try (ZipFile zip = new ZipFile(newest.get().toFile())) {
				ZipEntry entry = zip.getEntry(ClipFormat.THUMB);
				if (entry == null) {
					return;
				}
				byte[] png;
				try (InputStream in = zip.getInputStream(entry)) {
					png = in.readAllBytes();
				}
				// The PNG bytes are copied into natively allocated memory for NativeImage.read,
				// and the buffer is freed in finally even when decoding throws.
				ByteBuffer buf = MemoryUtil.memAlloc(png.length);
				NativeImage image;
				try {
					buf.put(png).flip();
					image = NativeImage.read(buf);
				} finally {
					MemoryUtil.memFree(buf);
				}
				// A fixed id, so each load registers under the same name, which removed releases.
				latest = Identifier.fromNamespaceAndPath("frameback", "quick/latest");
				minecraft.getTextureManager().register(latest, new DynamicTexture(() -> "Frameback latest clip", image));
				// Formats the file time in the system zone as an abbreviated month, the day, and
				// 24-hour time.
				latestWhen = DateTimeFormatter.ofPattern("MMM d, HH:mm").format(
					LocalDateTime.ofInstant(Instant.ofEpochMilli(newest.get().toFile().lastModified()),
						ZoneId.systemDefault()));
			}
		} catch (IOException | RuntimeException e) {
			// Failures are only logged at debug level; the hero falls back to the placeholder
			// whenever no texture was registered.
			FramebackClient.LOGGER.debug("Frameback: no thumbnail for the settings", e);
		}
	}

	@Override
	public void removed() {
		// Frees the texture and nulls the field so the next init loads a fresh thumbnail.
		if (latest != null) {
			minecraft.getTextureManager().release(latest);
		}
		latest = null;
	}

	/** Opens the export folder, creating it first, for the "Open folder" button. */
	private static void openFolder() {
		try {
			// The folder is created first so openPath is given a path that exists; a failure here
			// is logged and nothing opens.
			Files.createDirectories(Exports.dir());
			// The file manager is not opened when frameback.dev is set.
			if (!Boolean.getBoolean("frameback.dev")) {
				Util.getPlatform().openPath(Exports.dir());
			}
		} catch (IOException e) {
			FramebackClient.LOGGER.warn("Frameback: couldn't open the videos folder", e);
		}
	}

	// -- Layout (shared by render and click). ---------------------------------------------------

	private static final float PANEL_W = 420f, HEADER = 32f, HERO = 74f, ROW = 24f, GAP = 8f, BUTTON_H = 20f;

	/**
	 * On narrow windows the card leaves 8 px on each side.
	 */
	private float panelW() {
		return Math.min(PANEL_W, width - 16);
	}

	private float panelH() {
		// Fixed allowances for the hint strip, the button row and bottom padding follow the rows;
		// with 9 rows this gives 32 + 74 + 8 + 120 + 60 = 294.
		return HEADER + HERO + GAP + rowsH() + 26f + 20f + 14f;
	}

	private float rowsH() {
		// Rounds up to whole lines of two: 9 rows give (9 + 1) / 2 = 5 lines, so 120 px.
		return ((rows.size() + 1) / 2) * ROW;
	}

	private float panelX() {
		return (width - panelW()) / 2f;
	}

	private float panelY() {
		// Clamped at 4 so the top stays visible when the card is taller than the window; the
		// bottom can then run off-screen.
		return Math.max(4f, (height - panelH()) / 2f);
	}

	// -- Render. -------------------------------------------------------------------------------

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		super.extractRenderState(g, mouseX, mouseY, delta);

		// Frame time since the previous tick, shared by every spring and the pulse below.
		float dt = clock.tick();
		time += dt;
		// Setting the target every frame keeps the card opening even after init rebuilds.
		open.target = 1f;
		open.update(dt);

		// Sync the widget styles with the active theme.
		Theme.applyStyle();
		float a = Anim.clamp01(open.value);
		float pw = panelW();
		float ph = panelH();
		float px = panelX();
		// At a = 0 the card sits 12 px lower and rises as the spring reaches 1.
		float py = panelY() + (1f - a) * 12f;
		// Bundles mouse position, frame time, alpha and clock for the row widgets' hover and
		// drawing.
		Ui ui = new Ui(mouseX, mouseY, dt, a, time);

		// begin is paired with end in the finally block so a throw while drawing still closes the
		// canvas.
		Canvas c = Canvas.begin(g);
		try {
			// The backdrop behind the card, which the card frosts.
			Backdrop.tick();
			Backdrop.draw(c, 0, 0, width, height, a);

			// The card.
			Backdrop.frost(c, px, py, pw, ph, 18f, 0, 0, width, height, a);
			c.text(title.getString(), px + 16f, py + 17f, 1.5f, Canvas.alpha(Style.TEXT, a), false);
			// The same 18 px square is hit-tested in mouseClicked, from px + pw - 26 to px + pw -
			// 8.
			boolean overClose = ui.over(px + pw - 26f, py + 8f, 18f, 18f);
			c.rect(px + pw - 26f, py + 8f, 18f, 18f, 9f, Canvas.alpha(overClose ? Style.CONTROL_HOVER : Style.CONTROL, a));
			c.textCentered("\u2715", px + pw - 17f, py + 17f, 1f, Canvas.alpha(Style.TEXT, a), false);

			float hx = px + 12f, hy = py + HEADER, hw = pw - 24f;

			// Hero: the newest clip and the recording state.
			c.rect(hx, hy, hw, HERO - 6f, 12f, Canvas.alpha(Style.CARD, a));
			// 99.55556 is 56 × 16 ÷ 9, a 16:9 box 56 px tall.
			float tw = 99.55556f, th = 56f, tx = hx + 6f, ty = hy + 6f;
			if (latest != null) {
				c.image(latest, tx, ty, tw, th, ClipFormat.THUMB_W, ClipFormat.THUMB_H, a);
			} else {
				c.rect(tx, ty, tw, th, 8f, Canvas.alpha(0xFF1C1C1E, a));
				c.textCentered(t("none").getString(), tx + tw / 2f, ty + 28f, 1f, Canvas.alpha(Style.FAINT, a), false);
			}
			// Recording is on exactly when Recorder.current() returns a recorder.
			boolean on = Recorder.current() != null;
			float sx = tx + tw + 10f, sy = hy + 14f;
			// Without a loaded world the menu state is shown whatever the recorder reports.
			String state = (minecraft.level == null ? t("state.menu") : on ? t("state.on") : t("state.off")).getString();
			// A pulsing dot while recording.
			if (on) {
				// sin runs from -1 to 1, so the dot blends 0 to 50 % toward white and repeats
				// about every 1.57 s.
				c.rect(sx, sy - 3f, 6f, 6f, 3f, Canvas.alpha(Canvas.lerp(Style.ACCENT, 0xFFFFFFFF, 0.25f * (1 + (float) Math.sin(time * 4f))), a));
			}
			// The state text acts as a resume link only in a world while not recording.
			boolean off = !on && minecraft.level != null;
			// Publishes the link bounds for mouseClicked, which uses the values from the last
			// drawn frame; -1 hides it.
			resumeX = off ? sx : -1;
			resumeY = sy;
			resumeW = c.width(state, 1f);
			// The hover band is 6 px above and below sy, matching the click test.
			boolean overResume = off && mouseX >= sx && mouseX <= sx + resumeW && mouseY >= sy - 6 && mouseY <= sy + 6;
			// While recording, the text shifts 10 px right to clear the dot.
			c.text(state, sx + (on ? 10 : 0), sy, 1f, Canvas.alpha(off ? (overResume ? 0xFFFFFFFF : Style.ACCENT) : Style.TEXT, a), false);
			if (overResume) {
				c.rect(sx, sy + 5, resumeW, 1, 0, Canvas.alpha(0xFFFFFFFF, a));
			}
			c.text(t("hero.save", Keys.SAVE.getTranslatedKeyMessage(), seconds(config.bufferSeconds)).getString(),
				sx, sy + 16f, 1f, Canvas.alpha(Style.MUTED, a), false);
			c.text(t("hero.open", Keys.OPEN_CLIPS.getTranslatedKeyMessage()).getString(),
				sx, sy + 28f, 1f, Canvas.alpha(Style.MUTED, a), false);
			if (latestWhen != null) {
				c.text(t("latest", latestWhen).getString(), sx, sy + 42f, 1f, Canvas.alpha(Style.FAINT, a), false);
			}

			// The settings card: the rows in two columns.
			float cy = hy + HERO + GAP - 6f;
			// Two equal columns share the inner width minus one gap.
			float colW = (hw - GAP) / 2f;
			c.rect(hx, cy, hw, rowsH() + 4f, 12f, Canvas.alpha(Style.CARD, a));
			// Stays -1 when the mouse is over no row, which selects the general hint.
			int hovered = -1;
			for (int i = 0; i < rows.size(); i++) {
				// Even indices go left and odd ones right, two per line: row 5 lands in the right
				// column of the third line.
				float rx = hx + (i % 2) * (colW + GAP);
				float ry = cy + 2f + (i / 2) * ROW;
				if (ui.over(rx, ry, colW, ROW)) {
					hovered = i;
				}
				rows.get(i).render(c, rx, ry, colW, ui);
			}

			// The hint strip: the hovered row's tip, or the general hint.
			String hint = hovered >= 0 ? tips.get(hovered) : t("hint").getString();
			// Wrap to the strip width; newlines in the tip start new lines. At most two lines are shown.
			List<String> lines = new ArrayList<>();
			for (String part : hint.split("\n")) {
				StringBuilder line = new StringBuilder();
				for (String word : part.split(" ")) {
					String next = line.isEmpty() ? word : line + " " + word;
					// A word wider than the strip stays alone on its own line, because a line is
					// only broken when it already holds text.
					if (c.width(next, 1f) > hw - 16f && !line.isEmpty()) {
						lines.add(line.toString());
						line = new StringBuilder(word);
					} else {
						line = new StringBuilder(next);
					}
				}
				// The last line of each part is always added, so an empty part yields an empty
				// line.
				lines.add(line.toString());
			}
			// A single line is drawn 5 px lower so it sits centred in the strip.
			float tipY = cy + rowsH() + (lines.size() > 1 ? 12 : 17);
			// Lines after the second are dropped.
			for (int i = 0; i < Math.min(2, lines.size()); i++) {
				c.textCentered(lines.get(i), px + pw / 2f, tipY + i * 10, 1f,
					Canvas.alpha(hovered >= 0 ? Style.MUTED : Style.FAINT, a), false);
			}

			// The action buttons.
			float bw = (hw - GAP * (buttons.size() - 1)) / buttons.size();
			// The button row sits 12 px above the card's bottom edge.
			float by = py + ph - BUTTON_H - 12f;
			for (int i = 0; i < buttons.size(); i++) {
				Button b = buttons.get(i);
				float bx = hx + i * (bw + GAP);
				b.hover().target = ui.over(bx, by, bw, BUTTON_H) ? 1f : 0f;
				b.hover().update(dt);
				// At full hover a button grows by 1.5 px on each side and 1.5 px taller in total.
				float grow = b.hover().value * 1.5f;
				c.rect(bx - grow, by - grow / 2f, bw + grow * 2f, BUTTON_H + grow, 10f,
					Canvas.alpha(Canvas.lerp(Style.CONTROL, Style.CONTROL_HOVER, b.hover().value), a));
				c.textCentered(b.label(), bx + bw / 2f, by + 10f, 1f, Canvas.alpha(Style.TEXT, a), false);
			}

			// Drawn last so an open list covers the card.
			Dropdown.render(c, mouseX, mouseY, dt, width, height); // floats above everything
		} finally {
			c.end();
		}
	}

	/**
	 * Same wording as the length row: 60 gives "60 seconds", 120 gives "2 minutes".
	 */
	private static String seconds(int s) {
		return s < 120 ? s + " seconds" : s / 60 + " minutes";
	}

	// -- Input. --------------------------------------------------------------------------------

	@Override
	public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
		float pw = panelW();
		float ph = panelH();
		float px = panelX();
		// Unlike render, this has no opening slide offset, so hit areas match the card once the
		// spring settles.
		float py = panelY();
		double mx = e.x(), my = e.y();

		// An open list claims the next click.
		if (Dropdown.click(mx, my)) {
			return true;
		}

		if (resumeX >= 0 && mx >= resumeX && mx <= resumeX + resumeW && my >= resumeY - 6 && my <= resumeY + 6) {
			// resume reports whether recording restarted right away, which picks between the two
			// island messages.
			boolean now = Recorder.resume();
			Theme.click();
			Island.show(true, t(now ? "resumed" : "resumed.next"), "");
			return true;
		}

		// Same square as the drawn close button.
		if (mx >= px + pw - 26 && mx <= px + pw - 8 && my >= py + 8 && my <= py + 26) {
			onClose();
			return true;
		}

		float hx = px + 12f, hw = pw - 24f;
		float cy = py + HEADER + HERO + GAP - 6f;
		float colW = (hw - GAP) / 2f;
		for (int i = 0; i < rows.size(); i++) {
			float rx = hx + (i % 2) * (colW + GAP);
			float ry = cy + 2f + (i / 2) * ROW;
			// A row consumes the click only when the x lies inside its column and its own click
			// handler accepts it.
			if (mx >= rx && mx <= rx + colW && rows.get(i).click(mx, my, rx, ry, colW, e.button())) {
				Theme.click();
				return true;
			}
		}

		// Same width formula as render, so gaps between buttons are not clickable.
		float bw = (hw - GAP * (buttons.size() - 1)) / buttons.size();
		float by = py + ph - BUTTON_H - 12f;
		for (int i = 0; i < buttons.size(); i++) {
			float bx = hx + i * (bw + GAP);
			if (mx >= bx && mx <= bx + bw && my >= by && my <= by + BUTTON_H) {
				Theme.click();
				// The sound plays before the action, which may switch to another screen.
				buttons.get(i).action().run();
				return true;
			}
		}
		// Returning false lets the click fall through to any other handler.
		return false;
	}

	@Override
	public void onClose() {
		// Closing first dismisses an open dropdown and keeps this screen.
		if (Dropdown.active()) {
			Dropdown.close();
			return;
		}
		minecraft.gui.setScreen(parent);
	}
}
