package dev.frameback.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoEditTest {

    /** Each clip's last hit lands on its beat, played straight or ramped into the kill. */
    @Test
    void killsLandOnTheBeats(@TempDir Path dir) throws Exception {
        try (var clips = new Clips(dir)) {
            Path a = clips.write("a", 0, 6000);
            Path b = clips.write("b", 0, 6000);
            Path none = clips.write("none", 0, 6000);
            // a's latest hit inside the clip counts; the one past its end does not.
            Map<Path, List<Double>> hits = Map.of(a, List.of(1000.0, 4000.0, 9000.0), b, List.of(2500.0));
            double[] kill = {4000, 2500};
            for (boolean ramp : new boolean[] {false, true}) {
                AutoEdit.Result r = AutoEdit.build(List.of(a, none, b), List.of(6000.0, 3000.0), hits, ramp);
                assertEquals(2, r.used());
                assertEquals(0, r.missed());
                assertEquals(List.of(3000.0, 6000.0), r.kills());
                double at = 0;
                for (int i = 0; i < 2; i++) {
                    EditList e = r.parts().get(i).edit();
                    assertEquals(r.kills().get(i), at + e.outputAt(e.indexOfSource(kill[i]), kill[i]), 5);
                    at += e.outputLength();
                }
            }
        }
    }

    /** A kill too early in its clip to reach its beat even slowed down is counted as missed. */
    @Test
    void aKillThatCannotReachItsBeatIsMissed(@TempDir Path dir) throws Exception {
        try (var clips = new Clips(dir)) {
            Path a = clips.write("a", 0, 6000);
            AutoEdit.Result r = AutoEdit.build(List.of(a), List.of(4000.0), Map.of(a, List.of(200.0)), false);
            assertEquals(1, r.missed());
            assertEquals(0.25, r.parts().get(0).rows.get(0)[2], 1e-9);
            assertEquals(null, AutoEdit.build(List.of(a), List.of(4000.0), Map.of(), false));
        }
    }
}
