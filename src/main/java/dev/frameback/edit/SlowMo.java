package dev.frameback.edit;

import java.util.ArrayList;
import java.util.List;

/**
 * The bullet-time effect: around each hit, time slows down from shortly before it to shortly after.
 */
public final class SlowMo {
    private SlowMo() {}

    static final double BEFORE = 150;
    static final double AFTER = 300;
    static final float SLOW = 0.35f;

    /** Split these time rows around every hit: outside the windows the speed is untouched, inside them it is cut. */
    public static List<double[]> onHits(List<double[]> rows, List<Double> hits) {
        List<double[]> windows = new ArrayList<>();
        for (double h : hits.stream().sorted().toList()) {
            double a = h - BEFORE, b = h + AFTER;
            // Hits are sorted, so overlapping windows merge: hits at 1000 and 1200 give 850..1300
            // and 1050..1500, kept as 850..1500.
            if (!windows.isEmpty() && a <= windows.get(windows.size() - 1)[1]) windows.get(windows.size() - 1)[1] = b;
            else windows.add(new double[]{a, b});
        }
        List<double[]> out = new ArrayList<>();
        for (double[] r : rows) {
            double speed = r.length > 2 ? r[2] : 1;
            double at = r[0];
            // Windows are ascending, so at only moves forward.
            for (double[] w : windows) {
                if (w[1] <= at || w[0] >= r[1]) continue;
                if (w[0] > at) out.add(new double[]{at, w[0], speed});
                double end = Math.min(w[1], r[1]);
                // Inside a window the row's own speed is multiplied by 0.35.
                out.add(new double[]{Math.max(at, w[0]), end, speed * SLOW});
                at = end;
            }
            if (at < r[1]) out.add(new double[]{at, r[1], speed});
        }
        out.removeIf(r -> r[1] - r[0] < 1);
        return out;
    }
}
