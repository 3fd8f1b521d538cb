/*
 * Serializes the SelfTrack's records in a fixed section order: pose samples, events, cursors,
 * blobs, then camera samples. Each section starts with its count as a varint. It sits in the same
 * package so it can read the track's package-private arrays.
 */
package dev.frameback.record;

import dev.frameback.clip.ClipWriter;

import java.io.DataOutputStream;
import java.io.IOException;

/** Writes a SelfTrack's package-private records, with times relative to a base. */
public final class SelfTrackAccess {
	private SelfTrackAccess() {}

	public static void write(SelfTrack t, DataOutputStream out, long baseMs) throws IOException {
		ClipWriter.writeVarInt(out, t.samples);
		for (int i = 0; i < t.samples; i++) {
			// Times are offsets from baseMs, clamped at zero and narrowed to int, so a sample at
			// 1000 with base 1500 is written as 0.
			ClipWriter.writeVarInt(out, (int) Math.max(0, t.sampleTime[i] - baseMs));
			out.writeDouble(t.x[i]);
			out.writeDouble(t.y[i]);
			out.writeDouble(t.z[i]);
			out.writeFloat(t.yaw[i]);
			out.writeFloat(t.pitch[i]);
			out.writeByte(t.flags[i]);
		}
		ClipWriter.writeVarInt(out, t.events);
		for (int i = 0; i < t.events; i++) {
			ClipWriter.writeVarInt(out, (int) Math.max(0, t.eventTime[i] - baseMs));
			out.writeByte(t.eventType[i]);
			ClipWriter.writeVarInt(out, t.eventArg[i]);
		}
		ClipWriter.writeVarInt(out, t.cursors);
		for (int i = 0; i < t.cursors; i++) {
			ClipWriter.writeVarInt(out, (int) Math.max(0, t.cursorTime[i] - baseMs));
			out.writeFloat(t.cursorX[i]);
			out.writeFloat(t.cursorY[i]);
		}
		ClipWriter.writeVarInt(out, t.blobTime.size());
		for (int i = 0; i < t.blobTime.size(); i++) {
			ClipWriter.writeVarInt(out, (int) Math.max(0, t.blobTime.get(i) - baseMs));
			out.writeByte(t.blobType.get(i));
			// The length prefix lets a reader consume exactly this blob's bytes before the next
			// record.
			ClipWriter.writeVarInt(out, t.blobData.get(i).length);
			out.write(t.blobData.get(i));
		}
		ClipWriter.writeVarInt(out, t.cams);
		for (int i = 0; i < t.cams; i++) {
			ClipWriter.writeVarInt(out, (int) Math.max(0, t.camTime[i] - baseMs));
			out.writeDouble(t.camX[i]);
			out.writeDouble(t.camY[i]);
			out.writeDouble(t.camZ[i]);
			out.writeFloat(t.camYaw[i]);
			out.writeFloat(t.camPitch[i]);
			out.writeByte(t.camMode[i]);
		}
		// Flushes so that buffered bytes reach the underlying stream before the caller continues.
		out.flush();
	}
}
