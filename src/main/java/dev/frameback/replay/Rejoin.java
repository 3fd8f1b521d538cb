package dev.frameback.replay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * Remembers the last multiplayer server so it can be rejoined. Singleplayer and replays are never
 * remembered, so {@link #go} returns {@code false} after them.
 */
public final class Rejoin {

	private static ServerData server;

	private Rejoin() {
	}

	/** True while connected to a remote server (not singleplayer, not a replay). */
	public static boolean onServer(Minecraft mc) {
		return mc.level != null && !mc.hasSingleplayerServer()
				&& mc.getCurrentServer() != null && !ReplaySession.active();
	}

	/** Capture the current server. Call this before tearing the connection down. */
	public static void remember(Minecraft mc) {
		if (onServer(mc)) {
			server = mc.getCurrentServer();
		}
	}

	/** Rejoin the remembered server. Returns false if there is none (e.g. singleplayer). */
	public static boolean go(Minecraft mc) {
		ServerData s = server;
		// Cleared before connecting, so a remembered server is rejoined at most once. A second
		// call returns false until remember runs again.
		server = null;
		if (s == null) {
			return false;
		}
		// The title screen is the parent screen of the connection attempt.
		ConnectScreen.startConnecting(new TitleScreen(), mc, ServerAddress.parseString(s.ip), s, false, null);
		return true;
	}
}
