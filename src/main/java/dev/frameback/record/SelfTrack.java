package dev.frameback.record;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The first-person session's own pose samples, camera samples, cursor positions, animation events
 * and data blobs. Older records are dropped by {@link #trimBefore}, which keeps the held state.
 */
public final class SelfTrack {
	/** At most 125Hz. */
	public static final int MIN_SAMPLE_GAP_MS = 8;

	/** Event kinds. */
	public static final byte EVENT_SWING_MAIN = 1;
	public static final byte EVENT_SWING_OFF = 2;
	public static final byte EVENT_SLOT = 3;
	public static final byte EVENT_USE_START = 4;
	public static final byte EVENT_USE_STOP = 5;
	public static final byte EVENT_ATTACK = 6;
	public static final byte EVENT_DESTROY_PROGRESS = 7;
	public static final byte EVENT_SCREEN = 8;
	public static final byte EVENT_INVENTORY_OPEN = 9;
	public static final byte EVENT_SCREEN_CLOSE = 10;
	public static final byte EVENT_CREATIVE_TAB = 11;
	public static final byte EVENT_CREATIVE_SCROLL = 12;
	public static final byte EVENT_ATTACK_COOLDOWN = 13;
	public static final int INVENTORY_SURVIVAL = 0;
	public static final int INVENTORY_CREATIVE = 1;

	/** Blob kinds. */
	public static final byte BLOB_MENU = 1;
	/** The newest one before a trim point is carried over as the inventory baseline. */
	public static final byte BLOB_INVENTORY = 2;
	/** A sound the local player produced, replayed at the same position. */
	public static final byte BLOB_SOUND = 3;
	/** A level event played by the local player. */
	public static final byte BLOB_LEVEL_EVENT = 4;

	/** Bits of the per-sample flag byte. */
	public static final byte FLAG_SNEAK = 1;
	public static final byte FLAG_SPRINT = 2;
	public static final byte FLAG_THIRD_PERSON = 4;

	/**
	 * These are parallel arrays, valid at 0..samples-1. Every one of them must be grown and
	 * shifted together.
	 */
	long[] sampleTime = new long[256];
	double[] x = new double[256], y = new double[256], z = new double[256];
	float[] yaw = new float[256], pitch = new float[256];
	byte[] flags = new byte[256];
	int samples;

	// Cursor positions, at least 12ms apart.
	long[] cursorTime = new long[64];
	float[] cursorX = new float[64], cursorY = new float[64];
	int cursors;

	final ArrayList<Long> blobTime = new ArrayList<>();
	final ArrayList<Byte> blobType = new ArrayList<>();
	final ArrayList<byte[]> blobData = new ArrayList<>();

	// Camera samples.
	long[] camTime = new long[64];
	double[] camX = new double[64], camY = new double[64], camZ = new double[64];
	float[] camYaw = new float[64], camPitch = new float[64];
	byte[] camMode = new byte[64];
	int cams;
	/** Held state folded in from the records dropped by {@link #trimBefore}. */
	private int trimmedSlot = -1, trimmedUse = -1;
	private byte[] trimmedInventory;

	// Animation events with their exact time.
	long[] eventTime = new long[64];
	byte[] eventType = new byte[64];
	int[] eventArg = new int[64];
	int events;

	public void sample(long timeMs, double px, double py, double pz, float pyaw, float ppitch, byte pflags) {
		// A sample less than 8ms after the last kept one is dropped. With the last at 100, one at
		// 105 is dropped and one at 108 is kept. A time earlier than the last also gives a
		// negative gap and is dropped.
		if (samples > 0 && timeMs - sampleTime[samples - 1] < MIN_SAMPLE_GAP_MS) return;
		// The capacity doubles. It starts at 256, so it never doubles from zero.
		if (samples == sampleTime.length) growSamples();
		sampleTime[samples] = timeMs;
		x[samples] = px;
		y[samples] = py;
		z[samples] = pz;
		yaw[samples] = pyaw;
		pitch[samples] = ppitch;
		flags[samples] = pflags;
		samples++;
	}

	public void camera(long timeMs, double x, double y, double z, float yaw, float pitch, byte mode) {
		if (cams > 0 && timeMs - camTime[cams - 1] < MIN_SAMPLE_GAP_MS) return;
		if (cams == camTime.length) {
			// cams equals the length here, at least 64, so n is never zero.
			int n = cams * 2;
			camTime = Arrays.copyOf(camTime, n);
			camX = Arrays.copyOf(camX, n);
			camY = Arrays.copyOf(camY, n);
			camZ = Arrays.copyOf(camZ, n);
			camYaw = Arrays.copyOf(camYaw, n);
			camPitch = Arrays.copyOf(camPitch, n);
			camMode = Arrays.copyOf(camMode, n);
		}
		camTime[cams] = timeMs;
		camX[cams] = x;
		camY[cams] = y;
		camZ[cams] = z;
		camYaw[cams] = yaw;
		camPitch[cams] = pitch;
		camMode[cams] = mode;
		cams++;
	}

	public void cursor(long timeMs, float x, float y) {
		// Cursor positions use their own 12ms gap instead of MIN_SAMPLE_GAP_MS.
		if (cursors > 0 && timeMs - cursorTime[cursors - 1] < 12) return;
		if (cursors == cursorTime.length) {
			int n = cursors * 2;
			cursorTime = Arrays.copyOf(cursorTime, n);
			cursorX = Arrays.copyOf(cursorX, n);
			cursorY = Arrays.copyOf(cursorY, n);
		}
		cursorTime[cursors] = timeMs;
		cursorX[cursors] = x;
		cursorY[cursors] = y;
		cursors++;
	}

	/**
	 * Blobs are neither throttled nor checked for order. trimBefore and copyFrom expect ascending
	 * times.
	 */
	public void blob(long timeMs, byte type, byte[] data) {
		blobTime.add(timeMs);
		blobType.add(type);
		blobData.add(data);
	}

	/**
	 * Events are never throttled, so every event keeps its own time.
	 */
	public void event(long timeMs, byte type, int arg) {
		if (events == eventTime.length) {
			int n = events * 2;
			eventTime = Arrays.copyOf(eventTime, n);
			eventType = Arrays.copyOf(eventType, n);
			eventArg = Arrays.copyOf(eventArg, n);
		}
		eventTime[events] = timeMs;
		eventType[events] = type;
		eventArg[events] = arg;
		events++;
	}

	/**
	 * Drops every record before this instant. The newest dropped inventory blob and the held
	 * state (selected slot, use hand) from the dropped events are kept for {@link #copyFrom}.
	 */
	void trimBefore(long timeMs) {
		// Each scan stops at the first record at or after timeMs. That only drops the right
		// records if every list is in ascending time order.
		int s = 0;
		while (s < samples && sampleTime[s] < timeMs) s++;
		if (s > 0) shift(s);
		int c = 0;
		while (c < cursors && cursorTime[c] < timeMs) c++;
		if (c > 0) {
			System.arraycopy(cursorTime, c, cursorTime, 0, cursors - c);
			System.arraycopy(cursorX, c, cursorX, 0, cursors - c);
			System.arraycopy(cursorY, c, cursorY, 0, cursors - c);
			cursors -= c;
		}
		while (!blobTime.isEmpty() && blobTime.get(0) < timeMs) {
			// A later dropped inventory overwrites an earlier one, so the newest one before timeMs
			// is the one kept.
			if (blobType.get(0) == BLOB_INVENTORY) trimmedInventory = blobData.get(0);
			// remove(0) shifts the whole list, so each dropped blob costs time in proportion to
			// the list size.
			blobTime.remove(0);
			blobType.remove(0);
			blobData.remove(0);
		}
		int k = 0;
		while (k < cams && camTime[k] < timeMs) k++;
		if (k > 0) {
			int m = cams - k;
			System.arraycopy(camTime, k, camTime, 0, m);
			System.arraycopy(camX, k, camX, 0, m);
			System.arraycopy(camY, k, camY, 0, m);
			System.arraycopy(camZ, k, camZ, 0, m);
			System.arraycopy(camYaw, k, camYaw, 0, m);
			System.arraycopy(camPitch, k, camPitch, 0, m);
			System.arraycopy(camMode, k, camMode, 0, m);
			cams = m;
		}
		int e = 0;
		// Each dropped event is folded in before the shift, so the held slot and use outlive their
		// events.
		while (e < events && eventTime[e] < timeMs) {
			trackHeld(eventType[e], eventArg[e]);
			e++;
		}
		if (e > 0) {
			System.arraycopy(eventTime, e, eventTime, 0, events - e);
			System.arraycopy(eventType, e, eventType, 0, events - e);
			System.arraycopy(eventArg, e, eventArg, 0, events - e);
			events -= e;
		}
	}

	/** A copy of this track's records from {@code timeMs} on, seeded with the state at that instant. */
	SelfTrack copyFrom(long timeMs) {
		SelfTrack c = new SelfTrack();
		// c.sample applies the gap check again. The source samples are already at least 8ms apart,
		// so none are lost.
		for (int i = 0; i < samples; i++) {
			if (sampleTime[i] >= timeMs)
				c.sample(sampleTime[i], x[i], y[i], z[i], yaw[i], pitch[i], flags[i]);
		}
		// Held state at the start first, then the events from there on at their own times.
		int slot = trimmedSlot;
		int use = trimmedUse;
		// The trimmed state plus the retained events before timeMs give the state at timeMs. With
		// slot 3 trimmed and a SLOT 5 event still kept before timeMs, the copy starts at slot 5.
		for (int i = 0; i < events && eventTime[i] < timeMs; i++) {
			int[] s = held(slot, use, eventType[i], eventArg[i]);
			slot = s[0];
			use = s[1];
		}
		// Seeds are stamped at timeMs and added before the later events, so the copy's events stay
		// in time order.
		if (slot >= 0) c.event(timeMs, EVENT_SLOT, slot);
		if (use >= 0) c.event(timeMs, EVENT_USE_START, use);
		for (int i = 0; i < events; i++) {
			if (eventTime[i] >= timeMs)
				c.event(eventTime[i], eventType[i], eventArg[i]);
		}
		for (int i = 0; i < cursors; i++) {
			if (cursorTime[i] >= timeMs) c.cursor(cursorTime[i], cursorX[i], cursorY[i]);
		}
		for (int i = 0; i < cams; i++) {
			if (camTime[i] >= timeMs)
				c.camera(camTime[i], camX[i], camY[i], camZ[i], camYaw[i], camPitch[i], camMode[i]);
		}
		// The inventory as of the start (newest earlier one, else the trim-carried one), then the
		// blobs from there on.
		byte[] inventory = trimmedInventory;
		// Later matches overwrite earlier ones, so the newest inventory before timeMs wins over
		// the trim-carried one.
		for (int i = 0; i < blobTime.size() && blobTime.get(i) < timeMs; i++) {
			if (blobType.get(i) == BLOB_INVENTORY) inventory = blobData.get(i);
		}
		if (inventory != null) c.blob(timeMs, BLOB_INVENTORY, inventory);
		for (int i = 0; i < blobTime.size(); i++) {
			if (blobTime.get(i) >= timeMs) c.blob(blobTime.get(i), blobType.get(i), blobData.get(i));
		}
		return c;
	}

	/** Folds one event into the trimmed (slot, use) pair. */
	private void trackHeld(byte type, int arg) {
		int[] s = held(trimmedSlot, trimmedUse, type, arg);
		trimmedSlot = s[0];
		trimmedUse = s[1];
	}

	/**
	 * Returns a new {slot, use} pair. A USE_START arg other than 1 becomes 0, USE_STOP clears use
	 * to -1, and other kinds leave both unchanged.
	 */
	private static int[] held(int slot, int use, byte type, int arg) {
		return switch (type) {
			case EVENT_SLOT -> new int[] { arg, use };
			case EVENT_USE_START -> new int[] { slot, arg == 1 ? 1 : 0 };
			case EVENT_USE_STOP -> new int[] { slot, -1 };
			default -> new int[] { slot, use };
		};
	}

	private void shift(int n) {
		// m is the number of samples kept, moved down to index 0.
		int m = samples - n;
		System.arraycopy(sampleTime, n, sampleTime, 0, m);
		System.arraycopy(x, n, x, 0, m);
		System.arraycopy(y, n, y, 0, m);
		System.arraycopy(z, n, z, 0, m);
		System.arraycopy(yaw, n, yaw, 0, m);
		System.arraycopy(pitch, n, pitch, 0, m);
		System.arraycopy(flags, n, flags, 0, m);
		samples = m;
	}

	private void growSamples() {
		int n = samples * 2;
		sampleTime = Arrays.copyOf(sampleTime, n);
		x = Arrays.copyOf(x, n);
		y = Arrays.copyOf(y, n);
		z = Arrays.copyOf(z, n);
		yaw = Arrays.copyOf(yaw, n);
		pitch = Arrays.copyOf(pitch, n);
		flags = Arrays.copyOf(flags, n);
	}
}
