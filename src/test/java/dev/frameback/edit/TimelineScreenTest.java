package dev.frameback.edit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.frameback.record.SelfTrack;
import dev.frameback.screen.MontagesScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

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

    /** A clip dragged from the side list onto the track, after the part there, becomes a part of its own length. */
    @Test
    void aClipDraggedOntoTheTrackBecomesAPart(@TempDir Path dir) throws Exception {
        try (var clips = new Clips(dir)) {
            Montage m = Montage.create(List.of(clips.write("a", 0, 10000)));
            m.bin.add(clips.write("b", 0, 6000).getFileName().toString());
            TimelineScreen screen = new TimelineScreen(m, new MontagesScreen(null));
            Minecraft mc = Minecraft.getInstance();
            mc.gui.setScreen(screen);
            // Hit areas are laid out as a frame is drawn (in the UI pass after the world's); the
            // side list's second row, then the track's end.
            mc.gameRenderer.render(mc.getDeltaTracker(), true);
            screen.mouseClicked(new MouseButtonEvent(150, 125, new MouseButtonInfo(0, 0)), false);
            screen.mouseDragged(new MouseButtonEvent(900, 420, new MouseButtonInfo(0, 0)), 750, 295);
            screen.mouseReleased(new MouseButtonEvent(900, 420, new MouseButtonInfo(0, 0)));

            assertEquals(2, m.parts.size());
            assertEquals(6000, m.parts.get(1).length(), 1e-9);
            assertEquals(16000, m.length(), 1e-9);
            mc.gui.setScreen(null);
        }
    }

    /** The hits the player's own track holds (attacks) are read from the part's clip; slow-mo on hits slows around them. */
    @Test
    void slowMoOnHitsSlowsThePartAroundItsClipsHits(@TempDir Path dir) throws Exception {
        try (var clips = new Clips(dir)) {
            SelfTrack self = new SelfTrack();
            self.event(1000, SelfTrack.EVENT_SWING_MAIN, 0);
            self.event(1000, SelfTrack.EVENT_ATTACK, 7);
            Montage m = Montage.create(List.of(clips.write("a", 0, 3000, self)));
            TimelineScreen screen = new TimelineScreen(m, new MontagesScreen(null));

            Field hits = TimelineScreen.class.getDeclaredField("HITS");
            hits.setAccessible(true);
            // The clip is read in the background.
            for (int i = 0; i < 100 && ((Map<?, ?>) hits.get(null)).get(m.parts.get(0).clipFile()).equals(List.of()); i++)
                Thread.sleep(20);
            Field selPart = TimelineScreen.class.getDeclaredField("selPart");
            selPart.setAccessible(true);
            selPart.set(screen, m.parts.get(0));
            Method slowmo = TimelineScreen.class.getDeclaredMethod("slowmoOnHits");
            slowmo.setAccessible(true);
            slowmo.invoke(screen);

            List<double[]> rows = m.parts.get(0).rows;
            assertEquals(3, rows.size());
            assertArrayEquals(new double[] {1000 - SlowMo.BEFORE, 1000 + SlowMo.AFTER, SlowMo.SLOW}, rows.get(1));
        }
    }

    /** An auto edit replaces the parts; the part selected before it is dropped, so the next frame draws. */
    @Test
    @SuppressWarnings("unchecked")
    void anAutoEditLeavesNoPartSelectedFromBeforeIt(@TempDir Path dir) throws Exception {
        try (var clips = new Clips(dir)) {
            SelfTrack self = new SelfTrack();
            self.event(1000, SelfTrack.EVENT_ATTACK, 7);
            Montage m = Montage.create(List.of(clips.write("a", 0, 3000, self)));
            m.markers.add(2000.0);
            Path clip = m.parts.get(0).clipFile();
            TimelineScreen screen = new TimelineScreen(m, new MontagesScreen(null));
            Field hits = TimelineScreen.class.getDeclaredField("HITS");
            hits.setAccessible(true);
            for (int i = 0; i < 100 && ((Map<?, ?>) hits.get(null)).get(clip).equals(List.of()); i++)
                Thread.sleep(20);
            Field selPart = TimelineScreen.class.getDeclaredField("selPart");
            selPart.setAccessible(true);
            selPart.set(screen, m.parts.get(0));
            Field autoClips = TimelineScreen.class.getDeclaredField("autoClips");
            autoClips.setAccessible(true);
            ((List<Path>) autoClips.get(screen)).add(clip);
            // As while a part's clip loads: the seek to the start loads none.
            Field switching = TimelineScreen.class.getDeclaredField("switching");
            switching.setAccessible(true);
            switching.set(null, true);
            Minecraft mc = Minecraft.getInstance();
            try {
                Method apply = TimelineScreen.class.getDeclaredMethod("applyAutoEdit");
                apply.setAccessible(true);
                apply.invoke(screen);
                mc.gui.setScreen(screen);
                mc.gameRenderer.render(mc.getDeltaTracker(), true);
                assertEquals(null, selPart.get(screen));
            } finally {
                switching.set(null, false);
                mc.gui.setScreen(null);
            }
        }
    }
}
