package dev.frameback.edit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.frameback.FramebackClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * What to play of a clip: an ordered list of pieces of the recording, each at its own speed.
 *
 * Time has two frames. Source time runs along the recording, from {@link #min} to
 * {@link #max}. Output time runs along what this plays once the cuts and speeds are applied.
 * The two only agree while every piece runs at full speed with nothing cut.
 */
public final class EditList {
    public static final String EXTENSION = ".fbedit";
    /**
     * In source ms, whatever the segment's speed.
     */
    public static final double MIN_LENGTH = 100;

    /** The speeds a segment can be set to. */
    public static final float[] SPEEDS = {0.25f, 0.5f, 1f, 2f};

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** A piece of the recording, played at its own speed. */
    public static final class Segment {
        /** Source times, in ms. */
        public double start;
        public double end;
        /** Source time per output time; 1 is the recording's own pace. */
        public float speed = 1;
        /** Identifies the segment within its list. */
        public int id;

        Segment(double start, double end, float speed, int id) {
            this.start = start;
            this.end = end;
            this.speed = speed;
            this.id = id;
        }

        /** How much of the recording it shows. */
        public double sourceLength() { return end - start; }
        /** How much time it takes to play. */
        public double outputLength() { return (end - start) / speed; }

        Segment copy() { return new Segment(start, end, speed, id); }
    }

    public final double min, max;
    /**
     * The trims assume the segments sit in source order without overlapping.
     */
    private final java.util.List<Segment> segments = new java.util.ArrayList<>();
    private int nextId;

    /** One piece covering the whole part at full speed. */
    public EditList(double min, double max) {
        this.min = min;
        this.max = max;
        segments.add(new Segment(min, max, 1, nextId++));
    }

    /**
     * Segments are copied, so changing one list never reaches the other.
     */
    private EditList(double min, double max, java.util.List<Segment> list, int nextId) {
        this.min = min;
        this.max = max;
        for (var s : list) segments.add(s.copy());
        this.nextId = nextId;
    }

    public EditList copy() { return new EditList(min, max, segments, nextId); }

    /**
     * The live list: changes made through it change this edit.
     */
    public java.util.List<Segment> segments() { return segments; }

    /** True when there is nothing here to remember. */
    public boolean untouched() {
        // 1 ms of slack on each end still counts as whole.
        return segments.size() == 1 && segments.get(0).start <= min + 1
                && segments.get(0).end >= max - 1 && segments.get(0).speed == 1;
    }

    /** How long what this plays takes. */
    public double outputLength() {
        double total = 0;
        for (var s : segments) total += s.outputLength();
        return total;
    }

    /** Where a segment begins, in output time. */
    public double outputStart(int index) {
        double t = 0;
        for (int i = 0; i < index && i < segments.size(); i++) t += segments.get(i).outputLength();
        return t;
    }

    /** The segment playing at {@code t}; the last one when {@code t} is past the end. */
    public int indexAt(double t) {
        double at = 0;
        for (int i = 0; i < segments.size(); i++) {
            double len = segments.get(i).outputLength();
            // A t before 0 falls in the first segment.
            if (t < at + len) return i;
            at += len;
        }
        return segments.size() - 1;
    }

    /** The source time playing at output time {@code t}. */
    public double sourceAt(double t) {
        if (segments.isEmpty()) return min;
        int i = indexAt(t);
        var s = segments.get(i);
        // Clamped to the segment, so a t past the end gives that segment's end, not a time beyond
        // it.
        double into = Math.max(0, Math.min(s.outputLength(), t - outputStart(i)));
        return s.start + into * s.speed;
    }

    /** The output time showing {@code source} in segment {@code index}. */
    public double outputAt(int index, double source) {
        var s = segments.get(index);
        // A source time outside the segment is clamped to its nearest end.
        return outputStart(index) + (Math.max(s.start, Math.min(s.end, source)) - s.start) / s.speed;
    }

    /** The segment {@code source} is inside, or -1 when a cut removed it. */
    public int indexOfSource(double source) {
        for (int i = 0; i < segments.size(); i++) {
            var s = segments.get(i);
            // With the half-ms shift, a source time exactly at a boundary belongs to the segment
            // that starts there.
            if (source >= s.start - 0.5 && source < s.end - 0.5) return i;
        }
        return -1;
    }

    /** Every boundary between pieces in output time, both ends included. */
    public java.util.List<Double> editPoints() {
        var points = new java.util.ArrayList<Double>();
        double t = 0;
        points.add(0.0);
        for (var s : segments) {
            t += s.outputLength();
            points.add(t);
        }
        return points;
    }

    /** Cut the segment under {@code t} in two. Refused when either side would be shorter than {@link #MIN_LENGTH}. */
    public boolean split(double t) {
        if (segments.isEmpty()) return false;
        int i = indexAt(t);
        var s = segments.get(i);
        double at = sourceAt(t);
        // The right half keeps the speed and gets a new id. The left half keeps its id and is
        // shortened in place.
        if (at - s.start < MIN_LENGTH || s.end - at < MIN_LENGTH) return false;
        var right = new Segment(at, s.end, s.speed, nextId++);
        s.end = at;
        segments.add(i + 1, right);
        return true;
    }

    /** Take a segment out. The last one stays. */
    public boolean delete(int index) {
        if (segments.size() <= 1 || index < 0 || index >= segments.size()) return false;
        segments.remove(index);
        return true;
    }

    /** Move a segment's start, keeping it off its neighbours. */
    public boolean trimStart(int index, double source) {
        var s = segments.get(index);
        double floor = index > 0 ? segments.get(index - 1).end : min;
        // When the neighbour leaves less than MIN_LENGTH, the floor wins over the minimum length.
        double v = Math.max(floor, Math.min(s.end - MIN_LENGTH, source));
        // Moves under half a ms count as no change.
        if (Math.abs(v - s.start) < 0.5) return false;
        s.start = v;
        return true;
    }

    /** Move a segment's end, keeping it off its neighbours. */
    public boolean trimEnd(int index, double source) {
        var s = segments.get(index);
        double ceil = index < segments.size() - 1 ? segments.get(index + 1).start : max;
        double v = Math.min(ceil, Math.max(s.start + MIN_LENGTH, source));
        if (Math.abs(v - s.end) < 0.5) return false;
        s.end = v;
        return true;
    }

    /** Move the start of the segment under {@code t} up to the source time playing there. */
    public boolean rippleTrimBefore(double t) {
        return trimStart(indexAt(t), sourceAt(t));
    }

    /** Move the end of the segment under {@code t} back to the source time playing there. */
    public boolean rippleTrimAfter(double t) {
        return trimEnd(indexAt(t), sourceAt(t));
    }

    /** Play a segment at another pace. A no-op when it is already there. */
    public boolean setSpeed(int index, float speed) {
        // Exact float comparison, which matches values taken from SPEEDS.
        if (index < 0 || index >= segments.size() || segments.get(index).speed == speed) return false;
        segments.get(index).speed = speed;
        return true;
    }

    /**
     * The saved min and max are only stored: load clamps the segments to the window the caller
     * passes.
     */
    private record Stored(int version, double min, double max, java.util.List<double[]> segments) {}

    /** The edit list sitting next to a clip's file. */
    public static Path fileFor(Path clip) {
        // The clip's name with .fbclip swapped for the edit extension: a.fbclip gives a.fbedit in
        // the same folder.
        return clip.resolveSibling(
                clip.getFileName().toString().replace(".fbclip", EXTENSION));
    }

    /**
     * Builds an edit list from rows of {start, end} or {start, end, speed}, clamped to the
     * part. Null when no row is left.
     */
    public static EditList of(double min, double max, java.util.List<double[]> rows) {
        var list = new java.util.ArrayList<Segment>();
        int id = 0;
        for (var d : rows) {
            double a = Math.max(min, d[0]), b = Math.min(max, d[1]);
            // Rows under 1 ms after clamping are dropped, and ids are renumbered from 0 in row
            // order.
            if (b - a >= 1) list.add(new Segment(a, b, d.length > 2 ? (float) d[2] : 1, id++));
        }
        return list.isEmpty() ? null : new EditList(min, max, list, id);
    }

    /** The segments as rows of start, end, speed, as a montage part stores them. */
    public java.util.List<double[]> rows() {
        var list = new java.util.ArrayList<double[]>();
        for (var s : segments) list.add(new double[] {s.start, s.end, s.speed});
        return list;
    }

    /** Reads a clip's edits, clamped to its part. Null when there are none or they cannot be read. */
    public static EditList load(Path clip, double min, double max) {
        var file = fileFor(clip);
        if (!Files.exists(file)) return null;
        try {
            var stored = GSON.fromJson(Files.readString(file), Stored.class);
            if (stored == null || stored.segments == null || stored.segments.isEmpty()) return null;
            var list = new java.util.ArrayList<Segment>();
            int id = 0;
            for (var d : stored.segments) {
                double a = Math.max(min, d[0]), b = Math.min(max, d[1]);
                if (b - a >= 1) list.add(new Segment(a, b, d.length > 2 ? (float) d[2] : 1, id++));
            }
            return list.isEmpty() ? null : new EditList(min, max, list, id);
        } catch (IOException | RuntimeException e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't read edits for {}", clip, e);
            return null;
        }
    }

    public void save(Path clip) {
        var file = fileFor(clip);
        try {
            // An untouched edit removes the file, so the clip loads as whole again.
            if (untouched()) {
                Files.deleteIfExists(file);
                return;
            }
            var list = new java.util.ArrayList<double[]>();
            for (var s : segments) list.add(new double[] {s.start, s.end, s.speed});
            Files.writeString(file, GSON.toJson(new Stored(1, min, max, list)));
        } catch (IOException e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't save edits for {}", clip, e);
        }
    }
}
