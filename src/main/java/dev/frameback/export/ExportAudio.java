package dev.frameback.export;

import dev.frameback.FramebackClient;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** Same-rate offline device so the exported mix lives on the TIMELINE; no resample drift. */
public final class ExportAudio {
	public static final int SAMPLE_RATE = 48_000;
	public static final int CHANNELS = 2;

	private static volatile boolean wanted; // whether the reload rebuilds the exporting engine
	private static long device; // loopback device handle; 0 when off or unavailable

	private ExportAudio() {
	}

	public static boolean wanted() {
		return wanted;
	}

	/** Reload so it plays on our device; mute when our device didn't come up. */
	static void begin() {
		// openLoopbackDevice sets this again if the reload reaches it. If it stays false, the
		// listener is muted below.
		opened = false;
		peak = 0;
		wanted = true; // flip BEFORE the reload so the reload can reach our device
		Minecraft.getInstance().getSoundManager().reload();
		if (!opened) AL10.alListenerf(AL10.AL_GAIN, 0.0f); // our device didn't open; at least don't double up
	}

	/** Restores the live device after the encode finishes or cancels. */
	static void end() {
		if (!wanted) return; // begin never ran, so the engine is still the live one
		wanted = false; // flip BEFORE the reload so it builds back on the live device
		// Zeroed before the reload, so loopback() and ready() are already false while it runs.
		device = 0;
		Minecraft.getInstance().getSoundManager().reload();
		if (scratch != null) {
			MemoryUtil.memFree(scratch);
			scratch = null;
		}
	}

	/** Opens the loopback device, or 0 when the driver can't (vanilla remains the fallback). */
	public static long openLoopbackDevice() {
		// This system property forces the mixed-audio fallback.
		device = Boolean.getBoolean("frameback.dev.noLoopback") ? 0 : SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
		opened = device != 0;
		if (device == 0) FramebackClient.LOGGER.warn("Frameback: couldn't open the audio loopback device; this export uses the mixed audio");
		return device;
	}

	/** Context rendering int16 stereo at the TIMELINE rate, not the device's. */
	public static long createLoopbackContext(long deviceId) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer attrs = stack.ints(
					SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT,
					SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_SHORT_SOFT,
					ALC10.ALC_FREQUENCY, SAMPLE_RATE,
					0);
			return ALC10.alcCreateContext(deviceId, attrs);
		}
	}

	static volatile boolean opened; // did our device come up
	static volatile int peak; // loudest sample ever heard; nonzero means audio is flowing

	/** Why a silent track is silent; null when audio played. */
	static String silentReason() {
		// A peak of 30 or less out of 32767 counts as silence.
		if (peak > 30) return null; // it played
		Options o = Minecraft.getInstance().options;
		float master = o.getSoundSourceVolume(SoundSource.MASTER);
		// A missing loopback device is reported ahead of a muted master volume.
		if (!opened) return "noLoopback";
		if (master < 0.02f) return "masterOff";
		return "nothingPlayed";
	}

	static String volumes() {
		Options o = Minecraft.getInstance().options;
		StringBuilder sb = new StringBuilder();
		for (SoundSource s : SoundSource.values())
			sb.append(s.getName()).append('=').append(Math.round(o.getSoundSourceVolume(s) * 100)).append("% ");
		return sb.toString().trim();
	}

	/** True when the mix comes from the exporting engine's device; else fall back to vanilla. */
	public static boolean loopback() {
		return wanted && device != 0;
	}

	static boolean ready() {
		return wanted && device != 0;
	}

	private static ByteBuffer scratch;

	/** Pulls `frames` of audio from OUR device into `out`, tracking the loudest sample. */
	static int render(int frames, byte[] out) {
		// int16 stereo is 4 bytes per frame. For example, 800 frames (48,000 / 60) take 3,200
		// bytes. `out` must hold at least this many.
		int bytes = frames * CHANNELS * 2;
		// The buffer only grows and is reused across calls; end() frees it.
		if (scratch == null || scratch.capacity() < bytes) {
			if (scratch != null) MemoryUtil.memFree(scratch);
			scratch = MemoryUtil.memAlloc(bytes);
		}
		scratch.clear();
		SOFTLoopback.alcRenderSamplesSOFT(device, scratch, frames);
		scratch.get(0, out, 0, bytes);
		int p = peak;
		for (int i = 0; i + 1 < bytes; i += 2) {
			// Little-endian int16: the low byte is masked, and the high byte carries the sign.
			int v = Math.abs((short) ((out[i] & 0xff) | (out[i + 1] << 8)));
			if (v > p) p = v;
		}
		peak = p;
		return bytes;
	}
}
