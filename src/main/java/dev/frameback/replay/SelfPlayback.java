/*
 * Decodes one clip's self section from a stream into parallel arrays and answers time-based
 * queries over them. read takes a pose track and an event track that must be present, then
 * optional cursor, blob and camera sections that are left empty when the stream ends early.
 * poseAt, cameraAt and cursorAt binary-search the bracketing samples and lerp between them.
 * heldAt, firstEventAfter and inventoryAt scan from the start. All of these queries assume each
 * track's timestamps ascend in the order they were read.
 */
package dev.frameback.replay;

import dev.frameback.record.SelfTrack;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decoded self section of a clip: player pose samples, input events, cursor track,
 * inventory blobs and free-look camera samples. Consumers should interpolate
 * ({@link #poseAt}) rather than show the raw steps.
 */
public final class SelfPlayback {
    /** One pose sample. */
    public record Pose(double x, double y, double z, float yaw, float pitch, byte flags) {}

    /** One free-look camera sample. */
    public record CameraPose(double x, double y, double z, float yaw, float pitch, byte mode) {}

    /**
     * Same-index entries across time, x, y, z, yaw, pitch and flags form one pose sample;
     * eventTime, eventType and eventArg likewise form one event. The constructor fixes these
     * lengths.
     */
    final long[] time, eventTime;
    final double[] x, y, z;
    final float[] yaw, pitch;
    final byte[] flags, eventType;
    final int[] eventArg;

    /**
     * The optional tracks start empty and are replaced only when read decodes their section in
     * full.
     */
    long[] cursorTime = new long[0];
    float[] cursorX = new float[0], cursorY = new float[0];

    /**
     * blobTimes, blobTypes and blobs are parallel lists; each time is held as a one-element array.
     */
    final List<long[]> blobTimes = new ArrayList<>();
    final List<Byte> blobTypes = new ArrayList<>();
    final List<byte[]> blobs = new ArrayList<>();

    long[] camTime = new long[0];
    double[] camX = new double[0], camY = new double[0], camZ = new double[0];
    float[] camYaw = new float[0], camPitch = new float[0];
    byte[] camMode = new byte[0];

    private SelfPlayback(int samples, int events) {
        time = new long[samples];
        x = new double[samples];
        y = new double[samples];
        z = new double[samples];
        yaw = new float[samples];
        pitch = new float[samples];
        flags = new byte[samples];

        eventTime = new long[events];
        eventType = new byte[events];
        eventArg = new int[events];
    }

    /**
     * Each section is a varint count followed by that many fixed-layout records. Scratch arrays
     * start at min(count, 1024) and grow only as records actually arrive, so a huge count in a
     * truncated stream fails with EOF instead of allocating the whole count up front. For example,
     * n = 5000 grows the capacity 1024, 2048, 4096, then 5000.
     */
    static SelfPlayback read(DataInputStream in) throws IOException {
        int n = readCount(in);

        int cap = initialCapacity(n);
        double[] tx = new double[cap], ty = new double[cap], tz = new double[cap];
        long[] tt = new long[cap];
        float[] tyaw = new float[cap], tpitch = new float[cap];
        byte[] tflags = new byte[cap];
        for (int i = 0; i < n; i++) {
            if (i == cap) {
                cap = grownCapacity(cap, n);
                tx = Arrays.copyOf(tx, cap);
                ty = Arrays.copyOf(ty, cap);
                tz = Arrays.copyOf(tz, cap);
                tt = Arrays.copyOf(tt, cap);
                tyaw = Arrays.copyOf(tyaw, cap);
                tpitch = Arrays.copyOf(tpitch, cap);
                tflags = Arrays.copyOf(tflags, cap);
            }
            // Timestamps are stored as varints and widened to long.
            tt[i] = ClipReader.readVarInt(in);
            tx[i] = in.readDouble();
            ty[i] = in.readDouble();
            tz[i] = in.readDouble();
            tyaw[i] = in.readFloat();
            tpitch[i] = in.readFloat();
            tflags[i] = in.readByte();
        }

        int m = readCount(in);
        cap = initialCapacity(m);
        long[] te = new long[cap];
        byte[] tty = new byte[cap];
        int[] targ = new int[cap];
        for (int i = 0; i < m; i++) {
            if (i == cap) {
                cap = grownCapacity(cap, m);
                te = Arrays.copyOf(te, cap);
                tty = Arrays.copyOf(tty, cap);
                targ = Arrays.copyOf(targ, cap);
            }
            te[i] = ClipReader.readVarInt(in);
            tty[i] = in.readByte();
            targ[i] = ClipReader.readVarInt(in);
        }
        // The pose and event sections are copied into exact-size arrays. Any IOException up to
        // this point, including an invalid count, propagates to the caller.
        SelfPlayback p = new SelfPlayback(n, m);
        System.arraycopy(tt, 0, p.time, 0, n);
        System.arraycopy(tx, 0, p.x, 0, n);
        System.arraycopy(ty, 0, p.y, 0, n);
        System.arraycopy(tz, 0, p.z, 0, n);
        System.arraycopy(tyaw, 0, p.yaw, 0, n);
        System.arraycopy(tpitch, 0, p.pitch, 0, n);
        System.arraycopy(tflags, 0, p.flags, 0, n);
        System.arraycopy(te, 0, p.eventTime, 0, m);
        System.arraycopy(tty, 0, p.eventType, 0, m);
        System.arraycopy(targ, 0, p.eventArg, 0, m);

        // Cursor track, inventory blobs and camera samples are optional trailing sections:
        // if the stream ends early, the remaining tracks are simply left empty.
        try {
            int c = readCount(in);
            cap = initialCapacity(c);
            long[] ct = new long[cap];
            float[] cx = new float[cap], cy = new float[cap];
            for (int i = 0; i < c; i++) {
                if (i == cap) {
                    cap = grownCapacity(cap, c);
                    ct = Arrays.copyOf(ct, cap);
                    cx = Arrays.copyOf(cx, cap);
                    cy = Arrays.copyOf(cy, cap);
                }
                ct[i] = ClipReader.readVarInt(in);
                cx[i] = in.readFloat();
                cy[i] = in.readFloat();
            }
            p.cursorTime = Arrays.copyOf(ct, c);
            p.cursorX = Arrays.copyOf(cx, c);
            p.cursorY = Arrays.copyOf(cy, c);
            int b = readCount(in);
            for (int i = 0; i < b; i++) {
                long t = ClipReader.readVarInt(in);
                byte type = in.readByte();
                int len = readCount(in);
                // readNBytes returns a shorter array at end of stream; that is turned into
                // EOFException so a cut-off blob counts as a truncated section.
                byte[] data = in.readNBytes(len);
                if (data.length < len) {
                    throw new EOFException();
                }
                // Blobs added before an EOF stay in the lists even though the camera section is
                // then left empty.
                p.blobTimes.add(new long[]{t});
                p.blobTypes.add(type);
                p.blobs.add(data);
            }

            // Camera section follows the blobs.
            int k = readCount(in);
            cap = initialCapacity(k);
            long[] kt = new long[cap];
            double[] kx = new double[cap], ky = new double[cap], kz = new double[cap];
            float[] kyaw = new float[cap], kpitch = new float[cap];
            byte[] kmode = new byte[cap];
            for (int i = 0; i < k; i++) {
                if (i == cap) {
                    cap = grownCapacity(cap, k);
                    kt = Arrays.copyOf(kt, cap);
                    kx = Arrays.copyOf(kx, cap);
                    ky = Arrays.copyOf(ky, cap);
                    kz = Arrays.copyOf(kz, cap);
                    kyaw = Arrays.copyOf(kyaw, cap);
                    kpitch = Arrays.copyOf(kpitch, cap);
                    kmode = Arrays.copyOf(kmode, cap);
                }
                kt[i] = ClipReader.readVarInt(in);
                kx[i] = in.readDouble();
                ky[i] = in.readDouble();
                kz[i] = in.readDouble();
                kyaw[i] = in.readFloat();
                kpitch[i] = in.readFloat();
                kmode[i] = in.readByte();
            }
            p.camTime = Arrays.copyOf(kt, k);
            p.camX = Arrays.copyOf(kx, k);
            p.camY = Arrays.copyOf(ky, k);
            p.camZ = Arrays.copyOf(kz, k);
            p.camYaw = Arrays.copyOf(kyaw, k);
            p.camPitch = Arrays.copyOf(kpitch, k);
            p.camMode = Arrays.copyOf(kmode, k);
        } catch (EOFException ignored) {
            // Absent trailing sections.
        }
        return p;
    }

    private static int readCount(DataInputStream in) throws IOException {
        int count = ClipReader.readVarInt(in);
        // A varint can decode to a negative value, which would otherwise break the array sizing
        // below.
        if (count < 0) {
            throw new IOException("Invalid count in clip: " + count);
        }
        return count;
    }

    private static int initialCapacity(int count) {
        return Math.min(count, 1024);
    }

    private static int grownCapacity(int cap, int count) {
        // Doubles the capacity with a floor of 16 and caps it at the declared count; the long
        // arithmetic keeps cap * 2 from overflowing. With cap 1024 and count 1500 the result is
        // 1500.
        return (int) Math.min(count, Math.max(16L, cap * 2L));
    }

    public boolean isEmpty() {
        // Only the pose track decides emptiness; events, cursor, blobs and camera are not
        // consulted.
        return time.length == 0;
    }

    /** Time of the first pose sample, or 0 when the pose track is empty. */
    public long firstPoseTime() {
        return time.length == 0 ? 0 : time[0];
    }

    /**
     * Pose at time {@code t}, lerped between the two bracketing samples. Clamps at the
     * ends; {@code null} when empty. Yaw lerps along the shortest arc so a turn across the
     * 180/-180 seam doesn't spin the long way round.
     */
    public Pose poseAt(double t) {
        int n = time.length;
        if (n == 0) {
            return null;
        }
        if (t <= time[0]) {
            return pose(0);
        }
        if (t >= time[n - 1]) {
            return pose(n - 1);
        }

        // Loop invariant: time[lo] <= t < time[hi]. It ends with the two adjacent samples around
        // t.
        int lo = 0;
        int hi = n - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (time[mid] <= t) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double span = time[hi] - time[lo];
        // The zero-span guard avoids dividing by zero when two bracketing samples share a
        // timestamp.
        double a = span <= 0 ? 0 : (t - time[lo]) / span;
        float dyaw = yaw[hi] - yaw[lo];
        // Wraps the yaw difference into [-180, 180]. From 170 to -170, dyaw is -340 and
        // Math.round(-0.944) is -1, so dyaw becomes 20 and yaw runs 170 to 190, the same heading
        // as -170.
        dyaw -= 360f * Math.round(dyaw / 360f);
        return new Pose(
                lerp(x[lo], x[hi], a),
                lerp(y[lo], y[hi], a),
                lerp(z[lo], z[hi], a),
                (float) (yaw[lo] + dyaw * a),
                (float) lerp(pitch[lo], pitch[hi], a),
                flags[lo]);
    }

    /**
     * Free-look camera at {@code t}, lerped like {@link #poseAt}, or null when the track is
     * empty or {@code t} lies more than 40 outside the recorded range.
     */
    public CameraPose cameraAt(double t) {
        int n = camTime.length;
        // Within 40 of either end, the clamps below return the end sample; farther out, the result
        // is null.
        if (n == 0 || t < camTime[0] - 40L || t > camTime[n - 1] + 40L) {
            return null;
        }
        int lo = 0;
        int hi = n - 1;
        if (t <= camTime[0]) {
            return camera(0);
        }
        if (t >= camTime[n - 1]) {
            return camera(n - 1);
        }
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (camTime[mid] <= t) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double span = camTime[hi] - camTime[lo];
        // Example: samples at 1000 and 1200 (span 200). t = 1030 gives the 1000 sample, t = 1170
        // the 1200 sample, and t = 1100 gives null.
        if (span > 80.0) {
            // Gap too wide to interpolate across: snap to a sample within 40 of t, else unknown
            return t - camTime[lo] <= 40.0 ? camera(lo)
                    : t >= camTime[hi] - 40L ? camera(hi)
                    : null;
        }
        double a = span <= 0 ? 0 : (t - camTime[lo]) / span;
        float dyaw = camYaw[hi] - camYaw[lo];
        dyaw -= 360f * Math.round(dyaw / 360f);
        return new CameraPose(
                lerp(camX[lo], camX[hi], a),
                lerp(camY[lo], camY[hi], a),
                lerp(camZ[lo], camZ[hi], a),
                (float) (camYaw[lo] + dyaw * a),
                (float) lerp(camPitch[lo], camPitch[hi], a),
                camMode[lo]);
    }

    private CameraPose camera(int i) {
        return new CameraPose(camX[i], camY[i], camZ[i], camYaw[i], camPitch[i], camMode[i]);
    }

    /**
     * The player's selected hotbar slot and use state at {@code t}, folded from the event
     * stream: {@code [slot (or -1 if unknown), use (1 / 0, or -1)]}.
     */
    public int[] heldAt(double t) {
        int slot = -1;
        int use = -1;
        // Folds events in stored order up to t. The last slot event wins and persists; a use-start
        // sets use to 1 when its arg is 1 and to 0 otherwise, and a use-stop resets it to -1.
        for (int i = 0; i < eventTime.length && eventTime[i] <= t; i++) {
            switch (eventType[i]) {
                case SelfTrack.EVENT_SLOT -> slot = eventArg[i];
                case SelfTrack.EVENT_USE_START -> use = eventArg[i] == 1 ? 1 : 0;
                case SelfTrack.EVENT_USE_STOP -> use = -1;
                default -> { }
            }
        }
        return new int[]{slot, use};
    }

    // Index of the first event later than t.
    public int firstEventAfter(double t) {
        // Linear scan; returns eventTime.length when no event is later than t.
        int i = 0;
        while (i < eventTime.length && eventTime[i] <= t) {
            i++;
        }
        return i;
    }

    /** Mouse-cursor position at {@code t}, lerped, or null when the clip has no cursor track. */
    public float[] cursorAt(double t) {
        int n = cursorTime.length;
        if (n == 0) {
            return null;
        }
        int lo = 0;
        int hi = n - 1;
        if (t <= cursorTime[0]) {
            return new float[]{cursorX[0], cursorY[0]};
        }
        if (t >= cursorTime[n - 1]) {
            return new float[]{cursorX[n - 1], cursorY[n - 1]};
        }
        // Same bracketing search as poseAt, over the cursor timestamps.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (cursorTime[mid] <= t) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double span = cursorTime[hi] - cursorTime[lo];
        // Across a gap wider than 250, hold the earlier position instead of lerping.
        float a = span <= 0 || span > 250 ? 0f : (float) ((t - cursorTime[lo]) / span);
        return new float[]{
            cursorX[lo] + (cursorX[hi] - cursorX[lo]) * a, cursorY[lo] + (cursorY[hi] - cursorY[lo]) * a
        };
    }

    /** Index of the latest inventory blob (type 2) at or before {@code t}, or -1 if there is none. */
    public int inventoryAt(double t) {
        int found = -1;
        // Stops at the first blob later than t, so the result is the last inventory-type blob at
        // or before t.
        for (int i = 0; i < blobs.size() && blobTimes.get(i)[0] <= t; i++) {
            if (blobTypes.get(i) == SelfTrack.BLOB_INVENTORY) {
                found = i;
            }
        }
        return found;
    }

    public int blobCount() {
        return blobs.size();
    }

    /**
     * Index accessors expect 0 <= i < blobCount() or eventCount() and throw otherwise.
     */
    public long blobTime(int i) {
        return blobTimes.get(i)[0];
    }

    public byte blobType(int i) {
        return blobTypes.get(i);
    }

    public byte[] blob(int i) {
        return blobs.get(i);
    }

    public int eventCount() {
        return eventTime.length;
    }

    public long eventTime(int i) {
        return eventTime[i];
    }

    public byte eventType(int i) {
        return eventType[i];
    }

    public int eventArg(int i) {
        return eventArg[i];
    }

    private Pose pose(int i) {
        return new Pose(x[i], y[i], z[i], yaw[i], pitch[i], flags[i]);
    }

    /**
     * With t in [0, 1] the result lies between a and b: 0 gives a, 1 gives b.
     */
    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
