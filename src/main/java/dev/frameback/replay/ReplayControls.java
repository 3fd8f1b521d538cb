package dev.frameback.replay;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;

/**
 * Polls the Show-UI key each tick. Gated on an active ready session with no screen open.
 */
public final class ReplayControls {

	private static boolean wasDown;

	private ReplayControls() {
	}

	public static void tick(Minecraft mc) {
		ReplaySession s = ReplaySession.current();
		if (s == null || !s.ready() || mc.gui.screen() != null) {
			// Counts as held while gated, so a key still down when the gate opens, such as the H
			// that just hid the overlay, must be released first.
			wasDown = true;
			return;
		}
		boolean down = InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_H);
		if (down && !wasDown) {
			s.setUiHidden(false);
			mc.gui.setScreen(new ReplayScreen());
		}
		wasDown = down;
	}
}
