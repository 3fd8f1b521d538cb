/*
 * Encodes the local player's sounds and level events as byte blobs in the current recording
 * session, and decodes those blobs back into local playback on replay. The static counter
 * fromServer and the flag ownTick are set by the bracket calls, and inOwnTick and own both require
 * no server packet to be in progress. Recording calls do nothing when no session is current. play
 * must read fields in exactly the order sound and levelEvent write them.
 */
package dev.frameback.record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Records the local player's sounds and level events into the current recording session as
 * {@link SelfTrack} blobs, and plays them back on replay.
 */
public final class SelfSounds {
	/**
	 * Nesting depth of server packet handling; it only changes on the client thread and is never
	 * decremented below zero.
	 */
	private static int fromServer;
	private static boolean ownTick;

	private SelfSounds() {}

	// Brackets the local player's own tick; server packet handling inside it doesn't count.
	public static void ownTickStart() {
		ownTick = true;
	}

	public static void ownTickEnd() {
		ownTick = false;
	}

	public static boolean inOwnTick() {
		return ownTick && fromServer == 0;
	}

	public static void serverPacketStart() {
		// A start from any other thread leaves the counter untouched, so only client-thread packet
		// handling suppresses own sounds.
		if (Minecraft.getInstance().isSameThread()) fromServer++;
	}

	public static void serverPacketEnd() {
		// The zero guard keeps an unmatched end from making the count negative, which would
		// wrongly report own sounds during later packets.
		if (Minecraft.getInstance().isSameThread() && fromServer > 0) fromServer--;
	}

	/** True when the source is the local player and no server packet is being handled. */
	public static boolean own(Entity source) {
		return source != null && fromServer == 0 && source == Minecraft.getInstance().player;
	}

	public static void sound(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
			float volume, float pitch) {
		RecordingSession s = Recorder.current();
		if (s == null) return;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			// This write order is the blob format that play decodes, and the source is stored as
			// its ordinal in a single byte.
			out.writeUTF(sound.value().location().toString());
			out.writeByte(source.ordinal());
			out.writeDouble(x);
			out.writeDouble(y);
			out.writeDouble(z);
			out.writeFloat(volume);
			out.writeFloat(pitch);
		} catch (IOException e) {
			// On a write failure the sound is dropped instead of storing a partial blob.
			return;
		}
		s.blob(SelfTrack.BLOB_SOUND, bytes.toByteArray());
	}

	public static void levelEvent(int type, BlockPos pos, int data) {
		RecordingSession s = Recorder.current();
		if (s == null) return;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(16);
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(type);
			// The position is packed into one long, and play restores it with BlockPos.of.
			out.writeLong(pos.asLong());
			out.writeInt(data);
		} catch (IOException e) {
			return;
		}
		s.blob(SelfTrack.BLOB_LEVEL_EVENT, bytes.toByteArray());
	}

	/** Replay side: plays a recorded blob locally at the captured position. */
	public static void play(byte type, byte[] data) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		// Any read or parse failure, such as truncated data or a malformed identifier, skips the
		// blob silently.
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			if (type == SelfTrack.BLOB_SOUND) {
				// The event is rebuilt from its stored identifier rather than looked up.
				SoundEvent event = SoundEvent.createVariableRangeEvent(Identifier.parse(in.readUTF()));
				SoundSource[] sources = SoundSource.values();
				int source = in.readByte();
				double x = in.readDouble();
				double y = in.readDouble();
				double z = in.readDouble();
				float volume = in.readFloat();
				float pitch = in.readFloat();
				// The stored ordinal is clamped into range, so a byte read back as -3 selects the
				// first source and one past the end selects the last.
				level.playLocalSound(x, y, z, event, sources[Math.max(0, Math.min(sources.length - 1, source))],
						volume, pitch, false);
			} else if (type == SelfTrack.BLOB_LEVEL_EVENT) {
				level.levelEvent(in.readInt(), BlockPos.of(in.readLong()), in.readInt());
			}
		} catch (IOException | RuntimeException ignored) {}
	}
}
