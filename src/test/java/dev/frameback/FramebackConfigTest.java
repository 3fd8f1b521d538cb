/*
 * Tests FramebackConfig's load, repair, save and reset against the real config file. Out-of-range
 * or invalid stored values come back clamped or replaced, and the repaired values are written
 * back. Saved settings survive a reload, a reset keeps only the clips folder, and an unparseable
 * file is copied aside before defaults replace it. After each test the file is deleted and
 * reloaded, so the next test starts from defaults.
 */
package dev.frameback;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FramebackConfigTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("frameback.json");

    /** As at a new launch: the next get() reads the file. */
    private static FramebackConfig reload() throws Exception {
        // Clears the private static singleton named "instance" by reflection; if that field is
        // renamed, this lookup throws and every test here fails.
        Field f = FramebackConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return FramebackConfig.get();
    }

    @AfterEach
    void defaults() throws Exception {
        // Deleting and then reloading leaves defaults in memory for the next test, in whichever
        // order JUnit runs the tests.
        Files.deleteIfExists(FILE);
        reload();
    }

    @Test
    void loadClampsAndRepairsStoredValues() throws Exception {
        // Every value here is out of range, unknown or null, so each assertion below checks one
        // repair.
        Files.writeString(FILE, """
                {"bufferSeconds": 5, "recordRadiusChunks": 40, "clipSoundVolume": -3,
                 "recordingMaxMinutes": 500, "exportFps": 50, "liveFps": 120, "liveResolution": "P2160",
                 "blurSamples": 7, "blurAmount": 9, "exportCodec": "HEVC", "bufferMode": "NOPE",
                 "favorites": null, "clipsFolder": null}""");
        FramebackConfig c = reload();
        // A bufferSeconds of 5 is below the minimum and rises to MIN_BUFFER_SECONDS, which the
        // reload further down shows to be 10.
        assertEquals(FramebackConfig.MIN_BUFFER_SECONDS, c.bufferSeconds);
        // 40 chunks comes down to 16, a volume of -3 rises to 0, and 500 minutes comes down to
        // 120.
        assertEquals(16, c.recordRadiusChunks);
        assertEquals(0, c.clipSoundVolume);
        assertEquals(120, c.recordingMaxMinutes);
        // Both the export rate of 50 and the live rate of 120 come back as 60.
        assertEquals(60, c.exportFps);
        assertEquals(60, c.liveFps);
        assertEquals(FramebackConfig.Resolution.P1080, c.liveResolution);
        // 7 blur samples become 16, and a blur amount of 9 becomes 2.
        assertEquals(16, c.blurSamples);
        assertEquals(2f, c.blurAmount);
        // The one-time migration puts the codec back to H.264.
        assertEquals(FramebackConfig.Codec.H264, c.exportCodec);
        // An enum name that matches no constant falls back to WHILE_PLAYING; a null list becomes
        // empty and a null folder becomes "".
        assertEquals(FramebackConfig.BufferMode.WHILE_PLAYING, c.bufferMode);
        assertEquals(0, c.favorites.size());
        assertEquals("", c.clipsFolder);
        // The repaired values are written back.
        assertEquals(10, reload().bufferSeconds);

        // A file that names only bufferSeconds, with 400 above the range, loads it as
        // MAX_BUFFER_SECONDS.
        Files.writeString(FILE, "{\"bufferSeconds\": 400}");
        assertEquals(FramebackConfig.MAX_BUFFER_SECONDS, reload().bufferSeconds);
    }

    @Test
    void savedSettingsComeBackOnTheNextLaunch() throws Exception {
        FramebackConfig c = FramebackConfig.get();
        c.bufferSeconds = 45;
        c.exportCodec = FramebackConfig.Codec.HEVC;
        c.clipNames.put("a.fbclip", "Best");
        c.favorites.add("a.fbclip");
        // Reloading afterwards reads back what save() wrote, as a new launch would.
        c.save();
        FramebackConfig back = reload();
        assertEquals(45, back.bufferSeconds);
        // After the migration ran once, a chosen codec stays.
        assertEquals(FramebackConfig.Codec.HEVC, back.exportCodec);
        assertEquals("Best", back.clipNames.get("a.fbclip"));
        assertEquals(java.util.List.of("a.fbclip"), back.favorites);

        // Reset keeps only the clips folder.
        back.clipsFolder = "/clips";
        // Only the reload shows the reset values, so the reset itself writes the file.
        back.resetToDefaults();
        FramebackConfig reset = reload();
        assertEquals(60, reset.bufferSeconds);
        assertEquals("/clips", reset.clipsFolder);
        assertEquals(0, reset.clipNames.size());
        // A codec chosen after the reset stays too.
        reset.exportCodec = FramebackConfig.Codec.HEVC;
        reset.save();
        assertEquals(FramebackConfig.Codec.HEVC, reload().exportCodec);
    }

    @Test
    void anUnreadableFileIsKeptBeforeDefaultsReplaceIt() throws Exception {
        // The JSON lacks its closing braces, so it cannot be parsed.
        String broken = "{\"bufferSeconds\": 45, \"clipNames\": {\"a.fbclip\": \"Best\"";
        Files.writeString(FILE, broken);
        Path backup = FILE.resolveSibling("frameback.json.bak");
        try {
            // The load falls back to the default of 60 and keeps the unreadable text unchanged in
            // the .bak file. The finally block removes that backup, since the cleanup after each
            // test deletes only the main file.
            assertEquals(60, reload().bufferSeconds);
            assertEquals(broken, Files.readString(backup));
        } finally {
            Files.deleteIfExists(backup);
        }
    }
}
