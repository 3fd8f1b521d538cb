package dev.frameback.export;

import com.mojang.blaze3d.platform.Window;

import dev.frameback.ui.Canvas;
import dev.frameback.ui.widget.Style;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Export progress drawn as a full-screen card. */
final class ExportOverlay extends Overlay {
	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
			float delta) {
		ExportJob j = ExportJob.current();
		// Nothing is drawn unless an export is running.
		if (j == null) return;
		Canvas c = Canvas.begin(graphics);
		try {
			// Cover the full layout and centre in what is actually visible; a fixed centre
			// misplaces the card once the aspect is changed.
			float fullW = graphics.guiWidth(), fullH = graphics.guiHeight();
			c.rect(0, 0, fullW, fullH, 0, 0xFF101014);
			Window window = Minecraft.getInstance().getWindow();
			int[] winW = new int[1], winH = new int[1];
			GLFW.glfwGetFramebufferSize(window.handle(), winW, winH);
			double gui = window.getGuiScale();
			// Framebuffer pixels turned into GUI units. For example, 1920 px at scale 3 is 640. A
			// size of 0 falls back to the full layout.
			float w = winW[0] > 0 ? Math.min(fullW, (float) (winW[0] / gui)) : fullW;
			float h = winH[0] > 0 ? Math.min(fullH, (float) (winH[0] / gui)) : fullH;
			// The middle of the visible area is measured up from the bottom. The -40 lifts the
			// card so its lines, spanning y to y+98, sit around that middle.
			float cx = w / 2, y = fullH - h + h / 2 - 40;
			// The bar is at most 320 wide and keeps 20 clear on each side.
			float bw = Math.min(320, w - 40), x = cx - bw / 2;
			boolean montage = MontageExport.active();
			// Card text may not outgrow the visible width: fit to the width first, then centre.
			line(c, Component.translatable(montage ? "frameback.montage.exporting" : "frameback.export.overlay.title").getString(),
					cx, y, 2, Style.TEXT, w);
			if (montage) line(c, MontageExport.part(), cx, y + 15, 1, Style.MUTED, w);
			// A montage's bar shows the whole reel, not one clip by itself.
			int percent = montage ? MontageExport.overall(j.progressPercent()) : j.progressPercent();
			float p = percent / 100f;
			c.rect(x, y + 26, bw, 8, 4, 0x33FFFFFF);
			// At least 8 wide, so the bar still shows at 0%.
			c.rect(x, y + 26, Math.max(8, bw * p), 8, 4, Style.ACCENT);
			line(c, percent + "%", cx, y + 48, 1.5f, Style.TEXT, w);
			// What the export is waiting on beats a dead estimate.
			String left = j.waitingForWorld() ? Component.translatable("frameback.export.overlay.waiting").getString()
					: !j.rendering() ? Component.translatable("frameback.export.overlay.preparing").getString()
					: j.finishing() ? Component.translatable("frameback.export.overlay.finishing").getString()
					: j.timeLeft();
			if (left != null) line(c, left, cx, y + 64, 1, Style.MUTED, w);
			line(c, Component.translatable("frameback.export.overlay.hint").getString(), cx, y + 84, 1, Style.FAINT, w);
			// A quiet note when the export runs in fast mode or slowly.
			if (j.fastMode()) line(c, Component.translatable("frameback.export.overlay.fast").getString(), cx, y + 98, 1, Style.MUTED, w);
			else if (j.slow()) line(c, Component.translatable("frameback.export.overlay.slow").getString(), cx, y + 98, 1, Style.MUTED, w);
		} finally {
			c.end();
		}
	}

	/** One card line: capped to the visible width, then drawn centred at the fitted scale. */
	private static void line(Canvas c, String text, float cx, float y, float scale, int color, float visible) {
		// Example: text 300 wide at scale 1 with 200 visible gives fit = 188/300 ≈ 0.63. The
		// max(1) guards empty text against dividing by zero.
		float fit = Math.min(scale, (visible - 12) / Math.max(1, c.width(text, 1)));
		c.textCentered(text, cx, y, fit, color, false);
	}
}
