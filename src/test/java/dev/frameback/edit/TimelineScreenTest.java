package dev.frameback.edit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.frameback.screen.MontagesScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The timeline's edit rules, reached without drawing: its split and undo are private and keyed. */
class TimelineScreenTest {

    @Test
    void splitAtThePlayheadAutosavesAndUndoes(@TempDir Path dir) throws Exception {
        try (var clips = new Clips(dir)) {
            Montage m = Montage.create(List.of(clips.write("a", 0, 3000)));
            TimelineScreen screen = new TimelineScreen(m, new MontagesScreen(null));

            Field playhead = TimelineScreen.class.getDeclaredField("playhead");
            playhead.setAccessible(true);
            Method split = TimelineScreen.class.getDeclaredMethod("split");
            split.setAccessible(true);
            Method undo = TimelineScreen.class.getDeclaredMethod("undo", boolean.class);
            undo.setAccessible(true);

            // At the very start there is nothing to cut off.
            split.invoke(screen);
            assertEquals(1, m.parts.size());

            playhead.set(screen, 1200.0);
            split.invoke(screen);
            assertEquals(2, m.parts.size());
            assertArrayEquals(new double[] {0, 1200, 1}, m.parts.get(0).rows.get(0));
            assertArrayEquals(new double[] {1200, 3000, 1}, m.parts.get(1).rows.get(0));
            assertEquals(2, Montage.all().get(0).parts.size());

            undo.invoke(screen, true);
            assertEquals(1, m.parts.size());
            assertEquals(1, Montage.all().get(0).parts.size());
            undo.invoke(screen, false);
            assertEquals(2, Montage.all().get(0).parts.size());
        }
    }
}
