/*
 * Checks a montage's round trip from clips to disk and back. Two clips are written, and b is
 * trimmed by a saved edit list. They become a montage whose bin and length follow the clips. That
 * montage and a later one are saved, then read back newest first. Reading again drops any part
 * whose clip file is gone.
 */
package dev.frameback.edit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MontageTest {

    /** New montage from picked clips, saved beside the clips folder, listed back newest first. */
    @Test
    void createSaveAndListBack(@TempDir Path dir) throws Exception {
        try (var clips = new Clips(dir)) {
            Path a = clips.write("a", 0, 3000);
            Path b = clips.write("b", 500, 2500);
            EditList cut = new EditList(500, 2500);
            cut.split(1000);
            cut.delete(0);
            // Saving the cut beside b makes b's part 1000 ms rather than 2000 ms, which the length
            // check expects as 3000 + 1000.
            cut.save(b);

            Montage m = Montage.create(List.of(a, b));
            assertEquals(List.of("a.fbclip", "b.fbclip"), m.bin);
            assertEquals(3000 + 1000, m.length(), 1e-9);
            m.effects.add(new Montage.Fx("flash", 200, Montage.defaultLength("flash")));
            m.save();
            // A short pause keeps the next montage strictly newer, so the newest-first list puts
            // it at index 0.
            Thread.sleep(2);
            Montage newer = Montage.create(List.of(a));

            List<Montage> all = Montage.all();
            assertEquals(2, all.size());
            assertEquals(1, all.get(0).parts.size());
            Montage back = all.get(1);
            assertEquals(dir.resolve("montages"), Montage.dir());
            assertEquals(List.of("flash"), back.effects.stream().map(f -> f.type).toList());
            assertArrayEquals(new double[] {1500, 2500, 1}, back.parts.get(1).rows.get(0));

            // A deleted clip drops out of the montage when it is read again.
            Files.delete(b);
            // Index 1 is still the older montage, now left with only a's part.
            assertEquals(1, Montage.all().get(1).parts.size());
            newer.delete();
            assertEquals(1, Montage.all().size());
        }
    }
}
