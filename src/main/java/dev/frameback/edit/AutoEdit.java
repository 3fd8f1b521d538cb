package dev.frameback.edit;

import java.nio.file.Path;

/**
 * Builds a montage that cuts on the beat: each clip's kill lands on one marker, and the cut
 * between two clips falls a little after the earlier kill. A clip without enough footage
 * before its kill runs slowed to reach its marker; with the ramp on, a long lead plays at
 * full speed and slows down just before the kill.
 */
final class AutoEdit {
    /** Most footage kept after the last kill. */
    private static final double END_TAIL = 1500;
    /** Most footage kept after a kill before the next cut. */
    private static final double AFTER_KILL = 900;
    /** The slowest a clip is stretched so its kill reaches the beat. */
    private static final double SLOWEST = 0.25;
    /** Output time of the slowed stretch just before a kill. */
    private static final double RAMP = 450;
    /**
     * Source time per output time in the ramp: 180 source ms at 0.4 play for 450 output ms, which
     * is RAMP.
     */
    private static final double RAMP_SPEED = 0.4;

    private AutoEdit() {}

    /**
     * Kills are output times, the beats they landed on. Used is how many clips were paired with a
     * beat, and missed is how many of those could not reach their beat even at SLOWEST.
     */
    record Result(java.util.List<Montage.Part> parts, java.util.List<Double> kills,
            int used, int missed) {}

    /**
     * Lays out, in order and one per marker, the clips that have a kill inside their part.
     * Clips that cannot be read are skipped.
     */
    static Result build(java.util.List<Path> clips, java.util.List<Double> markers,
            java.util.Map<Path, java.util.List<Double>> hits, boolean ramp) {
        var beats = new java.util.ArrayList<>(markers);
        beats.sort(Double::compare);

        var bases = new java.util.ArrayList<Montage.Part>();
        var killAt = new java.util.ArrayList<Double>();
        for (var clip : clips) {
            try {
                var base = Montage.partOf(clip);
                // Its latest kill inside the part.
                double kill = -1;
                // Hits are source times in the clip; only the last one inside the part's window
                // counts.
                for (double h : hits.getOrDefault(clip, java.util.List.of())) {
                    if (h >= base.min && h <= base.max) kill = Math.max(kill, h);
                }
                if (kill < 0) continue;
                bases.add(base);
                killAt.add(kill);
            } catch (java.io.IOException ignored) {}
        }
        return layout(bases, killAt, beats, ramp);
    }

    /** The layout alone, on parts with their kill times; null when there is nothing to lay out. */
    static Result layout(java.util.List<Montage.Part> bases, java.util.List<Double> killAt,
            java.util.List<Double> beats, boolean ramp) {
        // Clips or beats beyond the shorter list are dropped, so beats should hold at least as
        // many markers as there are clips.
        int n = Math.min(bases.size(), beats.size());
        if (n == 0) return null;

        // cut[i] is the output time where clip i starts, and cut[n] is where the last one ends.
        double[] cut = new double[n + 1];
        cut[0] = 0;
        for (int i = 1; i < n; i++) {
            double prevBeat = beats.get(i - 1), beat = beats.get(i);
            double afterAvail = bases.get(i - 1).max - killAt.get(i - 1);
            double beforeAvail = killAt.get(i) - bases.get(i).min;
            // lo and hi keep the cut 50 ms off both beats. lo leaves the next clip enough footage
            // before its kill, and hi leaves the previous clip enough after its kill.
            double lo = Math.max(prevBeat + 50, beat - beforeAvail);
            double hi = Math.min(beat - 50, prevBeat + afterAvail);
            // Take a little past the previous kill and leave the rest of the gap to the next
            // clip, rather than running one clip across the whole of it.
            double want = prevBeat + Math.min(AFTER_KILL, (beat - prevBeat) * 0.35);
            // When the two clips cannot cover the gap between them, keep the cut inside it anyway.
            cut[i] = lo <= hi ? Math.max(lo, Math.min(hi, want))
                    : Math.max(prevBeat + 50, Math.min(beat - 50, hi));
        }
        // The last clip ends at most END_TAIL after its beat, less if its footage runs out sooner.
        cut[n] = beats.get(n - 1) + Math.min(END_TAIL, bases.get(n - 1).max - killAt.get(n - 1));

        var parts = new java.util.ArrayList<Montage.Part>();
        var kills = new java.util.ArrayList<Double>();
        int missed = 0;
        double cursor = 0;
        for (int i = 0; i < n; i++) {
            var p = bases.get(i);
            double kill = killAt.get(i);
            double beat = beats.get(i);
            // The cursor is where the output actually ends so far, which can differ from cut[i]
            // when footage ran short. Lead is measured from there.
            double lead = Math.max(0, beat - cursor);
            // Footage kept after the kill, up to the next cut.
            double tail = Math.max(0, cut[i + 1] - beat);

            // At full speed the clip starts {@code lead} before the kill, so the kill lands on the beat.
            double speed = 1;
            double from = kill - lead;
            p.rows = new java.util.ArrayList<>();
            // 180 source ms at RAMP_SPEED take 450 output ms (RAMP). The full-speed stretch before
            // it takes lead - RAMP, so the kill still lands after exactly lead.
            double rampSrc = 180;

            // A long lead: play at full speed, then slow the last stretch into the kill.
            if (ramp && lead > 675
                    && kill - (lead - RAMP) - rampSrc >= p.min) {
                from = kill - rampSrc - (lead - RAMP);
                p.rows.add(new double[] {from, kill - rampSrc, 1});
                p.rows.add(new double[] {kill - rampSrc, kill, RAMP_SPEED});
                double to = Math.min(p.max, kill + tail);
                if (to - kill > 1) p.rows.add(new double[] {kill, to, 1});
                parts.add(p);
                kills.add(beat);
                // The two stretches before the kill take (lead - RAMP) + RAMP = lead output time.
                cursor += lead + (to - kill);
                continue;
            }

            if (from < p.min) {
                // Not enough footage before the kill: slow it down, no slower than SLOWEST.
                // A kill that still cannot reach the beat counts as missed.
                speed = Math.max(SLOWEST, (kill - p.min) / Math.max(1, lead));
                from = Math.max(p.min, kill - lead * speed);
                // The kill is missed only when even at SLOWEST the footage falls more than 1 ms
                // short.
                if (kill - p.min < lead * SLOWEST - 1) missed++;
            }
            double to = Math.min(p.max, kill + tail);

            if (kill - from > 1) p.rows.add(new double[] {from, kill, speed});
            if (to - kill > 1) p.rows.add(new double[] {kill, to, 1});
            // A clip that ends up with no rows takes no beat slot in the output, but it still
            // counts in used.
            if (p.rows.isEmpty()) continue;
            parts.add(p);
            kills.add(beat);
            cursor += (kill - from) / speed + (to - kill);
        }
        return new Result(parts, kills, n, missed);
    }

    /** Checks that {@link #layout} lands every kill on its beat. */
    static void selfCheck() {
        var parts = new java.util.ArrayList<Montage.Part>();
        for (int i = 0; i < 3; i++) {
            var p = new Montage.Part();
            p.min = 0;
            p.max = 10_000;
            parts.add(p);
        }
        var kills = java.util.List.of(8000.0, 1000.0, 6000.0);
        var beats = java.util.List.of(5000.0, 9000.0, 12000.0);
        var r = layout(parts, kills, beats, true);

        double at = 0;
        double[] k = {8000, 1000, 6000};
        for (int i = 0; i < r.parts().size(); i++) {
            // Each part is rebuilt with the same 0..10000 window the test parts were given.
            var e = EditList.of(0, 10_000, r.parts().get(i).rows);
            // The kill sits at the start of its own segment, so its output time is that segment's
            // start plus the montage time before this part.
            double killOut = at + e.outputAt(e.indexOfSource(k[i]), k[i]);
            if (Math.abs(killOut - r.kills().get(i)) > 5)
                throw new AssertionError("kill " + i + " at " + killOut + ", not " + r.kills().get(i));
            at += e.outputLength();
        }
    }

}
