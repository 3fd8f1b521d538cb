package dev.frameback.export;

import dev.frameback.FramebackConfig;

import net.minecraft.network.chat.Component;

/** The named blur levels (light, medium, strong) on top of the blur settings. */
public final class BlurPresets {
	private static final float[] AMOUNTS = { 0.5f, 1f, 1.5f };
	private static final String[] NAMES = { "light", "medium", "strong" };

	private BlurPresets() {
	}

	/** What the blur button should say right now. */
	public static String label() {
		FramebackConfig c = FramebackConfig.get();
		if (!c.motionBlur) return Component.translatable("frameback.blur.preset.off").getString();
		int i = index(c);
		return Component.translatable(i < 0 ? "frameback.blur.preset.custom" : "frameback.blur.preset." + NAMES[i]).getString();
	}

	/** A click: off to light to medium to strong, then back off. */
	public static void next() {
		FramebackConfig c = FramebackConfig.get();
		// Off and custom both give -1 here, so the next click lands on light (index 0); only
		// strong turns blur off.
		int i = c.motionBlur ? index(c) : -1;
		if (!c.motionBlur || i != AMOUNTS.length - 1) {
			c.motionBlur = true;
			c.blurAmount = AMOUNTS[i + 1];
			c.blurWeighting = FramebackConfig.BlurWeighting.EQUAL;
		} else c.motionBlur = false;
		c.save();
	}

	/** 0 off, 1..3 light, medium, strong; -1 custom. */
	public static int level() {
		FramebackConfig c = FramebackConfig.get();
		if (!c.motionBlur) return 0;
		int i = index(c);
		return i < 0 ? -1 : i + 1;
	}

	/** Applies a level: 0 turns blur off, 1..3 pick light, medium or strong. */
	public static void setLevel(int level) {
		FramebackConfig c = FramebackConfig.get();
		c.motionBlur = level > 0;
		if (level > 0) {
			// Only 1..3 are valid here; anything above 3 runs past AMOUNTS. Zero or a negative
			// level just turns blur off.
			c.blurAmount = AMOUNTS[level - 1];
			c.blurWeighting = FramebackConfig.BlurWeighting.EQUAL;
		}
		c.save();
	}

	private static int index(FramebackConfig c) {
		if (c.blurWeighting != FramebackConfig.BlurWeighting.EQUAL) return -1; // tuned in the panel
		for (int i = 0; i < AMOUNTS.length; i++)
			if (Math.abs(c.blurAmount - AMOUNTS[i]) < 0.01f) return i;
		return -1; // a panel tune on the equal weighting
	}
}
