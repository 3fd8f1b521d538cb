package dev.frameback.edit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditListTest {

    /** The editor's edits, saved beside the clip, are what a montage part of that clip plays. */
    @Test
    void editsSavedBesideTheClipReachTheMontage(@TempDir Path dir) throws Exception {
        try (var clips = new Clips(dir)) {
            Path clip = clips.write("a", 0, 4000);
            EditList e = new EditList(0, 4000);
            assertTrue(e.split(1000));
            assertTrue(e.split(3000));
            assertTrue(e.delete(1));
            assertTrue(e.setSpeed(1, EditList.SPEEDS[1]));
            e.save(clip);
            assertTrue(Files.exists(dir.resolve("clips/a.fbedit")));

            Montage.Part part = Montage.partOf(clip);
            assertEquals(2, part.rows.size());
            assertArrayEquals(new double[] {0, 1000, 1}, part.rows.get(0));
            assertArrayEquals(new double[] {3000, 4000, 0.5}, part.rows.get(1));
            // 1 s at full speed, then 1 s of source at half speed.
            assertEquals(3000, part.length(), 1e-9);

            // Loaded into a narrower window, the segments are clamped to it.
            EditList narrow = EditList.load(clip, 500, 3500);
            assertEquals(2, narrow.segments().size());
            assertEquals(500, narrow.segments().get(0).start);
            assertEquals(3500, narrow.segments().get(1).end);

            // Back to whole: the file goes, and the clip loads whole again.
            new EditList(0, 4000).save(clip);
            assertFalse(Files.exists(dir.resolve("clips/a.fbedit")));
            assertNull(EditList.load(clip, 0, 4000));
        }
    }

    @Test
    void splitDeleteAndSpeedKeepTheirLimits() {
        EditList e = new EditList(0, 1000);
        // Neither side may be shorter than MIN_LENGTH.
        assertFalse(e.split(EditList.MIN_LENGTH - 1));
        assertFalse(e.split(1000 - EditList.MIN_LENGTH + 1));
        // The last segment stays.
        assertFalse(e.delete(0));
        assertTrue(e.split(500));
        assertEquals(2, e.segments().size());
        // Splitting in output time of a slowed segment cuts at the source time playing there.
        assertTrue(e.setSpeed(1, 0.25f));
        assertFalse(e.setSpeed(1, 0.25f));
        assertEquals(500 + 500 / 0.25, e.outputLength(), 1e-9);
        assertTrue(e.split(500 + 1000));
        assertEquals(750, e.segments().get(1).end, 1e-9);
        assertEquals(0.25f, e.segments().get(2).speed);
        assertEquals(750, e.sourceAt(1500), 1e-9);
    }

    @Test
    void trimsStopAtNeighboursAndMinimumLength() {
        EditList e = new EditList(0, 1000);
        e.split(500);
        // A segment's end cannot come closer than MIN_LENGTH to its start.
        assertTrue(e.trimEnd(0, 10));
        assertEquals(EditList.MIN_LENGTH, e.segments().get(0).end);
        // Nor run past the start of the next one.
        assertTrue(e.trimEnd(0, 900));
        assertEquals(500, e.segments().get(0).end);
        assertFalse(e.trimStart(1, 100));
        assertTrue(e.trimStart(1, 960));
        assertEquals(1000 - EditList.MIN_LENGTH, e.segments().get(1).start);
    }

    /** Hits close together slow one merged window; outside it the row keeps its own speed. */
    @Test
    void slowMotionAroundHits() {
        var rows = SlowMo.onHits(java.util.List.of(new double[] {0, 3000, 2}),
                java.util.List.of(2200.0, 1000.0, 1200.0));
        EditList e = EditList.of(0, 3000, rows);
        // 850..1500 for the first two, 2050..2500 for the last.
        assertEquals(5, e.segments().size());
        assertEquals(1000 - SlowMo.BEFORE, e.segments().get(0).end);
        assertEquals(1200 + SlowMo.AFTER, e.segments().get(1).end);
        assertEquals(2 * SlowMo.SLOW, e.segments().get(1).speed, 1e-6);
        assertEquals(2f, e.segments().get(2).speed);
        assertEquals(2200 - SlowMo.BEFORE, e.segments().get(3).start);
    }
}
