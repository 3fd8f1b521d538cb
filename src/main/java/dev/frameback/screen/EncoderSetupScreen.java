/*
 * A modal panel offers to download the video encoder build for this platform, shows progress while
 * a background thread installs it, and then either starts exporting the waiting clip, switches to
 * a done state or returns to the previous screen. One State field drives everything: boxHeight,
 * body and buttons read it to size and word the panel, and mouseClicked reads it to route clicks.
 * download moves it to DOWNLOADING, then to FAILED or a follow-up step. The worker thread writes
 * state, progress and error, and the render thread reads them each frame.
 */
package dev.frameback.screen;

import dev.frameback.FramebackClient;
import dev.frameback.export.ExportJob;
import dev.frameback.export.FfmpegInstaller;
import dev.frameback.replay.Clip;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.render.Spring;
import dev.frameback.ui.widget.Style;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The opt-in prompt for the video encoder, presented as a Canvas panel rather than a
 * vanilla screen. Serves both "install it to export" and "install it, we need it"
 * (required mode).
 */
public final class EncoderSetupScreen extends Screen {
	private final Clip clip; // The clip awaiting encode; null when there is none.
	private final Screen returnTo;
	private final boolean required;

	private enum State { ASK, DOWNLOADING, FAILED, UNSUPPORTED, DONE }

	/**
	 * Null when no build exists for this platform; the constructor maps that to UNSUPPORTED, so
	 * the ASK branch of body can call build.size() without a null check.
	 */
	private final FfmpegInstaller.Build build = FfmpegInstaller.forThisPlatform();
	private final Spring open = Anim.bouncy(0f);
	private final Spring bar = Anim.smooth(0f);
	/**
	 * One spring per button slot, indexed like the array from buttons(), which holds at most two
	 * labels.
	 */
	private final Spring[] hover = { Anim.bouncy(0f), Anim.bouncy(0f) };
	private final Anim.Clock clock = new Anim.Clock();
	/**
	 * Volatile because the download thread writes these three fields while rendering reads them.
	 */
	private volatile State state;
	private volatile double progress;
	private volatile String error = "";
	private float time;

	public EncoderSetupScreen(Clip clip, Screen returnTo) {
		this(clip, returnTo, false);
	}

	private EncoderSetupScreen(Clip clip, Screen returnTo, boolean required) {
		super(Component.translatable(required ? "frameback.encoder.required.title" : "frameback.encoder.title"));
		this.clip = clip;
		this.returnTo = returnTo;
		this.required = required;
		this.state = build == null ? State.UNSUPPORTED : State.ASK;
	}

	public static EncoderSetupScreen required(Screen returnTo) {
		return new EncoderSetupScreen(null, returnTo, true);
	}

	/**
	 * While {@code -Dframeback.dev.noSystemFfmpeg=true} is set this skips the prompt,
	 * takes a screenshot and starts the download straight away.
	 */
	@Override
	protected void init() {
		// Only acts in ASK, so a later init call after the download has begun does not start a
		// second one.
		if (Boolean.getBoolean("frameback.dev.noSystemFfmpeg") && state == State.ASK) {
			// Queued on the client executor, so the screenshot and the download run after init
			// returns.
			minecraft.execute(() -> {
				Screenshot.grab(minecraft.gameDirectory, minecraft.gameRenderer.mainRenderTarget(), msg -> {});
				download();
			});
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		super.extractRenderState(g, mouseX, mouseY, delta);
		float dt = clock.tick();
		time += dt;
		// The target is set to 1 every frame, so the panel eases in from a scale of 0.92 to 1.0
		// (at open 0.5, s is 0.96) while the alpha is clamped to the 0–1 range.
		open.target = 1f;
		open.update(dt);
		bar.target = (float) progress;
		bar.update(dt);
		float a = Anim.clamp01(open.value);

		float w = 260f, h = boxHeight();
		float s = 0.92f + 0.08f * open.value;
		// Centres the scaled box; with a width of 400 and s at 1, x is (400 − 260) / 2 = 70.
		float x = (width - w * s) / 2f, y = (height - h * s) / 2f;
		w *= s; h *= s;

		Canvas c = Canvas.begin(g);
		try {
			c.glass(x, y, w, h, 20f, a);
			c.textCentered(title.getString(), x + w / 2f, y + 20, 1.5f, Canvas.alpha(Style.TEXT, a), false);

			float ty = y + 42f;
			for (String line : wrap(c, body(), w - 32f)) {
				c.textCentered(line, x + w / 2f, ty, 1f, Canvas.alpha(Style.MUTED, a), false);
				ty += 11f;
			}

			// The button row sits 34 px above the bottom edge and is 20 px tall. mouseClicked
			// repeats this geometry at full scale.
			float by = y + h - 34f;
			if (state == State.DOWNLOADING) {
				float bw = w - 40f, bx = x + 20f;
				c.rect(bx, by + 4, bw, 6, 3, Canvas.alpha(0x33FFFFFF, a));
				// A minimum width of 6 keeps the rounded fill visible at 0%. The text below shows
				// raw progress, while the bar follows the smoothed value.
				c.rect(bx, by + 4, Math.max(6f, bw * bar.value), 6, 3, Canvas.alpha(Style.ACCENT, a));
				String pct = Math.round(progress * 100) + "%";
				c.textCentered(pct, x + w / 2f, by + 20, 1f, Canvas.alpha(Style.TEXT, a), false);
			} else {
				String[] labels = buttons();
				// Two buttons with 20 px side margins and a 12 px gap; at full scale, bw = (260 −
				// 52) / 2 = 104.
				float bw = (w - 52f) / 2f;
				for (int i = 0; i < labels.length; i++) {
					if (labels[i] == null) {
						continue;
					}
					// A row whose second label is null centres its single button.
					float bx = labels.length == 1 || labels[1] == null ? x + (w - bw) / 2f : x + 20f + i * (bw + 12f);
					boolean over = mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + 20f;
					hover[i].target = over ? 1f : 0f;
					hover[i].update(dt);
					// The lone Back button shown for UNSUPPORTED gets the plain control colour
					// instead of the accent.
					boolean primary = i == 0 && state != State.UNSUPPORTED;
					int fill = primary ? Canvas.lerp(Style.ACCENT, 0xFF409CFF, hover[i].value)
							: Canvas.lerp(Style.CONTROL, Style.CONTROL_HOVER, hover[i].value);
					float grow = hover[i].value * 1.5f;
					c.rect(bx - grow, by - grow / 2f, bw + grow * 2f, 20 + grow, 10, Canvas.alpha(fill, a));
					c.textCentered(labels[i], bx + bw / 2f, by + 10, 1f, Canvas.alpha(Style.TEXT, a), false);
				}
			}
		} finally {
			c.end();
		}
	}

	private float boxHeight() {
		if (state == State.FAILED) {
			return 200f;
		}
		return required && state == State.ASK ? 172f : 150f;
	}

	private String body() {
		return switch (state) {
			case ASK -> Component.translatable(required ? "frameback.encoder.required.ask"
					: clip == null ? "frameback.encoder.ask_live" : "frameback.encoder.ask",
					"%.0f MB".formatted(build.size() / 1e6)).getString();
			case DOWNLOADING -> Component.translatable(required ? "frameback.encoder.required.downloading"
					: "frameback.encoder.downloading").getString();
			case FAILED -> Component.translatable("frameback.encoder.failed", error).getString();
			case DONE -> Component.translatable("frameback.encoder.required.done").getString();
			case UNSUPPORTED -> Component.translatable(required ? "frameback.encoder.required.unsupported"
					: "frameback.encoder.unsupported").getString();
		};
	}

	/** Labels for the row; {@code null} means no button there. */
	private String[] buttons() {
		return switch (state) {
			case ASK -> new String[] { Component.translatable("frameback.encoder.download").getString(), notNow() };
			case FAILED -> new String[] { Component.translatable("frameback.encoder.retry").getString(), notNow() };
			case DONE -> new String[] { Component.translatable("frameback.encoder.required.go").getString(), null };
			case UNSUPPORTED -> new String[] { Component.translatable("gui.back").getString(), null };
			case DOWNLOADING -> new String[0];
		};
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
		if (state == State.DOWNLOADING) {
			return true;
		}
		// Hit testing uses the unscaled box, so it lines up with the drawn buttons only once the
		// open animation has settled at 1.
		float w = 260f, h = boxHeight();
		float x = (width - w) / 2f, y = (height - h) / 2f;
		float by = y + h - 34f, bw = (w - 52f) / 2f;
		if (e.y() < by || e.y() > by + 20f) {
			return false;
		}
		// With a single button, any click inside the row's vertical band closes the screen, even
		// one that misses the button sideways.
		if (state == State.UNSUPPORTED || state == State.DONE) {
			onClose();
			return true;
		}
		// The left button downloads in ASK and retries in FAILED; the right one starts at x + 20 +
		// bw + 12, as drawn.
		if (e.x() >= x + 20f && e.x() <= x + 20f + bw) {
			download();
			return true;
		}
		if (e.x() >= x + 32f + bw && e.x() <= x + 32f + 2f * bw) {
			onClose();
			return true;
		}
		return false;
	}

	private void download() {
		state = State.DOWNLOADING;
		progress = 0;
		Thread t = new Thread(() -> {
			try {
				// The callback's value is treated as a fraction, since rendering multiplies it by
				// 100.
				FfmpegInstaller.install(build, p -> progress = p);
				// Success is handled on the client thread, so starting the export or changing
				// screens happens there.
				minecraft.execute(() -> {
					if (clip != null) {
						ExportJob.start(clip, returnTo);
					} else if (required) {
						state = State.DONE;
					} else {
						onClose();
					}
				});
			} catch (Exception ex) {
				FramebackClient.LOGGER.warn("Frameback: encoder download failed", ex);
				// Falls back to the exception's class name when it has no message.
				error = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
				state = State.FAILED;
			}
		}, "Frameback-encoder-download");
		// As a daemon, an unfinished download does not keep the JVM running at exit.
		t.setDaemon(true);
		t.start();
	}

	private String notNow() {
		return Component.translatable(required ? "frameback.encoder.required.later" : "gui.cancel").getString();
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return state != State.DOWNLOADING;
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(returnTo);
	}

	/**
	 * Greedy word wrap: each newline starts a new line, and words are added while the line fits
	 * maxW. A single word wider than maxW still gets its own line and overflows. An empty
	 * paragraph yields an empty line.
	 */
	private static List<String> wrap(Canvas c, String text, float maxW) {
		List<String> lines = new ArrayList<>();
		for (String para : text.split("\n")) {
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ")) {
				String candidate = line.isEmpty() ? word : line + " " + word;
				if (c.width(candidate, 1f) > maxW && !line.isEmpty()) {
					lines.add(line.toString());
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(candidate);
				}
			}
			lines.add(line.toString());
		}
		return lines;
	}
}
