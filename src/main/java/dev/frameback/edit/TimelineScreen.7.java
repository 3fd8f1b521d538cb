package dev.frameback.edit;

import dev.frameback.FramebackConfig;
import dev.frameback.export.BlurPresets;
import dev.frameback.screen.Thumbs;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.Icon;
import dev.frameback.ui.widget.Style;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The montage editor: a timeline with a ruler, a clip track, an effects track, a text track and a music
 * track, plus the menus that act on them.
 */
public final class TimelineScreen extends Screen implements ReplayHost {

	/** Hit times per clip file. */
	private static final Map<Path, List<Double>> HITS = new ConcurrentHashMap<>();

	// ---- State (multi-part) ----------------------------------------------------------------------------------

	private final Montage montage;
	/** Where each part lands on the timeline. */
	private double[] start = new double[0];
	/**
	 * This is indexed like montage.parts and start: edits[i] holds the edited output of part i.
	 */
	private EditList[] edits = new EditList[0];
	private double total;

	// ---- View (zoom/pan) -------------------------------------------------------------------------------------

	private double pxPerMs;
	private double scrollMs;
	/** Whether the whole timeline currently fits the track. */
	private boolean fit = true;
	/** A chosen marker, selected for dragging or deleting (null for none). */
	private Double selMarker;

	// ---- Layout, regions stacked from the top ------------------------------------------------------------------

	private float videoH = 36, musicH = 30;
	private float trackX, trackW, rulerY, videoY, fxY, toolbarY;

	// ---- Playhead + preview ----------------------------------------------------------------------------------

	private double playhead;

	private float k = 1;

	// ---- Selection + drag + inspector -----------------------------------------------------------------------------

	private Montage.Part selPart;
	private Montage.Fx selFx;
	private Montage.Text selText;
	private boolean selMusic;
	private float textY, musicY;

	private boolean snapping = true;

	private enum Drag {
		NONE,
		SLIDER,
		TEXT_POS,
		MARKER,
		SCROLLBAR,
		NEW_CLIP,
		NEW_FX,
		NEW_TRANSITION,
		MOVE_PART,
		TRIM_LEFT,
		TRIM_RIGHT,
		MOVE_FX,
		FX_LEFT,
		FX_RIGHT,
		MOVE_TEXT,
		TEXT_LEFT,
		TEXT_RIGHT,
		PLAYHEAD,
		SPLIT_SIDE,
		SPLIT_TIMELINE,
		MOVE_PANEL
	}

	private Drag drag = Drag.NONE;

	/**
	 * What this holds depends on drag: a Path, a Part, or an "fx:"-style String.
	 */
	private Object payload;
	private double mouseX, mouseY;

	private boolean ripple;
	private String toast;
	/** Keeps the "more" menu open after one of its rows was clicked. */
	private boolean keepMore;
	/** The right edge the "more" menu is anchored to. */
	private float moreX;

	/** Which overlap lane each effect sits in (0 at the top of the effects track). */
	private final Map<Montage.Fx, Integer> lanes = new IdentityHashMap<>();

	private void drawMoreMenu(Canvas c) {
		FramebackConfig cfg = FramebackConfig.get();
		// Each row: icon, label, then either a check state (Boolean) or a hint (String), then the action.
		// A null row is a separator.
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[]{Icon.RIPPLE, t("ripple"), ripple, (Runnable) () -> {
			ripple = !ripple;
			toast(t(ripple ? "ripple.on" : "ripple.off"));
		}});
		rows.add(new Object[]{Icon.MAGNET, t("snap"), snapping, (Runnable) () -> snapping = !snapping});
		rows.add(new Object[]{Icon.PALETTE, t("look.label"), t("look." + montage.look), (Runnable) () -> {
			before();
			// indexOf gives -1 for a look not in LOOKS, so an unknown look moves to the first
			// entry: (-1 + 1) % length = 0. The last look wraps to the first the same way.
			montage.look = Montage.LOOKS[(Arrays.asList(Montage.LOOKS).indexOf(montage.look) + 1) % Montage.LOOKS.length];
			changed();
		}});
		rows.add(null);
		rows.add(new Object[]{Icon.ZOOM_IN, t("zoom_in"), "Ctrl+scroll", (Runnable) () -> zoomBy(1.5, msToX(playhead))});
		rows.add(new Object[]{Icon.ZOOM_OUT, t("zoom_out"), "",
				(Runnable) () -> zoomBy(0.6666666666666666, msToX(playhead))});
		rows.add(new Object[]{Icon.FIT, t("fit"), fit, (Runnable) () -> {
			fit = true;
			scrollMs = 0;
		}});
		rows.add(null);
		rows.add(new Object[]{Icon.PANEL_LEFT, t(cfg.montageSideHidden ? "layout.show" : "layout.hide"), "",
				(Runnable) this::toggleSide});
		rows.add(new Object[]{Icon.LAYOUT, t("layout.right"), cfg.montageSideRight, (Runnable) () -> {
			cfg.montageSideRight = !cfg.montageSideRight;
			cfg.save();
		}});
		rows.add(new Object[]{Icon.RESET, t("layout.reset"), "", (Runnable) this::resetLayout});
		if (selPart != null) {
			Montage.Part part = selPart;
			rows.add(null);
			rows.add(new Object[]{Icon.COPY, t("duplicate"), "Ctrl+D", (Runnable) () -> {
				before();
				Montage.Part dup = part.copy();
				// The copy sits flush right after the original, with no gap copied from it.
				dup.gapBefore = 0;
				montage.parts.add(indexOf(part) + 1, dup);
				changed();
			}});
			// The slow-motion row only appears when the selected clip's file has recorded hit
			// times.
			if (!HITS.getOrDefault(part.clipFile(), List.of()).isEmpty())
				rows.add(new Object[]{Icon.SNAIL, t("slowmo_hits"), "", (Runnable) this::slowmoOnHits});
		}
		if (!montage.markers.isEmpty()) {
			rows.add(null);
			rows.add(new Object[]{Icon.TRASH, t("marker.clear"), "", (Runnable) () -> {
				before();
				montage.markers.clear();
				selMarker = null;
				changed();
			}});
		}

		float w = 180, rowH = 17, h = 8;
		// The height is 8 px of padding (4 above, 4 below), 7 per separator and 17 per row. For
		// example, three rows and one separator give 8 + 51 + 7 = 66.
		for (Object[] r : rows) h += r == null ? 7 : rowH;
		// Opens above the toolbar, right-aligned to the button, kept on screen.
		float x = Math.max(6, Math.min(width - w - 6, moreX - w));
		// This prefers 4 px above the toolbar and stays inside the bottom edge. If the menu is
		// taller than the screen, the floor of 2 wins and it runs off the bottom instead.
		float y = Math.max(2, Math.min(toolbarY - h - 4, height - h - 2));
		c.shadow(x, y, w, h, 8f, 8f, 0.5f);
		c.rect(x, y, w, h, 8f, 0xFF1C1C1E);
		float ry = y + 4;
		for (Object[] r : rows) {
			if (r == null) {
				c.rect(x + 8, ry + 3, w - 16, 1, 0, Style.HAIRLINE);
				ry += 7;
				continue;
			}
			if (mouseX >= x && mouseX <= x + w && mouseY >= ry && mouseY <= ry + rowH)
				c.rect(x + 3, ry, w - 6, rowH, 5f, Style.CONTROL_HOVER);
			c.icon((Icon) r[0], x + 13, ry + rowH / 2, 9, Style.MUTED);
			c.text((String) r[1], x + 24, ry + rowH / 2, 1, Style.TEXT, false);
			if (r[2] instanceof Boolean on) {
				if (on) c.icon(Icon.CHECK, x + w - 14, ry + rowH / 2, 9, Style.ACCENT);
			} else {
				c.textRight((String) r[2], x + w - 10, ry + rowH / 2, 1, Style.MUTED, false);
			}
			Runnable action = (Runnable) r[3];
			// The action runs first, and then keepMore holds the menu open for further clicks.
			hit(x, ry, w, rowH, () -> {
				action.run();
				keepMore = true;
			});
			ry += rowH;
		}
	}

	private void trackLabel(Canvas c, Icon icon, String name, float cy) {
		c.icon(icon, 11, cy, 9, Style.MUTED);
		c.text(trim(c, name, 40), 19, cy, 1, Style.MUTED, false);
	}

	private void drawTimeline(Canvas c) {
		// Labels stacked on the fixed left gutter, so they read as row headers rather than floating text.
		trackLabel(c, Icon.FILM, t("track.clips"), videoY + videoH / 2);
		trackLabel(c, Icon.SPARKLES, t("track.effects"), fxY + fxH() / 2);
		trackLabel(c, Icon.TYPE, t("track.text"), textY + 9);
		trackLabel(c, Icon.MUSIC, t("track.music"), musicY + musicH / 2);

		// Ticks land at least about 60 px apart. For example, at 0.1 px/ms, 60 px is 600 ms, so
		// the step is 1000 ms and ticks are 100 px apart.
		double step = niceStep(60 / pxPerMs);

		// Ruler ticks with their times.
		c.scissor(trackX, rulerY, trackX + trackW, height);
		// This starts at the step boundary at or before scrollMs, so the first tick may sit left
		// of the track; the scissor clips it.
		for (double ms = Math.floor(scrollMs / step) * step; msToX(ms) < trackX + trackW; ms += step) {
			float x = msToX(ms);
			c.rect(x, rulerY + 6, 1, 6, 0, 0x55FFFFFF);
			c.text(len(ms), x + 2, rulerY + 4, 1, Style.FAINT, false);
		}
		// Markers hang from the ruler across every track; a selected one is drawn larger and brighter.
		for (double mk : montage.markers) {
			float x = msToX(mk);
			// The null check must come first, because == against the Double unboxes it and would
			// throw on null.
			boolean sel = selMarker != null && mk == selMarker;
			c.rect(x - 0.5f, rulerY + 10, sel ? 2 : 1, musicY + musicH - rulerY - 10, 0, sel ? 0xCCFFD60A : 0x55FFD60A);
			c.triangleDown(x - (sel ? 5 : 4), rulerY, sel ? 10 : 8, sel ? 8 : 6, sel ? 0xFFFFFFFF : 0xFFFFD60A);
		}

		// Track bodies.
		c.rect(trackX, videoY, trackW, videoH, 6f, 0x22FFFFFF);
		c.rect(trackX, fxY, trackW, fxH(), 6f, 0x18FFFFFF);
		c.rect(trackX, textY, trackW, 18, 6f, 0x14FFFFFF);
		if (montage.music != null) {
			// Clipped to its own lane, and two px taller each way, so a waveform peak never paints over
			// the clip thumbnails or the text row.
			double songLen = MusicPreview.lengthMs() > 0 ? Math.max(1, MusicPreview.lengthMs() - montage.musicStart)
					: total;
			float mw = (float) Math.max(10, songLen * pxPerMs);
			c.scissor(trackX, musicY - 2, trackX + trackW, musicY + musicH + 2);
			c.rect(msToX(0), musicY, mw, musicH, 6f, selMusic ? 0xFF2BB673 : 0xFF1F8F5A);
			float[] peaks = MusicPreview.peaks();
			if (peaks != null) {
				// The floor of 0.01 keeps the division below from being by zero when every peak is
				// silent.
				float loudest = 0.01f;
				for (float pk : peaks) loudest = Math.max(loudest, pk);
				float bar = 1f, mid = musicY + musicH / 2;
				// One peak per 50 ms; each bar takes the loudest peak it covers.
				for (float px = Math.max(trackX, msToX(0)); px < Math.min(trackX + trackW, msToX(songLen)); px += bar) {
					// The peak index is (timeline ms + musicStart) / 50. For example, 1000 ms on
					// the timeline with musicStart 500 gives index 30.
					int from = (int) ((xToMs(px) + montage.musicStart) / 50);
					int to = (int) ((xToMs(px + bar) + montage.musicStart) / 50);
					float v = 0;
					// Indices are clamped to the peaks array, so a bar before or past the song
					// reads 0.
					for (int k = Math.max(0, from); k <= Math.min(peaks.length - 1, to); k++)
						v = Math.max(v, peaks[k]);
					// An exponent of 0.8 lifts quieter peaks relative to the loudest. Every bar is
					// at least 1 px tall.
					float bh = Math.max(1, (float) Math.pow(v / loudest, 0.8) * (musicH - 6));
					c.rect(px, mid - bh / 2, bar, bh, 0, 0xCCB8F5D0);
				}
			}
			// The part of the song past the cut is darkened rather than drawn at full strength.
			if (songLen > total)
				c.rect(msToX(total), musicY, (float) ((songLen - total) * pxPerMs), musicH, 0, 0x88000000);
			// Sticks to the visible left so the name stays on screen when the track is scrolled or wider
			// than the screen, which is where a long song otherwise loses its title.
			float nx = Math.max(trackX, msToX(0)) + 6;
			c.icon(Icon.MUSIC, nx + 4, musicY + musicH / 2, 9, Style.TEXT);
			c.text(Path.of(montage.music).getFileName().toString(), nx + 12, musicY + musicH / 2, 1, Style.TEXT,
					true);
			if (selMusic) c.ring(msToX(0) - 1, musicY - 1, mw + 2, musicH + 2, 6f, 0xFFFFFFFF, 0xFFFFFFFF);
			c.endScissor();
		} else {
			c.rect(trackX, musicY, trackW, musicH, 6f, 0x10FFFFFF);
			c.icon(Icon.PLUS, trackX + 10, musicY + musicH / 2, 9, Style.FAINT);
			c.text(t("music.add"), trackX + 18, musicY + musicH / 2, 1, Style.FAINT, false);
		}

		// Text overlays.
		for (Montage.Text tx : montage.texts) {
			float x = msToX(tx.start);
			float w = (float) Math.max(6, tx.length * pxPerMs);
			c.rect(x, textY + 2, w, 14, 4f, 0xFFE0E0E6);
			if (tx == selText) c.ring(x - 1, textY + 1, w + 2, 16, 4f, Style.ACCENT, Style.ACCENT);
			if (w > 16) c.icon(Icon.TYPE, x + 8, textY + 9, 8, 0xFF1C1C1E);
			if (w > 24) c.text(trim(c, tx.text, w - 20), x + 15, textY + 9, 1, 0xFF1C1C1E, false);
		}

		// Movie clips with thumbnails.
		for (int i = 0; i < montage.parts.size(); i++) {
			Montage.Part p = montage.parts.get(i);
			// The part being moved is left out here, since it follows the mouse as a ghost
			// instead.
			if (drag == Drag.MOVE_PART && payload == p) continue;
			// The block width is the edited output length, so speed changes and cuts widen or
			// narrow it.
			drawPart(c, i, msToX(start[i]), videoY, (float) (edits[i].outputLength() * pxPerMs), 1f);
		}

		// Transition markers on the seams.
		for (int i = 0; i + 1 < montage.parts.size(); i++) {
			float x = msToX(start[i + 1]);
			String tr = montage.parts.get(i).transition;
			if (tr != null) {
				c.rect(x - 8, videoY + videoH / 2 - 8, 16, 16, 5f, fxColor("transition"));
				icon(c, tr, false, x, videoY + videoH / 2, 1f);
			}
		}

		// Effect spans, each in its own lane.
		float laneH = laneH();
		for (Montage.Fx fx : montage.effects) {
			float x = msToX(fx.start);
			float w = (float) Math.max(4, fx.length * pxPerMs);
			float ly = fxY + 2 + lanes.getOrDefault(fx, 0) * laneH;
			c.rect(x, ly, w, laneH - 2, 4f, fxColor(fx.type));
			if (fx == selFx) c.ring(x - 1, ly - 1, w + 2, laneH, 4f, 0xFFFFFFFF, 0xFFFFFFFF);
			// Icons shrink when lanes are thinner than 14 px, which happens when effects overlap.
			if (w > 14) icon(c, fx.type, true, x + 8, ly + (laneH - 2) / 2, laneH < 14 ? 0.8f : 1f);
			if (w > 50) c.text(trim(c, t("fx." + fx.type), w - 20), x + 16, ly + (laneH - 2) / 2, 1, Style.TEXT,
					false);
		}

		// The playhead, with a small grip in the ruler, drawn last so it reads on top.
		float px = msToX(playhead);
		c.rect(px - 0.5f, rulerY, 1.5f, height - rulerY, 0, Style.ACCENT);
		c.rect(px - 4, rulerY, 8, 6, 2f, Style.ACCENT);
		// This closes the scissor opened before the ruler, so the playhead is clipped to the track
		// area.
		c.endScissor();
	}

	private void drawPart(Canvas c, int i, float x, float y, float w, float a) {
		Montage.Part p = montage.parts.get(i);
		c.rect(x, y, Math.max(2, w - 2), videoH, 5f, Canvas.alpha(p == selPart ? 0xFF8C76FF : 0xFF6E52FF, a));

		Identifier thumb = Thumbs.get(p.clipFile());
		// The thumbnail is 16:9 at the block's inner height. With videoH 36 that is 32 * 16 / 9,
		// about 56.9 px.
		float tw = (videoH - 4) * 16 / 9;
		// The thumbnail narrows with the block rather than running past its edge.
		float shown = Math.min(tw, w - 6);
		if (thumb != null && shown > 4) {
			// Crop from the middle so the thumbnail keeps its aspect as the block narrows instead of
			// being squashed.
			int cw = Math.round(320f * shown / tw);
			c.imageRegion(thumb, x + 2, y + 2, shown, videoH - 4, (320 - cw) / 2, 0, cw, 180, 320, 180, a);
		}
		// The length sits where the thumbnail leaves room for it, and over the fill where it does not.
		c.text(len(edits[i].outputLength()), x + (w > tw + 30 ? tw + 6 : 4), y + 8, 1,
				Canvas.alpha(Style.TEXT, a), w <= tw + 30);

		// Speed segments: a boundary mark between them and the speed wherever it isn't 1x.
		List<EditList.Segment> segs = edits[i].segments();
		for (int k = 0; k < segs.size(); k++) {
			float sx = x + (float) (edits[i].outputStart(k) * pxPerMs);
			if (k > 0) c.rect(sx, y + 2, 1, videoH - 4, 0, Canvas.alpha(0x88000000, a));
			if (segs.get(k).speed != 1f)
				c.text(fmt(segs.get(k).speed), sx + 3, y + videoH - 7, 1, Canvas.alpha(0xFFFFB020, a), false);
		}

		// The clip's hits.
		if (indexOf(p) == i)
			for (double h : hitsOf(i))
				c.rect(msToX(h) - 0.5f, y + videoH - 5, 1.5f, 4, 0, Canvas.alpha(0xFFFFD60A, a));

		if (p == selPart) {
			c.rect(x, y, 3, videoH, 1.5f, 0xFFFFFFFF);
			// The right grip sits at w - 5 because the block itself is drawn 2 px narrower than w.
			c.rect(x + w - 5, y, 3, videoH, 1.5f, 0xFFFFFFFF);
		}
	}

	private void drawDragGhost(Canvas c) {
		if (drag == Drag.NEW_CLIP || drag == Drag.MOVE_PART) {
			float w = 64, h = 36;
			// For NEW_CLIP the payload is a Path; for MOVE_PART it is the Part being moved.
			Path clip = payload instanceof Path p ? p : ((Montage.Part) payload).clipFile();
			Identifier thumb = Thumbs.get(clip);
			if (thumb != null) c.image(thumb, (float) mouseX - w / 2, (float) mouseY - h / 2, w, h, 320, 180, 0.85f);
			// Where it would land.
			int at = insertIndex(mouseX);
			if (mouseY >= videoY - 6 && mouseY <= videoY + videoH + 6) {
				// An insert index past the last part marks the end of the timeline.
				float x = at < start.length ? msToX(start[at]) : msToX(total);
				c.rect(x - 1, videoY - 3, 2, videoH + 6, 1f, 0xFFFFFFFF);
			}
		} else if (drag == Drag.NEW_FX || drag == Drag.NEW_TRANSITION) {
			String s = (String) payload;
			// The payload is "fx:" plus an effect type, or any other three-character prefix plus a
			// transition name. Either way the first three characters are dropped.
			String label = t(s.startsWith("fx:") ? "fx." + s.substring(3) : "tr." + s.substring(3));
			float w = c.width(label, 1) + 16;
			c.rect((float) mouseX - w / 2, (float) mouseY - 9, w, 18, 9f,
					fxColor(s.startsWith("fx:") ? s.substring(3) : "transition"));
			c.textCentered(label, (float) mouseX, (float) mouseY, 1, Style.TEXT, false);
		}
	}

	private void drawExportMenu(Canvas c) {
		FramebackConfig.SizeTarget[] sizes = {FramebackConfig.SizeTarget.QUALITY,
				FramebackConfig.SizeTarget.DISCORD_10MB, FramebackConfig.SizeTarget.NITRO_50MB};
		float w = 170, rowH = 18;
		float x = width - w - 6, y = 26;
		// One row per size plus the motion-blur row.
		float h = (sizes.length + 1) * rowH + 10;
		c.shadow(x, y, w, h, 8f, 8f, 0.5f);
		c.rect(x, y, w, h, 8f, 0xF21C1C1E);
		for (int i = 0; i < sizes.length; i++) {
			FramebackConfig.SizeTarget size = sizes[i];
			float ry = y + 4 + i * rowH;
			if (mouseX >= x && mouseX <= x + w && mouseY >= ry && mouseY <= ry + rowH)
				c.rect(x + 3, ry, w - 6, rowH, 5f, Style.CONTROL_HOVER);
			c.text(Component.translatable("frameback.quick.size." + size.name().toLowerCase(Locale.ROOT)).getString(),
					x + 10, ry + rowH / 2, 1, Style.TEXT, false);
			hit(x, ry, w, rowH, () -> export(size));
		}
		// The blur row starts 2 px lower than the size rows would continue, leaving a small gap.
		float ry = y + 6 + sizes.length * rowH;
		if (mouseX >= x && mouseX <= x + w && mouseY >= ry && mouseY <= ry + rowH)
			c.rect(x + 3, ry, w - 6, rowH, 5f, Style.CONTROL_HOVER);
		c.text(Component.translatable("frameback.library.export_menu.blur").getString(), x + 10, ry + rowH / 2, 1,
				Style.TEXT, false);
		c.textRight(BlurPresets.label(), x + w - 10, ry + rowH / 2, 1,
				FramebackConfig.get().motionBlur ? Style.ACCENT : Style.MUTED, false);
		// Each click moves to the next blur preset rather than choosing one.
		hit(x, ry, w, rowH, BlurPresets::next);
	}

	/**
	 * Types not listed, including "transition", get the orange default.
	 */
	private static int fxColor(String type) {
		int i;
		switch (type) {
			case "shake":
				i = 0xFFE0662E;
				break;
			case "zoom":
				i = 0xFF2E8FE0;
				break;
			case "flash":
				i = 0xFFB8B8C0;
				break;
			case "fade":
				i = 0xFF3A3A40;
				break;
			case "fadein":
			case "fadeout":
				i = 0xFF54545C;
				break;
			case "zoomin":
				i = 0xFF1F6FB8;
				break;
			case "blur":
				i = 0xFF5AA0A8;
				break;
			case "vignette":
				i = 0xFF6B4E9B;
				break;
			case "bars":
				i = 0xFF26262A;
				break;
			case "rgbsplit":
				i = 0xFFD02E5C;
				break;
			case "exposure":
				i = 0xFFF2E6C8;
				break;
			case "zoomblur":
				i = 0xFF4A6FE0;
				break;
			case "flicker":
				i = 0xFFE8E0A0;
				break;
			case "glint":
				i = 0xFFF0D060;
				break;
			case "rays":
				i = 0xFFF0A040;
				break;
			case "datamix":
				i = 0xFF9A3070;
				break;
			case "vhs":
				i = 0xFF7A4A9E;
				break;
			case "fisheye":
				i = 0xFF2EB8A0;
				break;
			case "glow":
				i = 0xFFE8C04A;
				break;
			case "dim":
				i = 0xFF3E3E58;
				break;
			case "text":
				i = 0xFF8E8E93;
				break;
			default:
				i = 0xFFFF9F0A;
				break;
		}
		return i;
	}

	/** The smallest ruler step (in ms) that is at least {@code ms}. */
    private static double niceStep(double ms) {
        for (var s : new double[]{100, 250, 500, 1000, 2000, 5000, 10000, 30000, 60000})
            if (s >= ms) return s;
        return 120_000;
    }
}
