package dev.frameback.clip;

/**
 * The clip file format.
 *
 * <pre>
 *   2025-01-15_20-32-09.fbclip
 *   ├── meta.json     server, MC version, player, offset, duration, creation time, the server's
 *   │                 resource packs, whether hitboxes were drawn
 *   ├── thumb.png     a small PNG thumbnail — optional
 *   ├── config.bin    config records
 *   ├── play.bin      keyframe records, then play frames (time relative to the keyframe, varint length)
 *   └── self.bin      the recorder's own track (see SelfTrackAccess)
 * </pre>
 */
public final class ClipFormat {
    /**
     * Format version of a saved file.
     */
    public static final int VERSION = 2;

    /**
     * Clips are stored with this extension.
     */
    public static final String EXTENSION = ".fbclip";
    /**
     * Entry names inside the zip. ClipWriter writes meta, then thumb if there is one, then config,
     * play and self.
     */
    public static final String META = "meta.json";
    public static final String CONFIG = "config.bin";
    public static final String PLAY = "play.bin";
    public static final String SELF = "self.bin";
    public static final String THUMB = "thumb.png";
    /**
     * Thumbnail size in pixels.
     */
    public static final int THUMB_W = 320;
    /**
     * 320x180 is 16:9, the same proportion as the crop Thumbnail takes from the screenshot.
     */
    public static final int THUMB_H = 180;

    private ClipFormat() {
    }
}
