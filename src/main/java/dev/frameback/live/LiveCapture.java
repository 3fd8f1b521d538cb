package dev.frameback.live;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import dev.frameback.Dev;
import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.compat.GpuReadback;
import dev.frameback.compat.Graphics;
import dev.frameback.compat.Mc;
import dev.frameback.export.FfmpegEncoder;
import dev.frameback.record.Recorder;
import dev.frameback.ui.Island;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Keeps a rolling window of video so the last N minutes can be saved at any time.
 *
 * <p>The current frame is pushed to the graphics card, which shrinks it and
 * reads it back. Frames are handed straight to ffmpeg, which cuts the stream
 * into one-second files and only keeps a few minutes of them. Saving an
 * instant clip is just joining those files into one.
 */
public final class LiveCapture {
    private static final double SEGMENT_SECONDS = 1;

    /** Over this, ffmpeg counts as choked. */
    private static final double MAX_LAG_SECONDS = 2.5;

    /** Over the limit this long before giving up; brief catch-up is normal. */
    private static final long LAG_GRACE_NANOS = 4_000_000_000L;

    private static volatile LiveCapture current;

    /** Run directories that a save is still reading from, with how many saves use each. */
    private static final Map<Path, Integer> IN_USE = new ConcurrentHashMap<>();

    /**
     * One step of the quality ladder, in pixels and frames per second.
     */
    private record Tier(int width, int height, int fps) {
        long load() {
            // Multiplied in long so large sizes and frame rates can't wrap an int.
            return (long) width * height * fps;
        }

        String label() {
            return height + "p " + fps + " FPS";
        }
    }

    /** Ordered highest quality first. Built from what was asked for, followed
     *  by the lower fixed steps. */
    private static List<Tier> tiers = List.of();

    private static int tierIndex;
    private static boolean pausedTooSlow;
    private static String settingsKey = "";

    private static volatile boolean starting;

    /** The user is told only once that video capture isn't supported here. */
    private static boolean toldUnsupported;

    /** NV12 failed here, so capture takes the RGBA path until another encoder is tried. */
    private static boolean nv12Failed;

    /** When the encoder first fell behind in the current bad stretch; zero means not now. */
    private static long laggingSince;

    private final Path dir;
    private final int fps;
    private final GpuReadback downscaler;
    private final Process ffmpeg;
    private final Path ffmpegExe;
    private final OutputStream stdin;
    private final byte[] frameBuffer;

    private final BlockingQueue<Object[]> frames = new LinkedBlockingQueue<>();
    private final long startNanos = System.nanoTime();
    private long framesQueued;

    /** Frames skipped because the game fell behind, kept so sound can be cut around them too. */
    private final List<long[]> skips = new CopyOnWriteArrayList<>();

    private long skippedNanos;

    /** How choppy the game looks: frames we had to repeat out of every few seconds. */
    private long statFrames;

    private long statRepeats;
    private long statSince = System.nanoTime();
    private int choppyChecks;

    private volatile long framesWritten;
    private volatile boolean running = true;

    /** How many seconds ffmpeg is behind, refreshed from its segment list. */
    private volatile double lagSeconds;

    private volatile boolean failed;

    /** No frames ever came back from the graphics card, so the encoder isn't to blame. */
    private volatile boolean noFrames;

    private final boolean nv12;

    private final String encoder;

    /** A copy of {@code framesQueued} that the writer thread can read. */
    private volatile long framesQueuedSeen;

    private final Thread writer;

    private LiveCapture(Path ffmpegExe, Path dir, int width, int height, int fps, String encoder)
            throws IOException {
        this.ffmpegExe = ffmpegExe;
        this.dir = dir;
        this.fps = fps;
        this.encoder = encoder;
        // nv12Failed and the property are read only here, so a change applies from the next
        // capture on.
        this.nv12 = GpuReadback.supportsNv12() && !nv12Failed
                && !Boolean.getBoolean("frameback.dev.rgba");
        this.downscaler = new GpuReadback(width, height, 4, nv12);
        this.frameBuffer = new byte[downscaler.frameBytes()];

        // The peak is capped as well, because every segment starts with a full
        // frame (see -force_key_frames below).
        long bitrate = (long) ((long) width * height * fps * 0.1);
        List<String> cmd = new ArrayList<>(List.of(ffmpegExe.toString(), "-hide_banner",
                "-loglevel", "error", "-y", "-f", "rawvideo", "-pix_fmt",
                nv12 ? "nv12" : "rgba", "-s", width + "x" + height, "-r", Integer.toString(fps)));
        if (nv12) {
            // State exactly what the bytes already are rather than leaving ffmpeg to guess.
            cmd.addAll(List.of("-color_range", "tv", "-colorspace", "bt709",
                    "-color_primaries", "bt709", "-color_trc", "bt709"));
        }
        // Frames come in raw on stdin.
        cmd.addAll(List.of("-i", "-"));

        if (nv12 && Boolean.getBoolean("frameback.dev.breakNv12")) {
            cmd.add("-no_such_option"); // one deliberately bad flag, self-test only
        }
        if (encoder.equals(System.getProperty("frameback.dev.breakEncoder"))) {
            cmd.add("-no_such_option"); // one deliberately bad flag, ladder self-test only
        }

        // The RGBA readback arrives upside down.
        if (!nv12) {
            cmd.addAll(List.of("-vf", "vflip"));
        }

        cmd.addAll(List.of("-c:v", encoder, "-b:v", Long.toString(bitrate),
                "-maxrate", Long.toString(bitrate), "-bufsize", Long.toString(bitrate),
                // Every file must start with a complete frame, because it stands alone.
                "-g", Integer.toString(fps),
                "-force_key_frames", "expr:gte(t,n_forced*" + SEGMENT_SECONDS + ")"));
        // RGBA input, and mpeg4 even with NV12 input, are converted to yuv420p.
        if (!nv12 || encoder.equals("mpeg4")) {
            cmd.addAll(List.of("-pix_fmt", "yuv420p"));
        }
        if (encoder.startsWith("libx264")) {
            cmd.addAll(List.of("-preset", "ultrafast", "-tune", "zerolatency",
                    "-threads", "2"));
        } else if (isSoftware(encoder)) {
            // Keep software encoders from taking every core away from the game.
            cmd.addAll(List.of("-threads", "2"));
        }

        cmd.addAll(List.of("-f", "segment", "-segment_time", Double.toString(SEGMENT_SECONDS),
                "-segment_format", "mpegts",
                "-segment_list", dir.resolve("segments.csv").toString(),
                "-segment_list_type", "csv",
                dir.resolve("seg%06d.ts").toString()));

        ffmpeg = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(dir.resolve("ffmpeg.log").toFile()).start();
        // The shutdown hook holds its own reference, so ffmpeg is killed on exit even if stop
        // never runs.
        Process process = ffmpeg;
        // Don't leave ffmpeg running if the game exits.
        Thread cleanupHook = new Thread(process::destroyForcibly, "Frameback-ffmpeg-cleanup");
        Runtime.getRuntime().addShutdownHook(cleanupHook);
        process.onExit().thenRun(() -> {
            try {
                Runtime.getRuntime().removeShutdownHook(cleanupHook);
            } catch (IllegalStateException ignored) {
            }
        });
        stdin = ffmpeg.getOutputStream();
        lowerPriority(ffmpeg);
        writer = new Thread(this::writeLoop, "Frameback-live");
        writer.setDaemon(true);
        writer.start();
        // Always logged, since this line is what tells us which quality level this
        // computer lands on when someone reports that instant clips are mushy.
        FramebackClient.LOGGER.info("Frameback: instant clips on ({}x{} @ {} fps, {}{})",
                width, height, fps, encoder, nv12 ? ", NV12" : "");
    }

    public static void shutdown() {
        LiveCapture c = current;
        // Cleared before stopping, so afterRender and tick stop using this capture right away.
        current = null;
        if (c == null) {
            return;
        }
        c.stop();
        try {
            // Waits at most 3 s for the writer, so game shutdown never hangs on it.
            c.writer.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean active() {
        return current != null;
    }

    private static boolean isSoftware(String encoder) {
        return encoder.startsWith("lib") || encoder.equals("h264_mf") || encoder.equals("mpeg4");
    }

    /** Starts or stops instant clips to match the settings, and watches how well the encoder keeps up. */
    public static void tick(Minecraft mc, boolean shouldRun) {
        FramebackConfig cfg = FramebackConfig.get();
        // Any change to these three settings resets the ladder and lifts a pause.
        String key = cfg.instantClips + "/" + cfg.liveResolution + "/" + cfg.liveFps;
        if (!key.equals(settingsKey)) {
            // Resolution and frame rate are on this key so changing either one
            // actually starts at the newly asked for quality.
            settingsKey = key;
            tiers = List.of();
            pausedTooSlow = false;
        }
        boolean want = shouldRun && cfg.instantClips && !pausedTooSlow;

        if (want && !Graphics.videoCaptureSupported()) {
            if (!toldUnsupported) {
                toldUnsupported = true;
                Island.show(false,
                        Component.translatable("frameback.video.unsupported", Graphics.replacedBy()),
                        Component.translatable("frameback.video.unsupported.live", Graphics.replacedBy()).getString());
            }
            want = false;
        }

        if (want && current == null && !starting) {
            Path exe = FfmpegEncoder.find();
            if (exe == null) {
                // No ffmpeg available yet.
                return;
            }
            // Blocks a second start while the encoder is probed off-thread. It is cleared in the
            // finally on the render thread whatever the outcome.
            starting = true;
            CompletableFuture.supplyAsync(() -> FfmpegEncoder.bestEncoder(exe, FramebackConfig.Codec.H264))
                    .whenComplete((encoder, error) -> mc.execute(() -> {
                        try {
                            if (error != null || current != null) {
                                return; // no encoder, or already running
                            }
                            // startCapture checks the level, the recorder and the setting again,
                            // because any of them may have changed while the probe ran.
                            startCapture(mc, exe, encoder, cfg);
                        } finally {
                            starting = false;
                        }
                    }));
        } else if (!want && current != null) {
            current.stop();
            current = null;
            SoundTrack.clear();
        }

        if (current != null) {
            SoundTrack.tick(mc);
            watchLag(mc);
        }
    }

    private static void startCapture(Minecraft mc, Path exe, String encoder, FramebackConfig cfg) {
        if (mc.level == null || Recorder.current() == null || !cfg.instantClips) {
            return;
        }
        if (tiers.isEmpty()) {
            tiers = tiersFrom(new Tier(cfg.liveResolution.width, cfg.liveResolution.height, cfg.liveFps));
            tierIndex = 0;
        }
        // A software encoder does all of its work on the CPU, so it starts no
        // higher than 720p at 30 fps worth of pixels per second.
        if (isSoftware(encoder)) {
            // The limit is 27,648,000 pixels per second. From 1080p60 (124,416,000), this moves
            // past 720p60 (55,296,000) and stops at 720p30, which is exactly at the limit.
            while (tierIndex < tiers.size() - 1
                    && tiers.get(tierIndex).load() > 1280 * 720 * 30) {
                tierIndex++;
            }
        }
        Tier t = tiers.get(tierIndex);
        try {
            // Clear out leftovers from earlier runs.
            Path root = FabricLoader.getInstance().getGameDir().resolve("frameback")
                    .resolve("live");
            clean(root);
            // Each run gets a fresh directory named by the clock, after clean has emptied out
            // earlier runs that no save is still reading.
            Path dir = root.resolve(Long.toString(System.currentTimeMillis()));
            Files.createDirectories(dir);
            current = new LiveCapture(exe, dir, t.width(), t.height(), t.fps(), encoder);
            laggingSince = 0;
        } catch (IOException | RuntimeException e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't start instant clips", e);
            // A failed start pauses until the settings change, rather than retrying every tick.
            pausedTooSlow = true;
        }
    }

    /** Runs ffmpeg at a low priority so it stays out of the game's way. */
    private static void lowerPriority(Process process) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
            if (os.contains("win")) {
                Kernel32 k32 = Kernel32.INSTANCE;
                int access = 0x0200; // PROCESS_SET_INFORMATION
                WinNT.HANDLE handle = k32.OpenProcess(access, false, (int) process.pid());
                if (handle != null) {
                    k32.SetPriorityClass(handle, new WinDef.DWORD(0x00004000)); // IDLE_PRIORITY_CLASS
                    k32.CloseHandle(handle);
                }
            } else {
                // The renice process is started and not waited on, and its output is thrown away.
                new ProcessBuilder("renice", "-n", "10", "-p", Long.toString(process.pid()))
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            }
        } catch (Throwable t) {
            // Only politeness toward the game. JNA absent, or anything refusing.
            FramebackClient.LOGGER.debug("Frameback: couldn't lower ffmpeg's priority", t);
        }
    }

    private static List<Tier> tiersFrom(Tier chosen) {
        List<Tier> list = new ArrayList<>(List.of(chosen));
        for (Tier t : List.of(
                new Tier(1280, 720, 60),
                new Tier(1280, 720, 30),
                new Tier(852, 480, 30))) {
            // Only steps strictly lighter than the last one are added, so the ladder always gets
            // lighter. Choosing 720p30 leaves just 480p30 after it, and choosing something lighter
            // than 480p30 leaves a single step, which pauses on the first drop.
            if (t.load() < list.get(list.size() - 1).load()) {
                list.add(t);
            }
        }
        return list;
    }

    private static void watchLag(Minecraft mc) {
        LiveCapture c = current;
        if (c.failed || !c.ffmpeg.isAlive()) {
            c.stop();
            current = null;
            SoundTrack.clear();
            FramebackClient.LOGGER.warn("Frameback: instant clips stopped working ({}{}); ffmpeg says: {}",
                    c.encoder, c.nv12 ? ", NV12" : "", c.ffmpegLog());
            // Returns without dropping a tier. The next tick restarts at the same quality on the
            // RGBA path, because the constructor reads nv12Failed.
            if (c.nv12) {
                // Try the same encoder on the RGBA path before blaming it.
                nv12Failed = true;
                FramebackClient.LOGGER.warn("Frameback: instant clips retrying without NV12");
                return;
            }
            // When no frames came back at all the encoder isn't to blame;
            // otherwise move on to the next encoder, if there is one.
            if (!c.noFrames && FfmpegEncoder.markBroken(c.encoder)) {
                nv12Failed = false;
                FramebackClient.LOGGER.warn("Frameback: instant clips trying another encoder instead of {}", c.encoder);
                return;
            }
        } else {
            // With "Lower quality when needed" off, a capture that can't keep up stays as it is.
            if (!FramebackConfig.get().liveAutoLower) {
                return;
            }
            if (c.choppy(mc)) {
                FramebackClient.LOGGER.info("Frameback: instant clips are choppy ({}{}, game at {} FPS, video {} fps); lowering quality",
                        c.encoder, c.nv12 ? ", NV12" : "", mc.getFps(), c.fps);
                c.stop();
                current = null;
                SoundTrack.clear();
            } else {
                // Lag has to stay at or over 2.5 s for a full 4 s before quality drops. Readings
                // are refreshed only about every 2 s, so that is two or three readings in a row.
                if (c.lagSeconds < MAX_LAG_SECONDS) {
                    laggingSince = 0;
                    return;
                }
                long now = System.nanoTime();
                if (laggingSince == 0) {
                    laggingSince = now;
                    return;
                }
                if (now - laggingSince < LAG_GRACE_NANOS) {
                    return;
                }
                FramebackClient.LOGGER.info("Frameback: encoder {} s behind ({}{}, game at {} FPS); ffmpeg says: {}",
                        String.format(Locale.ROOT, "%.1f", c.lagSeconds), c.encoder,
                        c.nv12 ? ", NV12" : "", mc.getFps(), c.ffmpegLog());
                c.stop();
                current = null;
                SoundTrack.clear();
            }
        }
        // Reached after a failure with no encoder left to try, after choppiness, or after
        // sustained lag.
        laggingSince = 0;
        // Drop a quality level, or pause once there is none left.
        if (tierIndex + 1 < tiers.size()) {
            tierIndex++;
            FramebackClient.LOGGER.info("Frameback: encoder can't keep up; instant clips now at {}", tiers.get(tierIndex).label());
            Island.show(false, Component.translatable("frameback.live.lowered"),
                    Component.translatable("frameback.live.lowered.detail", tiers.get(tierIndex).label()).getString());
        } else {
            // Stays paused until the settings key changes, because tick folds pausedTooSlow into
            // want.
            pausedTooSlow = true;
            FramebackClient.LOGGER.info("Frameback: encoder can't keep up even at the lowest quality; instant clips paused");
            Island.show(false, Component.translatable("frameback.live.paused"),
                    Component.translatable("frameback.live.paused.detail").getString());
        }
    }

    /**
     * Whether frames are being repeated far more than the game's own frame rate
     * explains. Checked every three seconds, and only two bad checks in a row
     * count, so one slow moment doesn't cost quality.
     */
    private boolean choppy(Minecraft mc) {
        long now = System.nanoTime();
        if (now - statSince < 3_000_000_000L) {
            return false;
        }
        // At 30 fps, a check is bad only with at least 60 frames counted, over 35% of them
        // repeats, and the game above 34.5 FPS. Repeats caused by the game itself running slower
        // than the video don't count.
        boolean bad = statFrames >= fps * 2L
                && statRepeats > statFrames * 0.35
                && mc.getFps() > fps * 1.15;
        statSince = now;
        statFrames = 0;
        statRepeats = 0;
        // Any good check resets the count, so the two bad checks must come one after another.
        choppyChecks = bad ? choppyChecks + 1 : 0;
        return choppyChecks >= 2;
    }

    /** Runs after a frame has been drawn. */
    public static void afterRender(Minecraft mc) {
        Dev.frame();
        LiveCapture c = current;
        if (c == null) {
            return;
        }
        c.downscaler.poll();
        c.onFrame(mc);
        SoundTrack.listener(mc);
    }

    /**
     * Turns elapsed time into how many frames the video should hold by now and queues enough
     * copies of this frame to catch up.
     */
    private void onFrame(Minecraft mc) {
        // Skipped time is left out, so frames are due on the video timeline. At 30 fps, 2.5 s
        // running with 0.5 s skipped makes 60 frames due; with 58 queued, this frame goes in
        // twice.
        long due = (long) ((System.nanoTime() - startNanos - skippedNanos) / 1e9 * fps);
        if (due <= framesQueued) {
            return;
        }
        long behind = due - framesQueued;
        // Repeat at most a second's worth; anything beyond that is skipped.
        int repeat = (int) Math.min(fps, behind);
        // Only counted when the capture started, because the lease may arrive later or not at all.
        // A lease that arrives after stop is released at once so the GPU buffer isn't held.
        boolean started = downscaler.captureLeased(Mc.mainTarget(mc), lease -> {
            if (running) {
                frames.add(new Object[]{lease, repeat});
            } else {
                lease.release();
            }
        });
        if (started) {
            statFrames += repeat;
            statRepeats += repeat - 1;
            if (behind > repeat) {
                // Remember the skipped time so the sound can be cut to match.
                skippedNanos += (long) ((behind - repeat) * 1e9 / fps);
                // Each entry is the frame where video resumes and the total skipped time up to
                // then. Both only grow, which lets realNanos stop at the first later entry.
                skips.add(new long[]{framesQueued + repeat, skippedNanos});
            }
            framesQueued += repeat;
            // The writer thread compares this against framesWritten to tell how much is still
            // waiting.
            framesQueuedSeen = framesQueued;
        }
    }

    private void writeLoop() {
        long lastCleanup = 0L;
        // Nothing is written until a first frame has arrived.
        boolean haveFrame = false;
        try {
            while (running) {
                Object[] f = frames.poll(200, TimeUnit.MILLISECONDS);
                if (f != null) {
                    if (f[0] != null) {
                        GpuReadback.Lease lease = (GpuReadback.Lease) f[0];
                        try {
                            lease.data().get(frameBuffer);
                        } finally {
                            lease.release();
                        }
                        haveFrame = true;
                    }
                    if (haveFrame) {
                        // Stops partway through a run of repeats once stopped, so stop isn't held
                        // up by a long burst of writes.
                        for (int i = 0; i < (Integer) f[1] && running; i++) {
                            stdin.write(frameBuffer);
                        }
                        if (Boolean.getBoolean("frameback.dev.slowEncoder")) {
                            // Self-test only: pretends the encoder is slow.
                            Thread.sleep(45L * (Integer) f[1]);
                        }
                        framesWritten += (Integer) f[1];
                    }
                }
                if (System.currentTimeMillis() - lastCleanup > 2000) {
                    lastCleanup = System.currentTimeMillis();
                    List<Segment> list = pruneOldSegments();
                    // Lag example at 30 fps: 3000 queued and 2940 written leaves 2 s waiting.
                    // Written video is 98 s and the last segment ends at 96 s, so 98 - 96 - 1
                    // leaves 1 s unencoded, and the lag is 3 s.
                    double waiting = (double) (framesQueuedSeen - framesWritten) / fps;
                    // Lag is what still waits to be written plus what was written
                    // but isn't in a finished segment yet; not judged until the
                    // encoder has had a few seconds to start.
                    double encoded = list.isEmpty() ? 0 : list.get(list.size() - 1).end;
                    // One segment's length is allowed for, since the segment being written is
                    // normally up to a second short of finished.
                    double unencoded = Math.max(0, (double) framesWritten / fps - encoded - SEGMENT_SECONDS);
                    lagSeconds = list.isEmpty() && framesWritten < fps * 3L ? 0 : waiting + unencoded;
                    // More than four seconds of frames queued and none written means the readback
                    // never delivered anything. This sets noFrames so the encoder isn't marked
                    // broken for it.
                    if (framesWritten == 0 && framesQueuedSeen > fps * 4L) {
                        FramebackClient.LOGGER.warn("Frameback: no frames came back from the graphics card");
                        noFrames = true;
                        failed = true;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            if (running) {
                FramebackClient.LOGGER.warn("Frameback: instant clips stopped: {}", e.toString());
                failed = true;
            }
        } finally {
            // Hand back any frames that were never written.
            Object[] f;
            while ((f = frames.poll()) != null) {
                if (f[0] != null) {
                    ((GpuReadback.Lease) f[0]).release();
                }
            }
        }
    }

    /** Throws away files much older than anything the rolling window can contain. */
    private List<Segment> pruneOldSegments() {
        // Times are on the written video timeline, not the wall clock. A segment is deleted once
        // it ended more than 305 s before the newest written frame.
        double keep = 300 + 5;
        double now = (double) framesWritten / fps;
        List<Segment> list = readList();
        for (Segment s : list) {
            if (s.end < now - keep) {
                try {
                    Files.deleteIfExists(dir.resolve(s.file));
                } catch (IOException ignored) {
                }
            }
        }
        return list;
    }

    private record Segment(String file, double start, double end) {
    }

    private List<Segment> readList() {
        List<Segment> list = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(dir.resolve("segments.csv"))) {
                String[] p = line.split(",");
                if (p.length >= 3) {
                    // Lines with fewer than three fields are skipped. A line that doesn't parse,
                    // or an unreadable file, returns whatever was read so far.
                    list.add(new Segment(p[0].trim(), Double.parseDouble(p[1]), Double.parseDouble(p[2])));
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return list;
    }

    /** Saves the last {@code seconds}, waiting for the encoder to catch up first. */
    public static CompletableFuture<Path> save(double seconds, Path output) {
        LiveCapture c = current;
        if (c == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Instant clips are off"));
        }
        // Read on the calling thread, so the clip ends where the save was asked for, not where the
        // encoder has got to.
        double end = (double) c.framesQueued / c.fps;
        IN_USE.merge(c.dir, 1, Integer::sum);
        return CompletableFuture.supplyAsync(() -> {
            Path video = null;
            Path pcm = null;
            try {
                video = Files.createTempFile(c.dir, "video", ".mp4");
                pcm = Files.createTempFile(c.dir, "audio", ".pcm");
                // The sound follows the span the joined segments really cover, not the requested
                // range, so picture and sound line up.
                double[] span = c.cut(Math.max(0, end - seconds), end, video);
                c.renderSound(span[0], span[1], pcm);

                // The only re-encode in an instant clip, and it changes no picture.
                c.run(List.of(c.ffmpegExe.toString(), "-hide_banner", "-loglevel",
                        "error", "-y", "-i", video.toString(),
                        "-f", "s16le", "-ar", Integer.toString(AudioMixer.RATE),
                        "-ac", "2", "-i", pcm.toString(),
                        "-map", "0:v", "-map", "1:a", "-c:v", "copy",
                        "-c:a", "aac", "-b:a", "192k", "-shortest",
                        "-movflags", "+faststart", output.toString()), "Adding sound");
                return output;
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    if (video != null) {
                        Files.deleteIfExists(video);
                    }
                    if (pcm != null) {
                        Files.deleteIfExists(pcm);
                    }
                } catch (IOException ignored) {
                }
                IN_USE.computeIfPresent(c.dir, (k, v) -> v <= 1 ? null : v - 1);
            }
        });
    }

    /** The {@code System.nanoTime} moment a point on the video timeline was
     *  captured at, which is what sounds are stamped against. Shifted by the
     *  time skipped before that point. */
    private long realNanos(double seconds) {
        long frame = Math.round(seconds * fps);
        long skipped = 0;
        for (long[] s : skips) {
            if (s[0] > frame) {
                break;
            }
            skipped = s[1];
        }
        return startNanos + skipped + (long) (seconds * 1e9);
    }

    /** Writes the mix for {@code [from, to)}, cut around any skipped time so
     *  the sound stays in step with the video. */
    private void renderSound(double from, double to, Path pcm) throws IOException {
        List<Double> cuts = new ArrayList<>();
        cuts.add(from);
        for (long[] s : skips) {
            double t = (double) s[0] / fps;
            if (t > from && t < to) {
                cuts.add(t);
            }
        }
        cuts.add(to);
        // Two cuts means only from and to, so no skip falls inside the clip.
        if (cuts.size() == 2) {
            // No skip inside the clip, nothing to cut.
            long fromNanos = realNanos(from);
            AudioMixer.render(SoundTrack.snapshot(fromNanos, fromNanos + (long) ((to - from) * 1e9)),
                    fromNanos, to - from, pcm);
            return;
        }
        // Each part is rendered to a temporary file and appended.
        Path part = Files.createTempFile(dir, "audio-part", ".pcm");
        try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(pcm), 65536)) {
            for (int i = 0; i + 1 < cuts.size(); i++) {
                double a = cuts.get(i);
                double b = cuts.get(i + 1);
                // Difference of rounded edges so the parts together are exactly
                // the clip's length, a per-part round would drift by sample
                // after sample and only show up as a sync bug minutes in.
                long samples = Math.round(b * AudioMixer.RATE)
                        - Math.round(a * AudioMixer.RATE);
                // Cuts that fall within the same sample produce no samples and are skipped.
                if (samples <= 0) {
                    continue;
                }
                long fromNanos = realNanos(a);
                AudioMixer.render(SoundTrack.snapshot(fromNanos, fromNanos + (long) ((b - a) * 1e9)),
                        fromNanos, (samples - 0.5) / AudioMixer.RATE, part);
                // Appends this part's bytes to the clip, in timeline order.
                Files.copy(part, out);
            }
        } finally {
            Files.deleteIfExists(part);
        }
    }

    /** Joins the segments covering {@code [from, to)} into one file, and returns
     *  the span they actually cover. */
    private double[] cut(double from, double to, Path output) throws IOException {
        // Wait up to 15 seconds for the encoder to finish the segments.
        long deadline = System.currentTimeMillis() + 15_000L;
        List<Segment> list = readList();
        // A 0.05 s tolerance, so a last segment ending just short of the requested end still
        // counts as done.
        while ((list.isEmpty() || list.get(list.size() - 1).end < to - 0.05)
                && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            list = readList();
        }
        // Still behind: save the last stretch the encoder did finish rather than nothing.
        if (!list.isEmpty() && list.get(list.size() - 1).end < to - 0.05) {
            double encodedEnd = list.get(list.size() - 1).end;
            FramebackClient.LOGGER.warn("Frameback: video encoder is {} s behind; " +
                            "saving the last {} s it finished",
                    String.format(java.util.Locale.ROOT, "%.1f", to - encodedEnd),
                    String.format(java.util.Locale.ROOT, "%.0f", to - from));
            // Asked for 30 s ending at 100 s with only 97 s encoded, this saves from 67 s to 97 s.
            from = Math.max(0, encodedEnd - (to - from));
            to = encodedEnd;
        }
        List<Segment> pick = new ArrayList<>();
        for (Segment s : list) {
            // A segment that only touches the start within 0.05 s is left out. Files pruned since
            // the list was written are left out too.
            if (s.end > from + 0.05 && s.start < to && Files.exists(dir.resolve(s.file))) {
                pick.add(s);
            }
        }
        if (pick.isEmpty()) {
            // Also thrown when the list is still empty after the 15 s wait.
            throw new IOException("No recorded video for that moment yet");
        }

        Path listFile = Files.createTempFile(dir, "concat", ".txt");
        StringBuilder sb = new StringBuilder();
        for (Segment s : pick) {
            // Single quotes in paths are written as '\'' so the concat list quoting still holds.
            sb.append("file '").append(dir.resolve(s.file).toString().replace("'", "'\\''"))
                    .append("'\n");
        }
        Files.writeString(listFile, sb.toString());
        try {
            run(List.of(ffmpegExe.toString(), "-hide_banner", "-loglevel", "error",
                    "-y", "-f", "concat", "-safe", "0", "-i", listFile.toString(),
                    "-c", "copy", output.toString()), "Joining video");
        } finally {
            Files.deleteIfExists(listFile);
        }
        return new double[]{pick.get(0).start, pick.get(pick.size() - 1).end};
    }

    private void run(List<String> cmd, String what) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waiting, so a full pipe can't block ffmpeg while this thread
        // waits for it.
        String log = new String(p.getInputStream().readAllBytes());
        try {
            if (p.waitFor() != 0) {
                throw new IOException(what + " failed: " + log.strip());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Whatever ffmpeg has logged most recently, for a message that has to say
     *  more than that the process was found dead. */
    private String ffmpegLog() {
        try {
            String log = Files.readString(dir.resolve("ffmpeg.log")).strip();
            // Only the last 600 characters are kept, on one line, so the warning stays short.
            return log.isEmpty() ? "(nothing)" : log.substring(Math.max(0, log.length() - 600)).replace('\n', ' ');
        } catch (IOException | RuntimeException e) {
            return "(no log)";
        }
    }

    /** The ffmpeg that is currently in use, or null when instant clips are off. */
    public static Path ffmpeg() {
        LiveCapture c = current;
        return c == null ? null : c.ffmpegExe;
    }

    private void stop() {
        running = false;
        // Closing stdin first lets ffmpeg end on its own and finish the last segment. Only a
        // process still alive 5 s later is killed.
        try {
            stdin.close();
        } catch (IOException ignored) {
        }
        // A hung encoder mustn't leave the game hanging on it.
        CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute(() -> {
            if (ffmpeg.isAlive()) {
                ffmpeg.destroyForcibly();
            }
        });
        // The GPU resources are closed on the render thread.
        Minecraft.getInstance().execute(downscaler::close);
    }

    private static void clean(Path dir) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes files before the directories that hold them. The root itself
            // is kept.
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)
                            && IN_USE.keySet().stream().noneMatch(p::startsWith))
                    .forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
