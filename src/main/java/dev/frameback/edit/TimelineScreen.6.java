package dev.frameback.edit;

import dev.frameback.compat.FrameCopy;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Icon;
import dev.frameback.ui.widget.Style;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.Screen;

public final class TimelineScreen extends Screen implements ReplayHost {

	private final Montage montage;
	private double[] start = new double[0];
	private EditList[] edits = new EditList[0];
	private double total;
	private Double selMarker;
	private float viewX;
	private float viewW;
	private float panelY;
	private float panelH;
	private float toolbarY;
	private double playhead;
	private boolean playing;
	private static boolean loadingClip;
	private Path browsing;
	private FrameCopy outgoing;
	private float unit = 1.0F;
	private float k = 1.0F;
	private FrameCopy frame;
	private Montage.Part selPart;
	private Montage.Fx selFx;
	private Montage.Text selText;
	private boolean selMusic;
	private boolean typing;

	private enum Drag { NONE, SLIDER, TEXT_POS, MARKER, SCROLLBAR, NEW_CLIP, NEW_FX, NEW_TRANSITION,
		MOVE_PART, TRIM_LEFT, TRIM_RIGHT, MOVE_FX, FX_LEFT, FX_RIGHT, MOVE_TEXT, TEXT_LEFT, TEXT_RIGHT,
		PLAYHEAD, SPLIT_SIDE, SPLIT_TIMELINE, MOVE_PANEL }

	private Drag drag = Drag.NONE;
	private float[] previewRect;
	private final Map<Montage.Text, float[]> textRects = new IdentityHashMap<>();
	private boolean exportMenu;
	private boolean controlsHidden;
	private boolean moreMenu;
	private float moreX;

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
		// Fit the frame inside the panel with a 4-pixel margin on each side, limited by width or
		// height. For example, a 400×200 panel with a 1920×1080 frame gives a height-bound fw =
		// 192 × 1.777 ≈ 341 and fh = 192.
		float fw = Math.min(w - 8, (h - 8) * aspect);
		float fh = fw / aspect;
		float fx = x + (w - fw) / 2;
		float fy = y + (h - fh) / 2;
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
		double t = time();
		for (Montage.Fx e : montage.effects) {
			if (playhead < e.start || playhead > e.start + e.length) continue;
			// This local k is the 0..1 progress through the effect and hides the field of the same
			// name.
			double k = (playhead - e.start) / e.length;
			// The envelope starts at 1 and decays. At k = 1 with speed 1 it is e^-4 ≈ 0.018.
			double envelope = Math.exp(-k * 4 * e.speed);
			switch (e.type) {
				case "zoom" -> zoom += 0.12 * e.amount * envelope;
				case "zoomin" -> zoom += 0.15 * e.amount * k;
				case "shake" -> {
					shake += 0.05 * e.amount;
					swayX += Math.sin(t * 73 * e.speed) * envelope;
					swayY += Math.cos(t * 91 * e.speed) * envelope;
				}
				case "flash" -> overlays.add(new int[]{Montage.rgb(Montage.colorOf(e)), (int) (255 * Math.min(1, e.amount) * (1 - k))});
				case "fade" -> overlays.add(new int[]{Montage.rgb(Montage.colorOf(e)),
					(int) (255 * Math.min(1, e.amount) * (k < 0.5 ? k * 2 : (1 - k) * 2))});
				case "fadein" -> overlays.add(new int[]{Montage.rgb(Montage.colorOf(e)), (int) (255 * Math.min(1, e.amount) * (1 - k))});
				case "fadeout" -> overlays.add(new int[]{Montage.rgb(Montage.colorOf(e)), (int) (255 * Math.min(1, e.amount) * k)});
				// Blur, vignette and bars take the strongest active value instead of summing.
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
			Montage.Part part = montage.parts.get(i);
			double into = playhead - start[i];
			double left = start[i] + edits[i].outputLength() - playhead;
			if (into < 0 || left < 0) continue;
			if (part.fadeIn > 0 && into < part.fadeIn) overlays.add(new int[]{0, (int) (255 * (1 - into / part.fadeIn))});
			if (part.fadeOut > 0 && left < part.fadeOut) overlays.add(new int[]{0, (int) (255 * (1 - left / part.fadeOut))});
		}
		// 转场：作用于切点前后各半段
		for (int i = 0; i + 1 < montage.parts.size(); i++) {
			Montage.Part part = montage.parts.get(i);
			// Transitions span half their length on each side of the cut, and k rises to 1 at the
			// cut. With transitionMs 400, a playhead 50 before the cut gives k = 1 − 50/200 =
			// 0.75.
			double half = part.transitionMs / 2.0;
			double d = Math.abs(playhead - start[i + 1]);
			if (part.transition == null || d > half) continue;
			float k = (float) (1 - d / half);
			boolean out = playhead < start[i + 1]; // 还在切点之前
			int dirX = switch (part.direction) { case "right" -> 1; case "left" -> -1; default -> 0; };
			int dirY = switch (part.direction) { case "down" -> 1; case "up" -> -1; default -> 0; };
			switch (part.transition) {
				// Fade only acts after the cut, where the outgoing frame is drawn over the new one
				// with alpha k.
				case "fade" -> { if (!out) fadeFrom = Math.max(fadeFrom, k); }
				case "black" -> overlays.add(new int[]{0, (int) (255 * k)});
				case "flash" -> overlays.add(new int[]{0xFFFFFF, (int) (255 * k)});
				case "slide", "wipe" -> { // 整体推开画面，没有真正的遮罩裁剪
					// The sign flips at the cut, so the picture is pushed away before it and
					// returns from the other side after it. slideX and slideY are assigned, not
					// added, so a later transition overrides an earlier one.
					double reach = (part.transition.equals("slide") ? 0.5 : 0.1) * k * (out ? 1 : -1);
					slideX = reach * dirX;
					slideY = reach * dirY;
				}
				case "zoom" -> zoom += 0.3 * k;
				case "circle", "pixel" -> overlays.add(new int[]{0, (int) (255 * k * 0.7f)});
			}
		}
		// The cap keeps the combined shake from pushing the image too far off frame.
		shake = Math.min(0.15, shake);

		// 以中心缩放，再叠加晃动与推移偏移
		double scale = 1 + zoom + shake * 2;
		float iw = (float) (fw * scale);
		float ih = (float) (fh * scale);
		// (fw − iw)/2 is negative once scaled, which recentres the image. Sway is clamped to [−1,
		// 1] before scaling by shake.
		float ox = (float) ((fw - iw) / 2 + Math.max(-1, Math.min(1, swayX)) * shake * fw * 0.8 + slideX * fw);
		float oy = (float) ((fh - ih) / 2 + Math.max(-1, Math.min(1, swayY)) * shake * fh * 0.8 + slideY * fh);
		// The clip keeps the enlarged image, overlays and texts inside the frame box until
		// endScissor.
		c.scissor(fx, fy, fx + fw, fy + fh);
		c.image(frame.id(), fx + ox, fy + oy, iw, ih, frame.width(), frame.height(), 1);
		if (fadeFrom > 0 && outgoing != null && outgoing.has())
			c.image(outgoing.id(), fx + ox, fy + oy, iw, ih, outgoing.width(), outgoing.height(), fadeFrom);
		if (blur > 0) { // 用四层小错位的半透明画面叠出模糊
			float r = fw * 0.004f * blur * 3;
			for (int i = 0; i < 4; i++) {
				double ang = i * Math.PI / 2 + Math.PI / 4;
				c.image(frame.id(), fx + ox + (float) Math.cos(ang) * r, fy + oy + (float) Math.sin(ang) * r, iw, ih,
					frame.width(), frame.height(), 0.3f);
			}
		}
		if (vignette > 0) {
			// Alpha goes in the top byte with black colour. Vignette 1 gives 0.55 × 255 = 140.
			int edge = (int) (Math.min(1, 0.55f * vignette) * 255) << 24;
			c.rect(fx, fy, fw, fh * 0.3f, 0, edge, 0);
			c.rect(fx, fy + fh * 0.7f, fw, fh * 0.3f, 0, 0, edge);
		}
		if (letterbox > 0) {
			// Each bar is capped at 40% of the frame height.
			float bh = fh * Math.min(0.4f, 0.12f * letterbox);
			c.rect(fx, fy, fw, bh, 0, 0xFF000000);
			c.rect(fx, fy + fh - bh, fw, bh, 0, 0xFF000000);
		}
		// 环境氛围：画在叠加遮罩之下
		Montage.Ambience amb = montage.ambience;
		if (amb.tint >= 0 && amb.tintAmount > 0)
			c.rect(fx, fy, fw, fh, 0, (int) (amb.tintAmount * 0.6f * 255) << 24 | amb.tint);
		if (amb.brightness != 0)
			c.rect(fx, fy, fw, fh, 0, (int) (Math.abs(amb.brightness) * (amb.brightness > 0 ? 0.35f : 0.6f) * 255) << 24
				| (amb.brightness > 0 ? 0xFFFFFF : 0));
		for (int[] o : overlays)
			if (o[1] > 0) c.rect(fx, fy, fw, fh, 0, Math.min(255, o[1]) << 24 | o[0]);
		// 文字：绘制并记录点击区域
		textRects.clear();
		for (Montage.Text tx : montage.texts) {
			if (playhead < tx.start || playhead > tx.start + tx.length) continue;
			// An empty text is drawn as a space so its box keeps a clickable width.
			String shown = tx.text.isEmpty() ? " " : tx.text;
			float ts = Math.max(1, fh / 140f * tx.size);
			float cx = fx + fw * tx.x;
			float cy = fy + fh * tx.y;
			float tw = c.width(shown, ts);
			// unit × ts is rounded to a whole number of at least 1, then scaled back. With unit 2
			// and ts 1.3 this gives 9 × 3 / 2 = 13.5.
			float th = 9 * Math.max(1, Math.round(unit * ts)) / unit; // 框跟着字号走
			textRects.put(tx, new float[]{cx - tw / 2 - 3, cy - th / 2 - 2, tw + 6, th + 4});
			if (tx == selText) c.ring(cx - tw / 2 - 3, cy - th / 2 - 2, tw + 6, th + 4, 3, 0x88FFFFFF, 0x88FFFFFF);
			c.textCentered(shown + (typing && tx == selText && System.currentTimeMillis() / 500 % 2 == 0 ? "_" : ""),
				cx, cy, ts, 0xFF000000 | tx.color, true);
		}
		// 拖动文字且正好居中时画辅助线
		if (drag == Drag.TEXT_POS && selText != null) {
			// The guide shows only when the position is exactly 0.5.
			if (selText.x == 0.5f) c.rect(fx + fw / 2 - 0.5f, fy, 1, fh, 0, 0xAAFF4F6D);
			if (selText.y == 0.5f) c.rect(fx, fy + fh / 2 - 0.5f, fw, 1, 0, 0xAAFF4F6D);
		}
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
		// Monotonic seconds, used only as the shake phase.
		return System.nanoTime() / 1E09;
	}

	private void drawToolbar(Canvas c) {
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
		// This is captured before right is reassigned so the lambda anchors the menu at this
		// button. Opening it closes the export menu.
		float moreRight = right;
		right = iconButton(c, Icon.MORE, right, y, moreMenu ? Style.CONTROL_HOVER : Style.CONTROL, true,
			t("more"), () -> { moreMenu = !moreMenu; moreX = moreRight; exportMenu = false; }) - 4;

		right = iconButton(c, Icon.FLAG, right, y, Style.CONTROL, !montage.parts.isEmpty(),
			t("marker.tip"), this::toggleMarker) - 10;
		float groupRight = right; // 上下文按钮组的右缘，用来画分隔线
		// 按当前选中的对象显示对应操作
		if (selMarker != null) {
			right = button(c, Icon.TRASH, t("marker.delete"), right, y, 0xFF5A2328, true, this::deleteMarker) - 4;
		} else if (selPart != null) {
			int i = indexOf(selPart);
			// The speed comes from the first row's third value, or 1 when there are no rows.
			float speed = selPart.rows.isEmpty() ? 1 : (float) selPart.rows.get(0)[2];
			right = button(c, Icon.TRASH, t("delete"), right, y, 0xFF5A2328, true, this::deleteSelected) - 4;
			right = button(c, Icon.GAUGE, fmt(speed), right, y, Style.CONTROL, true, () -> cycleSpeed(speed)) - 4;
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
				// before() must run ahead of the change and changed() after it.
				before();
				montage.music = null;
				selMusic = false;
				changed();
			}) - 4;
			right = button(c, Icon.MUSIC, t("music.change"), right, y, Style.CONTROL, true, this::pickMusic) - 4;
		}
		// The divider appears only when context buttons moved right leftward.
		if (right < groupRight) c.rect(groupRight + 4.5f, y + 3, 1, 10, 0, Style.HAIRLINE); // 工具区 | 操作区
	}
}
