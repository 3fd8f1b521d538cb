package dev.frameback.edit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.frameback.FramebackClient;

import java.nio.file.Path;

/**
 * A video being edited: a sequence of clips played as one, with effects, texts, music and
 * scene overrides. Saved as JSON in a montages folder beside the clips folder. Nothing
 * touches the recordings.
 */
public final class Montage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String name = "Montage";
    /** Plays in order. */
    public java.util.List<Part> parts = new java.util.ArrayList<>();
    public java.util.List<Fx> effects = new java.util.ArrayList<>();

    /** Beat markers in montage time; the auto-edit lands kills on them. */
    public java.util.List<Double> markers = new java.util.ArrayList<>();

    /** File names of the clips available to the montage. */
    public java.util.List<String> bin = new java.util.ArrayList<>();

    /** Text overlays. */
    public java.util.List<Text> texts = new java.util.ArrayList<>();

    /** One text block: text painted over the video from {@code start} for {@code length}. */
    public static final class Text {
        public String text = "";
        public double start, length;
        /** Text scale; 1 is the normal size. */
        public float size = 1f;
        /** RGB. */
        public int color = 0xFFFFFF;
        /** Position as fractions of the frame. */
        public float x = 0.5f, y = 0.75f;

        public Text() {}

        public Text(String text, double start, double length) {
            this.text = text;
            this.start = start;
            this.length = length;
        }
    }

    /** The colour grade of the whole montage, one of {@link #LOOKS}; "none" for no grade. */
    public String look = "none";

    /** The look names the picker offers. */
    public static final String[] LOOKS =
            {"none", "vivid", "cinematic", "dark", "neon", "warm", "cold", "bw"};

    /** The music track, or null for none. */
    public String music;
    /** Volume of the music. */
    public float musicVolume = 0.8f;

    /** How long the music fades in and out, and where in the song playback starts, in ms. */
    public double musicFadeIn = 0;
    public double musicFadeOut = 1500;
    public double musicStart = 0;

    /** Volume of the clips' own sound. */
    public float gameVolume = 1f;

    /** The scene overrides; see {@link dev.frameback.edit.Ambience}. */
    public Ambience ambience = new Ambience();

    /**
     * Colours are RGB ints. The amounts are blend weights clamped by the scene bridge's mix.
     */
    public static final class Ambience {
        /** Time of day in ticks; -1 leaves it as recorded. */
        public int time = -1;
        /** clear, rain or thunder; null leaves it as recorded. */
        public String weather;
        /**
         * -1 leaves each colour as recorded.
         */
        public int sky = -1, fog = -1, tint = -1;
        public float skyAmount = 0.6f, fogAmount = 0.6f, tintAmount = 0.25f;
        /** Brightness shift; 0 leaves it. */
        public float brightness;

        /** Whether a tint or a brightness change applies. */
        public boolean recolours() {
            // The && binds first: either a tint with a positive amount, or any brightness shift.
            return tint >= 0 && tintAmount > 0 || brightness != 0;
        }
    }

    public static final class Part {
        public String clip;
        /** The part's window in source time, ms into the clip. */
        public double min, max;
        /** The edits as rows of source start, source end, speed; see {@link EditList#of}. */
        public java.util.List<double[]> rows = new java.util.ArrayList<>();
        /** How this part arrives. */
        public String transition;
        public double transitionMs = 400;
        public String direction = "left";
        public double fadeIn, fadeOut;
        /** Empty time before this part on the timeline. */
        public double gapBefore;

        public Path clipFile() {
            return dev.frameback.clip.ClipWriter.clipsDir().resolve(clip);
        }

        /** What it plays. */
        public EditList edit() {
            // Empty rows, or rows falling wholly outside the window, play the whole part at full
            // speed.
            var e = EditList.of(min, max, rows);
            return e != null ? e : new EditList(min, max);
        }

        public void set(EditList e) {
            // Stores a snapshot: later changes to e show up here only after another set().
            rows = e.rows();
        }

        /** Its length on the timeline, cuts and all. */
        public double length() {
            // Rebuilds the edit list on every call.
            return edit().outputLength();
        }

        public Part copy() {
            var p = new Part();
            p.clip = clip;
            p.min = min;
            p.max = max;
            p.transition = transition;
            p.transitionMs = transitionMs;
            p.direction = direction;
            p.fadeIn = fadeIn;
            p.fadeOut = fadeOut;
            p.gapBefore = gapBefore;
            // Row arrays are cloned so trimming the copy cannot change the original.
            for (var r : rows) p.rows.add(r.clone());
            return p;
        }
    }

    /** The montage's length on the timeline, gaps included. */
    public double length() {
        double t = 0;
        for (var p : parts) t += p.gapBefore + p.length();
        return t;
    }

    public static final String[] TRANSITIONS =
            {"fade", "flash", "black", "zoom", "slide", "wipe", "circle", "pixel"};
    public static final String[] DIRECTIONS = {"left", "right", "up", "down"};

    /** A whole copy. The file path is shared. */
    public Montage copy() {
        // The JSON round trip copies every serialised field deeply. File is transient and skipped
        // by it, so it is set by hand.
        var m = GSON.fromJson(GSON.toJson(this), Montage.class);
        m.file = file;
        return m;
    }

    /** Takes over another montage's content, keeping where this one is saved. */
    public void restore(Montage other) {
        name = other.name;
        // The lists are taken over, not copied. Pass a copy() when other must stay independent.
        parts = other.parts;
        effects = other.effects;
        bin = other.bin;
        texts = other.texts;
        markers = other.markers;
        music = other.music;
        musicVolume = other.musicVolume;
        musicFadeIn = other.musicFadeIn;
        musicFadeOut = other.musicFadeOut;
        musicStart = other.musicStart;
        gameVolume = other.gameVolume;
        look = other.look;
        ambience = other.ambience;
    }

    /** A part covering the whole clip, with its saved edits. Throws when the file is not a clip. */
    public static Part partOf(Path clipFile) throws java.io.IOException {
        var meta = dev.frameback.replay.ClipReader.readMeta(clipFile);
        if (meta == null) throw new java.io.IOException("Not a clip: " + clipFile.getFileName());
        var p = new Part();
        p.clip = clipFile.getFileName().toString();
        p.min = meta.startOffsetMs;
        // The window runs from the clip's start offset to its duration, both in ms.
        p.max = meta.durationMs;
        var saved = dev.frameback.edit.EditList.load(clipFile, p.min, p.max);
        // A clip without saved edits plays whole.
        p.set(saved != null ? saved : new dev.frameback.edit.EditList(p.min, p.max));
        return p;
    }

    /**
     * Transient, so Gson neither writes nor reads it; all() and create() set it.
     */
    transient Path file;

    public static Path dir() {
        return dev.frameback.clip.ClipWriter.clipsDir().resolveSibling("montages");
    }

    public static Montage create(java.util.List<Path> clips) {
        var m = new Montage();
        m.name = "Montage " + java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("MMM d HH-mm"));
        for (var c : clips) {
            try {
                m.parts.add(partOf(c));
                m.bin.add(c.getFileName().toString());
            } catch (java.io.IOException e) {
                FramebackClient.LOGGER.warn("Frameback: skipped {} for the montage", c, e);
            }
        }
        // Named by creation millis. all() sorts names as reversed strings, which puts larger
        // stamps first while they have the same number of digits.
        m.file = dir().resolve(System.currentTimeMillis() + ".fbmontage");
        m.save();
        return m;
    }

    public void save() {
        try {
            // The montages folder may not exist yet on a first save.
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, GSON.toJson(this));
        } catch (java.io.IOException e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't save montage {}", file, e);
        }
    }

    public void delete() {
        try {
            java.nio.file.Files.deleteIfExists(file);
        } catch (java.io.IOException e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't delete montage {}", file, e);
        }
    }

    /** Newest first. Parts pointing at deleted clips are dropped rather than errored. */
    public static java.util.List<Montage> all() {
        var list = new java.util.ArrayList<Montage>();
        if (!java.nio.file.Files.isDirectory(dir())) return list;
        try (var files = java.nio.file.Files.list(dir())) {
            for (var p : files
                    .filter(f -> f.toString().endsWith(".fbmontage"))
                    .sorted(java.util.Comparator.comparing(Path::toString).reversed())
                    .toList()) {
                try {
                    var m = GSON.fromJson(java.nio.file.Files.readString(p), Montage.class);
                    if (m == null || m.parts == null) continue;
                    // Missing clips are dropped only in memory; the file keeps them until the
                    // montage is saved again.
                    m.parts.removeIf(part -> part == null || part.clip == null
                            || !java.nio.file.Files.exists(part.clipFile()));
                    m.file = p;
                    list.add(m);
                } catch (java.io.IOException | RuntimeException e) {
                    FramebackClient.LOGGER.warn("Frameback: unreadable montage {}", p, e);
                }
            }
        } catch (java.io.IOException e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't list montages", e);
        }
        return list;
    }

    /** An effect layered over the whole video, running from {@code start} for {@code length} on the montage timeline. */
    public static final class Fx {
        public String type;
        public double start, length;
        public float amount = 1f;
        /** Speed of the effect's animation. */
        public float speed = 1f;
        /** A colour name or #rrggbb for coloured effects; null for the default. */
        public String color;
        public boolean preset;

        public Fx() {}

        public Fx(String type, double start, double length) {
            this.type = type;
            this.start = start;
            this.length = length;
        }

        /**
         * A copy of this effect moved to another start; type, length and settings carry over.
         */
        public Fx at(double start) {
            var f = new Fx(type, start, length);
            f.amount = amount;
            f.speed = speed;
            f.color = color;
            f.preset = preset;
            return f;
        }
    }

    public static final String[] FX_TYPES =
            {"shake", "zoom", "zoomin", "flash", "fade", "fadein", "fadeout", "blur", "vignette", "bars"};

    /** How long a newly added effect lasts, in ms. */
    public static double defaultLength(String type) {
        return switch (type) {
            case "flash" -> 250;
            case "fade" -> 700;
            case "fadein", "fadeout" -> 800;
            case "blur" -> 600;
            case "zoomin" -> 2000;
            case "vignette" -> 1500;
            // Names outside FX_TYPES get lengths here too. Anything unlisted lasts 450 ms.
            case "rgbsplit", "fisheye" -> 250;
            case "exposure" -> 450;
            case "zoomblur" -> 400;
            case "flicker" -> 320;
            case "vhs" -> 650;
            case "glint" -> 400;
            case "rays" -> 900;
            case "datamix" -> 500;
            case "glow", "dim" -> 800;
            case "bars" -> 3000;
            default -> 450;
        };
    }

    /** Effects that pour a colour over the footage rather than re-sampling it. */
    public static boolean coloured(String type) {
        return switch (type) {
            case "flash", "fade", "fadein", "fadeout" -> true;
            default -> false;
        };
    }

    public static final String[] COLORS = {"white", "black", "red", "gold", "blue", "purple"};

    /** A named colour or #rrggbb as its 0xRRGGBB. */
    public static int rgb(String color) {
        // A malformed #rrggbb falls through to the names and ends up white, as do null and unknown
        // names.
        if (color != null && color.startsWith("#") && color.length() == 7)
            try { return Integer.parseInt(color.substring(1), 16); } catch (NumberFormatException ignored) {}
        return switch (color == null ? "" : color) {
            case "black" -> 0x000000;
            case "red" -> 0xFF3B3B;
            case "gold" -> 0xFFC531;
            case "blue" -> 0x3B8BFF;
            case "purple" -> 0x9B5CFF;
            default -> 0xFFFFFF;
        };
    }

    /** The colour a coloured effect draws with. */
    public static String colorOf(Fx fx) {
        // With no colour set, a flash draws white and other coloured effects black.
        return fx.color != null ? fx.color : "flash".equals(fx.type) ? "white" : "black";
    }
}
