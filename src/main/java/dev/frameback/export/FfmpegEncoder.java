package dev.frameback.export;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.FramebackConfig.Codec;
import dev.frameback.FramebackConfig.SizeTarget;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Encodes by piping raw RGBA frames straight into ffmpeg, so nothing is written uncompressed.
 * It uses whatever hardware encoder ffmpeg has: on Apple it's VideoToolbox, on Windows NVENC,
 * AMD AMF, Intel QSV or Media Foundation. Software is the fallback.
 */
public final class FfmpegEncoder implements Encoder {
    /** ffmpeg, found on PATH or at a well-known install location. */
    private static volatile Path cachedFfmpeg;

    private static volatile boolean searched;

    /**
     * The encoders that actually worked here, per codec. The answer can't change while the game
     * runs, so the probe is paid once per codec, not per export.
     */
    private static final java.util.Map<String, String> workingEncoder =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Encoders that failed while exporting, and shouldn't be handed out again. */
    private static final java.util.Set<String> broken = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Path ffmpeg;
    private final Codec codec;
    private final SizeTarget size;
    private String encoderName = "?";

    private Process process;

    private OutputStream stdin;

    /** The thread collecting ffmpeg's error output. */
    private Thread logThread;

    private Path output;

    private double seconds;

    /** ffmpeg's error output, collected for failure messages. */
    private final StringBuilder errors = new StringBuilder();

    private FfmpegEncoder(Path ffmpeg, Codec codec, SizeTarget size) {
        this.ffmpeg = ffmpeg;
        this.codec = codec;
        this.size = size;
    }

    /** Null when no ffmpeg can be found. */
    public static FfmpegEncoder create(FramebackConfig cfg) {
        return create(cfg, cfg.exportSize);
    }

    /** Same, but for an explicit size. */
    public static FfmpegEncoder create(FramebackConfig cfg, SizeTarget size) {
        Path ffmpeg = find();
        return ffmpeg == null ? null : new FfmpegEncoder(ffmpeg, cfg.exportCodec, size);
    }

    /**
     * Synchronized so concurrent callers share one scan.
     */
    public static synchronized Path find() {
        // Our own copy first: it's the one we fetched and hashed.
        Path ours = dev.frameback.export.FfmpegInstaller.installed();
        if (ours != null) return ours;
        if (Boolean.getBoolean("frameback.dev.noSystemFfmpeg")) return null;   // simulate a fresh install
        // The scan runs once per session and a miss stays cached as null, so an ffmpeg put on PATH
        // later isn't seen until restart. Our own download above is still checked on every call.
        if (searched) return cachedFfmpeg;
        searched = true;
        boolean windows = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win");
        String exe = windows ? "ffmpeg.exe" : "ffmpeg";
        java.util.List<Path> candidates = new java.util.ArrayList<>();
        String path = System.getenv("PATH");
        if (path != null)
            for (String dir : path.split(java.io.File.pathSeparator))
                if (!dir.isBlank()) candidates.add(Path.of(dir, exe));
        if (windows) {
            // The places installers put it, for when the install hasn't reached a fresh PATH yet.
            String local = System.getenv("LOCALAPPDATA");
            if (local != null) candidates.add(Path.of(local, "Microsoft", "WinGet", "Links", exe));
            candidates.add(Path.of("C:\\ffmpeg\\bin", exe));
            candidates.add(Path.of("C:\\Program Files\\ffmpeg\\bin", exe));
            String profile = System.getenv("USERPROFILE");
            if (profile != null) candidates.add(Path.of(profile, "scoop", "shims", exe));
        } else {
            candidates.add(Path.of("/opt/homebrew/bin", exe));
            candidates.add(Path.of("/usr/local/bin", exe));
            candidates.add(Path.of("/usr/bin", exe));
        }
        // First match wins, so PATH entries beat the fixed install locations.
        for (Path p : candidates) if (Files.isRegularFile(p) && Files.isExecutable(p)) return cachedFfmpeg = p;
        return null;
    }


    /** True once {@link #fast} has been called, so frames are scaled down before encoding. */
    private boolean fast;

    private int outWidth, outHeight;


    /**
     * Encode at the given size, with the fastest preset for software encoders: ffmpeg scales the
     * frames down with a bilinear filter.
     */
    void fast(int outWidth, int outHeight) {
        this.fast = true;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
    }

    /** The encoder ffmpeg is using. Not known before {@link #start}. */
    String name() { return encoderName; }

    @Override
    public void start(Path output, int width, int height, int fps, double durationSeconds) throws IOException {
        this.output = output;
        this.seconds = durationSeconds;
        // Probe first: a listed encoder isn't necessarily one that works.
        String encoder = pickEncoder();
        this.encoderName = encoder;
        // "-i -" reads frames from stdin, so "-s" must match what frame() writes: width × height ×
        // 4 bytes per frame. vflip turns bottom-up rows upright unless the readback is already
        // top-down, and "null" keeps the filter string non-empty.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
                ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y",
                "-f", "rawvideo", "-pix_fmt", "rgba", "-s", width + "x" + height, "-r", Integer.toString(fps),
                "-i", "-",
                "-vf",
                (dev.frameback.compat.GpuReadback.topDown() ? "null" : "vflip")
                        + (fast && outHeight != height ? ",scale=" + outWidth + ":" + outHeight + ":flags=bilinear" : ""),
                "-c:v", encoder));
        // The rate is worked out for the output size, which in fast mode is the scaled one.
        cmd.addAll(rateArgs(encoder, fast ? outWidth : width, fast ? outHeight : height, fps, durationSeconds));
        if (codec == Codec.HEVC && !encoder.equals("mpeg4")) cmd.addAll(java.util.List.of("-tag:v", "hvc1"));   // apple players need this tag
        // The video is written silent (-an); mux adds sound later. +faststart moves the index to
        // the front of the file.
        cmd.addAll(java.util.List.of("-pix_fmt", "yuv420p", "-movflags", "+faststart", "-an", output.toString()));

        process = new ProcessBuilder(cmd)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        stdin = new BufferedOutputStream(process.getOutputStream(), 1 << 20);
        // Drain stderr so ffmpeg can't block on a full pipe.
        Thread err = new Thread(() -> {
            // readAllBytes only returns when ffmpeg closes stderr, normally as it exits, so the
            // text arrives in one append and a message built before then can be empty.
            try (InputStream in = process.getErrorStream()) { errors.append(new String(in.readAllBytes())); }
            catch (IOException ignored) {}
        }, "Frameback-ffmpeg-log");
        // Daemon, so a stuck ffmpeg can't keep the JVM from exiting.
        err.setDaemon(true);
        err.start();
        logThread = err;
    }

    // Quality mode: constant quality for software encoders, and a high bitrate for hardware encoders.
    // Size targets: the bitrate that fits the file size, less the audio.
    private java.util.List<String> rateArgs(String encoder, int w, int h, int fps, double seconds) {
        long bitrate;
        if (size == SizeTarget.QUALITY) {
            // libx264 and libx265 get constant quality with no bitrate cap.
            if (encoder.startsWith("libx26"))
                return java.util.List.of("-preset", fast ? "ultrafast" : "veryfast", "-crf",
                        codec == Codec.HEVC ? "22" : "18");
            // Bits per pixel per second. For 1920×1080 at 60 fps with H.264 that is 2,073,600 × 60
            // × 0.15 = 18,662,400 b/s, and HEVC at 0.10 gives 12,441,600.
            bitrate = (long) ((long) w * h * fps * (codec == Codec.HEVC ? 0.10 : 0.15));
        } else {
            double megabytes = size == SizeTarget.DISCORD_10MB ? 10 : 50;
            // Aims at 92% of the target. For 10 MB over 30 s that is 10 × 8,000,000 × 0.92 / 30 =
            // 2,453,333, less 192,000 for audio = 2,261,333 b/s. The 200,000 floor wins on long
            // clips, and durations under one second count as one.
            bitrate = Math.max(200_000,
                    (long) (megabytes * 8_000_000 * 0.92 / Math.max(1, seconds)) - AUDIO_BITRATE);
        }
        // maxrate equal to the average, with a buffer of twice it, caps peaks so the size holds.
        java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of(
                "-b:v", Long.toString(bitrate), "-maxrate", Long.toString(bitrate),
                "-bufsize", Long.toString(bitrate * 2)));
        if (encoder.startsWith("libx26")) args.addAll(java.util.List.of("-preset", fast ? "ultrafast" : "veryfast"));
        return args;
    }

    private static final java.util.Map<Path, Integer> versions = new java.util.concurrent.ConcurrentHashMap<>();
    static final int AUDIO_BITRATE = 192000;

    /** The major version of the given ffmpeg, or {@code 99} if it can't be read. */
    public static int majorVersion(Path ffmpeg) {
        // Cached per path, so each binary is asked once. The pattern accepts both "version 7." and
        // "version n7.".
        return versions.computeIfAbsent(ffmpeg, f -> {
            try {
                String first = Proc.run(new ProcessBuilder(f.toString(), "-hide_banner",
                        "-version"), 15, "Checking ffmpeg's version").out().lines().findFirst().orElse("");
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("version n?(\\d+)\\.").matcher(first);
                // 99 treats an unreadable version as a recent one.
                return m.find() ? Integer.parseInt(m.group(1)) : 99;    // unparseable builds are fresh
            } catch (IOException e) {
                return 99;
            }
        });
    }

    /**
     * The encoder this machine will actually use for the codec. The answer is cached per codec,
     * so asking again is cheap.
     */
    public static String bestEncoder(Path ffmpeg, Codec codec) {
        return new FfmpegEncoder(ffmpeg, codec, SizeTarget.QUALITY).pickEncoder();
    }

    private String pickEncoder() {
        String key = codec.name();
        // Keyed by codec only, so the answer is the same whatever the size or output.
        String known = workingEncoder.get(key);     // probed already; the answer can't have changed
        if (known != null) return known;

        boolean mac = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
        java.util.List<String> order =
                codec == Codec.HEVC
                        ? (mac ? java.util.List.of("hevc_videotoolbox", "libx265")
                        : java.util.List.of("hevc_nvenc", "hevc_amf", "hevc_qsv", "hevc_mf", "libx265"))
                        : (mac ? java.util.List.of("h264_videotoolbox", "libx264")
                        : java.util.List.of("h264_nvenc", "h264_amf", "h264_qsv", "h264_mf", "libx264"));
        // Verify rather than trust the name: a build with the encoder compiled in still falls over
        // on machines without the hardware.
        for (String enc : order) {
            if (broken.contains(enc)) continue;
            if (probe(enc)) {
                workingEncoder.put(key, enc);
                return enc;
            }
        }
        // mpeg4 is the last resort.
        workingEncoder.put(key, "mpeg4");
        return "mpeg4";
    }

    /** Stop handing this encoder out for the rest of the session, after it failed mid-export. */
    public static boolean markBroken(String encoder) {
        // Software encoders and mpeg4 are never marked, and false means nothing was marked.
        if (encoder.equals("mpeg4") || encoder.startsWith("lib")) return false;
        broken.add(encoder);
        // Drops every cached answer naming this encoder, so the next pickEncoder probes again and
        // skips it through broken.
        workingEncoder.values().removeIf(encoder::equals);
        return true;
    }

    /** Encode a tenth of a second of black for real, because listing an encoder says nothing about it. */
    private boolean probe(String encoder) {
        try {
            Process p = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-loglevel", "error",
                    "-f", "lavfi", "-i", "color=c=black:s=256x256:d=0.1",
                    "-c:v", encoder, "-f", "null", "-")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // exitValue is only read after waitFor reports the process ended; a probe running past
            // 10 seconds counts as failed and is killed.
            boolean done = p.waitFor(10, TimeUnit.SECONDS);
            if (!done) p.destroyForcibly();
            return done && p.exitValue() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void frame(byte[] rgbaBottomUp) throws IOException {
        try {
            stdin.write(rgbaBottomUp);
        } catch (IOException e) {
            throw new IOException("ffmpeg stopped (" + encoderName + "): " + errors.toString().strip(), e);
        }
    }

    @Override
    public void finish() throws IOException {
        // Closing stdin is ffmpeg's end-of-input signal and it only finishes the file after that,
        // so waiting first would hang until the time limit.
        stdin.close();
        if (Proc.waitFor(process, Proc.limitFor(seconds), "Finishing the video") != 0) {
            try { if (!process.isAlive()) logThread.join(); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            throw new IOException("ffmpeg failed: " + errors.toString().strip());
        }
        FramebackClient.LOGGER.info("Frameback: exported {} with {}", output, encoderName);
    }

    /**
     * Mux the captured game audio into the finished video. Stream copy, so this is quick and
     * doesn't touch the picture. Video comes from {@code video}, sound from {@code pcm}.
     */
    public void mux(Path video, Path pcm, Path output) throws IOException {
        // Raw PCM has no header, so format, rate and channels go before that input: 48,000 × 2
        // channels × 2 bytes = 192,000 bytes per second. -shortest ends the file with the shorter
        // stream.
        java.util.List<String> cmd = java.util.List.of(
                ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y",
                "-i", video.toString(),
                "-f", "s16le", "-ar", Integer.toString(ExportAudio.SAMPLE_RATE),
                "-ac", Integer.toString(ExportAudio.CHANNELS), "-i", pcm.toString(),
                "-map", "0:v", "-map", "1:a", "-c:v", "copy",
                // AAC rather than Opus: Windows players don't decode Opus in mp4.
                "-c:a", "aac", "-b:a", Integer.toString(AUDIO_BITRATE),
                "-shortest", "-movflags", "+faststart", output.toString());
        // seconds is the duration that start was given.
        var r = Proc.run(new ProcessBuilder(cmd), Proc.limitFor(seconds), "Adding audio");
        if (r.exit() != 0) throw new IOException("Adding audio failed: " + r.out().strip());
    }

    @Override
    public void cancel() {
        // Null before start.
        if (process != null) process.destroyForcibly();
    }

    @Override
    public String describe() {
        String s;
        switch (encoderName) {
            case "h264_videotoolbox", "hevc_videotoolbox" -> s = "Apple VideoToolbox";
            case "h264_nvenc", "hevc_nvenc" -> s = "NVIDIA NVENC";
            case "h264_amf", "hevc_amf" -> s = "AMD AMF";
            case "h264_qsv", "hevc_qsv" -> s = "Intel Quick Sync";
            case "h264_mf", "hevc_mf" -> s = "Media Foundation";
            default -> s = "ffmpeg (" + encoderName + ")";
        }
        return s;
    }
}
