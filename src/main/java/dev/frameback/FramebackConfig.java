/*
 * Holds the mod's settings as one shared instance backed by frameback.json in the Fabric config
 * directory. The first get() call runs load(), which reads the file with Gson or falls back to a
 * default object, then repairs nulls and clamps or snaps out-of-range values and writes the result
 * straight back. Callers change the public fields directly and call save() to persist them.
 * resetToDefaults swaps in a new shared instance, so any reference taken earlier from get() no
 * longer points at the live settings.
 */
package dev.frameback;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/** Persistent settings. Gson-serialized; unknown fields and missing fields are tolerated. */
public final class FramebackConfig {

    /**
     * Bottom of the buffer-length range; load() clamps bufferSeconds into 10 to 300, so a stored 5
     * becomes 10 and 600 becomes 300.
     */
    public static final int MIN_BUFFER_SECONDS = 10;
    /** Top of the buffer-length range. */
    public static final int MAX_BUFFER_SECONDS = 300;

    /** When instant replay records. */
    public enum BufferMode { WHILE_PLAYING, SERVERS_ONLY, MANUAL }

    /** Preset video resolutions. */
    public enum Resolution {
        /**
         * Width and height in pixels; P2160 is accepted for export but load() demotes it to P1080
         * for the live buffer.
         */
        P720(1280, 720), P1080(1920, 1080), P1440(2560, 1440), P2160(3840, 2160);
        public final int width, height;
        Resolution(int w, int h) { width = w; height = h; }
    }

    /** Export video codec. */
    public enum Codec { H264, HEVC }

    /** Output size target. */
    public enum SizeTarget {
        DISCORD_10MB,
        NITRO_50MB,
        QUALITY
    }

    /** Motion-blur average weighting across subframes. */
    public enum BlurWeighting { EQUAL, GAUSSIAN, PYRAMID, ASCENDING, DESCENDING }

    /** Export encoder speed/compression preset. */
    public enum ExportSpeed { AUTO, BEST, FAST }

    /** Export HUD capture mode. */
    public enum ExportHud { MATCH, SAME }

    /**
     * Pretty printing keeps the saved file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("frameback.json");

    /**
     * Null until the first get(); resetToDefaults replaces it.
     */
    private static FramebackConfig instance;

    public BufferMode bufferMode = BufferMode.WHILE_PLAYING;

    public boolean enabled = true;
    public String clipsFolder = "";          // empty means the default folder
    /** User-provided clip names. */
    public java.util.Map<String, String> clipNames = new java.util.HashMap<>();
    /** Length cap for recordings, in minutes (5 to 120). */
    public int recordingMaxMinutes = 30;
    public int bufferSeconds = 60;
    public int recordRadiusChunks = 8;       // 2 to 16
    public boolean clipSound = true;
    public int clipSoundVolume = 70;         // 0 to 100
    public boolean showClipToast = true;
    public boolean seenLibrary = false;
    public boolean guideDone = false;
    public boolean autoEditGuideDone;
    public boolean showReplayBadge = false;
    /** Persistent export queue. */
    public java.util.List<String> exportQueue = new java.util.ArrayList<>();
    /** GUI skin. */
    public String theme = "frameback";
    /** Menu backdrop. */
    public String backdrop = "threads";
    public boolean themeEffects = true;
    public boolean uiSounds = true;
    public java.util.Map<String, SizeTarget> exportSizes = new java.util.HashMap<>();
    public java.util.List<String> favorites = new java.util.ArrayList<>();
    public boolean instantClips = false;
    /** Rolling-buffer encode settings. */
    public Resolution liveResolution = Resolution.P1080;
    public int liveFps = 60;                 // 30 or 60
    public boolean liveAutoLower = true;
    public Resolution exportResolution = Resolution.P1080;
    public int exportFps = 60;
    public ExportSpeed exportSpeed = ExportSpeed.AUTO;
    public boolean autoFast = false;
    public ExportHud exportHud = ExportHud.MATCH;
    public boolean exportProgressScreen = true;
    public boolean plainCapture = false;
    /** Diagnostic from the last export failure. */
    public String lastExportError;
    public long lastExportErrorAt;
    public Codec exportCodec = Codec.H264;
    /** One-shot migration marker; below 1 the export codec is reset to H.264 once. */
    public int fixesApplied = 0;
    public SizeTarget exportSize = SizeTarget.QUALITY;
    public boolean motionBlur = false;
    public float blurAmount = 1.5F;          // 0.25 to 2
    public int blurSamples = 16;             // subframes averaged: 8, 16 or 32
    public BlurWeighting blurWeighting = BlurWeighting.EQUAL;
    public boolean blurGamma = true;
    public float montageSideW = 248f;         // the montage canvas's side-panel width
    /** Montage canvas split position - persisted so the arranger remembers its layout. */
    public float montageTimelineH = 0f;
    public boolean montageSideRight = false; // panel on the right instead of the left
    /** Collapse the montage side panel. */
    public boolean montageSideHidden = false;

    /**
     * Lazily loads on first use, so the file is read and normalized once per session unless
     * resetToDefaults replaces the instance.
     */
    public static FramebackConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static FramebackConfig load() {
        FramebackConfig c = null;
        if (Files.exists(PATH)) {
            try (Reader r = Files.newBufferedReader(PATH)) {
                // Gson returns null for an empty file, which the null check after this block turns
                // into defaults.
                c = GSON.fromJson(r, FramebackConfig.class);
            } catch (IOException | RuntimeException e) {
                FramebackClient.LOGGER.warn("Frameback: config unreadable, using defaults", e);
                try {
                    // The unreadable file is copied aside before save() at the end of load
                    // overwrites it with defaults; an older backup is replaced.
                    Files.copy(PATH, PATH.resolveSibling("frameback.json.bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e2) {
                    FramebackClient.LOGGER.warn("Frameback: couldn't back up unreadable config", e2);
                }
            }
        }
        if (c == null) c = new FramebackConfig();
        // Fields missing from the JSON keep their initializer values, but a present out-of-range
        // number is pulled back into range here.
        c.bufferSeconds = Math.max(MIN_BUFFER_SECONDS, Math.min(c.bufferSeconds, MAX_BUFFER_SECONDS));
        c.recordRadiusChunks = Math.max(2, Math.min(c.recordRadiusChunks, 16));
        c.clipSoundVolume = Math.max(0, Math.min(c.clipSoundVolume, 100));
        if (c.bufferMode == null) c.bufferMode = BufferMode.WHILE_PLAYING;
        if (c.exportResolution == null) c.exportResolution = Resolution.P1080;
        if (c.exportCodec == null) c.exportCodec = Codec.H264;
        // A config saved before the marker existed loads with fixesApplied 0, so its codec is
        // forced to H264 once; the save below persists the 1, so later loads keep the user's
        // choice.
        if (c.fixesApplied < 1) {
            c.exportCodec = Codec.H264;
            c.fixesApplied = 1;
        }
        if (c.exportSpeed == null) c.exportSpeed = ExportSpeed.AUTO;
        if (c.exportHud == null) c.exportHud = ExportHud.MATCH;
        if (c.exportSize == null) c.exportSize = SizeTarget.QUALITY;
        // Only 30, 60 or 120 are allowed; any other value, such as 45, falls back to 60.
        if (c.exportFps != 30 && c.exportFps != 60 && c.exportFps != 120) c.exportFps = 60;
        if (c.blurWeighting == null) c.blurWeighting = BlurWeighting.EQUAL;
        // blurSamples must be 8, 16 or 32 exactly; 12 would become 16.
        if (c.blurSamples != 8 && c.blurSamples != 16 && c.blurSamples != 32) c.blurSamples = 16;
        c.blurAmount = Math.max(0.25f, Math.min(2f, c.blurAmount));
        // An explicit null in the JSON overrides the field initializers, so each reference field
        // is restored here to keep callers free of null checks.
        if (c.clipsFolder == null) c.clipsFolder = "";
        if (c.favorites == null) c.favorites = new java.util.ArrayList<>();
        if (c.clipNames == null) c.clipNames = new java.util.HashMap<>();
        c.recordingMaxMinutes = Math.max(5, Math.min(c.recordingMaxMinutes, 120));
        if (c.exportQueue == null) c.exportQueue = new java.util.ArrayList<>();
        if (c.exportSizes == null) c.exportSizes = new java.util.HashMap<>();
        if (c.theme == null) c.theme = "frameback";
        if (c.backdrop == null) c.backdrop = "threads";

        // The live buffer never runs at 2160p, and a null or P2160 value falls back to P1080.
        if (c.liveResolution == null || c.liveResolution == Resolution.P2160) c.liveResolution = Resolution.P1080;
        if (c.liveFps != 30 && c.liveFps != 60) c.liveFps = 60;
        // Writing back at once fills in any fields the file lacked and stores the corrected
        // values.
        c.save();
        return c;
    }

    /** Restore every persisted default except the clips folder. */
    public void resetToDefaults() {
        // The folder is captured before the instance is replaced, because a fresh object starts
        // with the empty default.
        String folder = clipsFolder;
        instance = new FramebackConfig();
        instance.clipsFolder = folder;
        // Marks the migration as done so the next load() doesn't force the codec again.
        instance.fixesApplied = 1;
        instance.save();
    }

    public void save() {
        try {
            // The config directory may not exist yet on a first run.
            Files.createDirectories(PATH.getParent());
            try (Writer w = Files.newBufferedWriter(PATH)) {
                GSON.toJson(this, w);
            }
        } catch (IOException e) {
            // A failed save is only logged; the in-memory values stay in effect for this session.
            FramebackClient.LOGGER.warn("Frameback: couldn't save config", e);
        }
    }
}
