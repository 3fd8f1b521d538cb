package dev.frameback.replay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.frameback.record.SelfTrack;
import dev.frameback.record.SelfTrackAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The recorded player's track as ClipWriter stores it and ClipReader reads it back. */
class SelfPlaybackTest {

    private static SelfTrack track() {
        SelfTrack t = new SelfTrack();
        t.sample(1000, 0, 64, 0, 170f, 0f, SelfTrack.FLAG_SNEAK);
        t.sample(1100, 10, 64, -4, -170f, 20f, (byte) 0);
        t.event(1050, SelfTrack.EVENT_SLOT, 4);
        t.event(1080, SelfTrack.EVENT_USE_START, 1);
        t.event(1120, SelfTrack.EVENT_USE_STOP, 0);
        return t;
    }

    private static byte[] written(SelfTrack t) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SelfTrackAccess.write(t, new DataOutputStream(bytes), 1000);
        return bytes.toByteArray();
    }

    private static SelfPlayback read(byte[] b) throws Exception {
        return SelfPlayback.read(new DataInputStream(new ByteArrayInputStream(b)));
    }

    @Test
    void posesInterpolateAndHeldStateFoldsFromEvents() throws Exception {
        SelfPlayback p = read(written(track()));

        // Halfway: positions and pitch lerp, yaw takes the short way across the seam, flags stay
        // those of the earlier sample.
        SelfPlayback.Pose mid = p.poseAt(50);
        assertEquals(5, mid.x(), 1e-9);
        assertEquals(-2, mid.z(), 1e-9);
        assertEquals(180f, mid.yaw(), 1e-4f);
        assertEquals(10f, mid.pitch(), 1e-4f);
        assertEquals(SelfTrack.FLAG_SNEAK, mid.flags());
        // Outside the track the end samples are held.
        assertEquals(0, p.poseAt(-20).x());
        assertEquals(10, p.poseAt(5000).x());

        assertArrayEquals(new int[] {-1, -1}, p.heldAt(40));
        assertArrayEquals(new int[] {4, -1}, p.heldAt(60));
        assertArrayEquals(new int[] {4, 1}, p.heldAt(100));
        assertArrayEquals(new int[] {4, -1}, p.heldAt(130));
    }

    @Test
    void olderClipsWithoutTrailingSectionsStillPlay() throws Exception {
        SelfTrack t = track();
        t.cursor(1000, 0.5f, 0.5f);
        byte[] full = written(t);
        // Cut inside the cursor section: poses and events remain, the optional tracks are empty.
        SelfPlayback p = read(Arrays.copyOf(full, full.length - 6));
        assertEquals(10, p.poseAt(100).x());
        assertArrayEquals(new int[] {4, 1}, p.heldAt(100));
        assertNull(p.cursorAt(0));
        assertNull(p.cameraAt(0));
    }
}
