package dev.frameback.export;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import dev.frameback.Diag;
import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.compat.GpuBlur;
import dev.frameback.compat.Graphics;
import dev.frameback.compat.Mc;
import dev.frameback.edit.EditList;
import dev.frameback.edit.TimelineScreen;
import dev.frameback.live.LiveCapture;
import dev.frameback.live.SoundTrack;
import dev.frameback.mixin.WindowAccessor;
import dev.frameback.replay.Clip;
import dev.frameback.replay.ReplaySession;
import dev.frameback.screen.EncoderSetupScreen;
import dev.frameback.ui.Island;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

/**
 * Renders a clip to a video file at a fixed timestep.
 */
public final class ExportJob {
    /**
     * Frames drawn after the world loads before rendering begins; see WARMUP in tick().
     */
    private static final int WARMUP_FRAMES = 45;

    private enum Stage { LOADING, WARMUP, RENDERING, FINISHING, DONE }

    private static final byte[] END = new byte[0];
    private static volatile ExportJob current;

    private final Clip clip;
    private final Screen returnTo;
    private final Path output;

    // Audio is captured separately and muxed in afterwards.
    private final Path videoTemp;
    private final Path audioTemp;
    // Closed from the main thread while the encoder thread waits for it.
    private volatile OutputStream audioOut;
    /**
     * One second at 48 kHz with 4 bytes a sample frame: 192,000 bytes. A frame's share at 60 fps
     * is 800 sample frames, or 3,200 bytes.
     */
    private final byte[] audioBuf = new byte[ExportAudio.SAMPLE_RATE * ExportAudio.CHANNELS * 2];
    private long audioSamplesWritten;

    private final int width;
    private final int height;
    private final int fps;
    private boolean devFpsLogged;

    // Background thread for CPU motion-blur blending.
    private final ExecutorService blender = Executors
            .newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Frameback-blur");
                t.setDaemon(true);
                return t;
            });
    // Dev timings, logged only with -Dframeback.dev
    private long devFrame;
    private long devGrab;
    private long devCount;
    private volatile long devBlend;
    private long devLast;
    private volatile long blurNanos;
    private int blurCap;
    private boolean blurChecked;
    private long devProgress;
    private double start;
    private int totalFrames;
    private final EditList edit;
    private volatile Stage stage = Stage.LOADING;
    private ReplaySession session;
    private volatile Encoder encoder;
    private volatile String brokenEncoder;
    private boolean retry;

    private FrameGrabber grabber;

    /**
     * Bounded, so the render thread waits in toEncoder when the encoder falls behind.
     */
    private final BlockingQueue<byte[]> queue =
            new ArrayBlockingQueue<>(8);
    private volatile Throwable failure;
    private volatile boolean encoderReady;
    private volatile boolean encoderDone;
    private int frameIndex;
    private int warmup;
    private int meshWait;
    private volatile int mixedVoices;

    private MotionBlur blur;
    private GpuBlur gpuBlur;
    private boolean blurPathPicked;
    /**
     * Static: one bad GPU check moves all later exports in this session to the CPU.
     */
    private static boolean gpuBlurFailed;
    private long sub;
    private boolean vsyncBefore;
    private long clockBaseMs;
    private long clockBaseNanos;

    private int savedWidth;
    private int savedHeight;
    private int exportGuiScale;
    private int missedFrames;
    // Dev-only (-Dframeback.dev.sizeFlap, -Dframeback.dev.resizeDuring): the
    // last frame the window size was disturbed at.
    private int devFlapped = -1;
    private boolean resized;
    private final long loadingSince = System.nanoTime();
    /**
     * 45 s without the world loading ends the export.
     */
    private static final long LOADING_TIMEOUT_NANOS = 45_000_000_000L;
    private int loadingLogged;

    private final FramebackConfig.SizeTarget size;
    private Consumer<Boolean> onDone;

    // Fast mode draws at most this many lines
    private static final int FAST_HEIGHT = 720;
    /**
     * 0.05 s a frame is 20 fps; Auto switches to Fast below that.
     */
    private static final double SLOW_DRAW_SECONDS = 0.05;

    // The configured output size; (width, height) is what's actually drawn,
    // smaller in Fast mode.
    private final int outWidth;
    private final int outHeight;
    private final boolean fast;

    private boolean autoChecked;
    private int drawn;
    private long drawnFrom;
    private volatile long encodeNanos;
    private int fastDistance = -1;
    private int fastBlend;
    private CloudStatus fastClouds;
    private boolean fastShadows;
    // Headroom kept free on top of memoryNeeded when picking the export speed
    private static final long MEMORY_MARGIN = 192L << 20;

    /** Memory the frame buffers of an export need: 6 frames, or 10 with motion blur, plus CPU blur. */
    public static long memoryNeeded(int w, int h, boolean blur) {
        long px = (long) w * h;
        // Computed in long. 1920x1080 needs 2,073,600 px * 4 * 6 = 49,766,400 bytes, or 82,944,000
        // with blur, plus 99,532,800 for CPU blur.
        return px * 4 * (blur ? 10 : 6)
                + (blur && !gpuBlurLikely() ? cpuBlurBytes(w, h) : 0);
    }

    /** Extra memory motion blur needs when it runs on the CPU. */
    private static long cpuBlurBytes(int w, int h) { return (long) w * h * 12L * 4; }

    /** Whether motion blur is expected to run on the GPU. */
    private static boolean gpuBlurLikely() {
        return !gpuBlurFailed && !Boolean.getBoolean("frameback.dev.cpuBlur")
                && Graphics.replacedBy() == null;
    }

    /**
     * What the JVM can still allocate, in bytes. Below 1 GB it optionally
     * collects garbage first and measures again.
     */
    static long freeMemory(boolean collectWhenTight) {
        Runtime rt = Runtime.getRuntime();
        // Counts heap the JVM may still grow into as free, not only what is already committed.
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        if (collectWhenTight && free < (1L << 30)) {
            System.gc();
            free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        }
        return free;
    }

    private ExportJob(Clip clip, Screen returnTo, FramebackConfig.SizeTarget size) {
        this(clip, returnTo, size,
              EditList.load(clip.file(), clip.meta().startOffsetMs, clip.meta().durationMs),
              Exports.output(clip.file(), size));
    }

    private ExportJob(Clip clip, Screen returnTo, FramebackConfig.SizeTarget size,
                       EditList edit, Path output) {
        this.clip = clip;
        this.returnTo = returnTo;
        this.size = size;
        FramebackConfig cfg = FramebackConfig.get();
        this.outWidth = cfg.exportResolution.width;
        this.outHeight = cfg.exportResolution.height;
        // Fast when chosen outright, or in Auto when an earlier export switched Auto to Fast or
        // when free memory is under the need plus 192 MB.
        this.fast = cfg.exportSpeed == FramebackConfig.ExportSpeed.FAST
                || (cfg.exportSpeed == FramebackConfig.ExportSpeed.AUTO
                && (cfg.autoFast || freeMemory(true)
                    < memoryNeeded(outWidth, outHeight, cfg.motionBlur) + MEMORY_MARGIN));
        this.height = fast ? Math.min(outHeight, FAST_HEIGHT) : outHeight;
        // Scaled to keep the aspect ratio, then an odd width is rounded up to even. 2560x1440
        // gives 1280x720. A scaled width of 1279 becomes 1280.
        this.width = fast ? (outWidth * height / outHeight + 1) / 2 * 2 : outWidth;
        this.fps = cfg.exportFps;
        this.edit = edit;

        this.start = edit != null ? edit.segments().get(0).start : clip.meta().startOffsetMs;
        // A partial last frame is still rendered: 10,010 ms at 60 fps gives ceil(600.6) = 601
        // frames.
        this.totalFrames = (int) Math.ceil(lengthMs() / 1000.0 * fps);
        this.output = output;
        String name = output.getFileName().toString();
        // Temp files sit next to the clip and are named after the output file.
        this.videoTemp = clip.file().resolveSibling(name + ".video.tmp.mp4");
        this.audioTemp = clip.file().resolveSibling(name + ".audio.tmp.pcm");
    }

    /** The replay file this export renders. */
    public Path clipFile() { return clip.file(); }
    public int fps() { return fps; }

    public static ExportJob current() { return current; }
    public static boolean capturing() {
        ExportJob j = current;
        return j != null && j.stage != Stage.DONE;
    }

    public static void start(Clip clip, Screen returnTo) {
        start(clip, returnTo, FramebackConfig.get().exportSize);
    }

    /** Starts an export at a given target size. */
    public static void start(Clip clip, Screen returnTo, FramebackConfig.SizeTarget size) {
        if (current != null) return;
        Exports.clearFailure();
        if (Exports.lowOnSpace(1L << 30)) {
            Exports.stopBatch(clip.file());
            return;
        }
        if (!Graphics.videoCaptureSupported()) {
            Exports.stopBatch(clip.file());
            Island.show(false,
                    Component.translatable("frameback.video.unsupported", Graphics.replacedBy()),
                    Component.translatable("frameback.video.unsupported.export", Graphics.replacedBy()).getString());
            return;
        }
        if (FfmpegEncoder.find() == null) {
            Minecraft.getInstance().gui.setScreen(new EncoderSetupScreen(clip, returnTo));
            return;
        }
        ExportJob job = new ExportJob(clip, returnTo, size);
        // Published before the replay starts loading, so the static hooks see this job during
        // LOADING and a second start() is refused.
        current = job;
        ReplaySession.startForExport(clip, job);
    }

    /**
     * Renders the part of a clip that the edit list covers into output;
     * onDone receives whether it worked. Returns false if it couldn't start.
     */
    public static boolean startPart(Clip clip, EditList edit, Path output, Screen returnTo, Consumer<Boolean> onDone) {
        if (current != null || !Graphics.videoCaptureSupported()
                || FfmpegEncoder.find() == null) return false;
        // Parts always use QUALITY, so end() never finds a size limit and never shrinks them.
        ExportJob job = new ExportJob(clip, returnTo, FramebackConfig.SizeTarget.QUALITY, edit, output);
        job.onDone = onDone;
        current = job;
        ReplaySession.startForExport(clip, job);
        return true;
    }

    /** Called by ReplaySession once the clip's world has loaded. */
    public void onWorldReady(ReplaySession session) {
        this.session = session;
        if (edit == null) {
            // Without an edit list the export can't start before the session's clock. The frame
            // count is recomputed because lengthMs depends on start.
            start = Math.max(start, session.clock());
            totalFrames = (int) Math.ceil(lengthMs() / 1000.0 * fps);
        }

        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        savedWidth = window.getWidth();
        savedHeight = window.getHeight();
        // The HUD scale is either the player's setting or the scale used in
        // play mapped onto the export height, and never above what the
        // export size allows.
        int setting = mc.options.guiScale().get();
        int auto = autoGuiScale(width, height);
        int[] winW = new int[1];
        int[] winH = new int[1];
        GLFW.glfwGetFramebufferSize(window.handle(), winW, winH);
        // Example without forced Unicode font: a 2560x1440 framebuffer on auto scale plays at 6. A
        // 1920x1080 export has auto 4, matched round(6 * 1080 / 1440) = 5, so the result is min(4,
        // 5) = 4.
        int playing = setting != 0 ? setting
                : winH[0] > 0 ? autoGuiScale(winW[0], winH[0]) : auto;
        int matched = winH[0] > 0 ? (int) Math.round((double) playing * height / winH[0]) : playing;
        boolean same = FramebackConfig.get().exportHud == FramebackConfig.ExportHud.SAME;
        exportGuiScale = Math.max(1, Math.min(auto, same ? (setting == 0 ? auto : setting) : matched));
        if (Boolean.getBoolean("frameback.dev")) {
            FramebackClient.LOGGER.info("[dev] export HUD scale {} (setting {}, window {}x{})",
                    exportGuiScale, setting, savedWidth, savedHeight);
        }
        applyExportSize(mc);
        resized = true;
        if (fast) applyFastSettings(mc);
        vsyncBefore = mc.options.enableVsync().get();
        if (vsyncBefore) mc.options.enableVsync().set(false);

        FramebackConfig blurCfg = FramebackConfig.get();
        long need = memoryNeeded(width, height, blurCfg.motionBlur);
        long free = freeMemory(true);
        // Headroom is 96 MB here, less than the 192 MB margin used when choosing the speed.
        // Returning leaves the stage at LOADING, and the next tick's interrupted() ends the
        // export.
        if (free < need + (96L << 20) || Boolean.getBoolean("frameback.dev.noMemory")) {
            FramebackClient.LOGGER.error("Frameback: not enough memory to export {}x{} (needs {} MB, {} MB free, {})",
                    width, height, need >> 20, free >> 20, memory());
            failure = new IOException(Component.translatable(
                    "frameback.export.no_memory", need >> 20, free >> 20).getString());
            return;
        }
        blur = blurCfg.motionBlur
            ? new MotionBlur(width, height, totalFrames, blurCfg, fast ? 8 : Integer.MAX_VALUE, blurCap)
            : null;
        if (blur != null) sub = blur.nextUseful(blur.firstSample());
        try {
            // 10 buffers with blur, 6 without, matching the frame counts in memoryNeeded.
            grabber = new FrameGrabber(width, height, blur != null ? 10 : 6);
        } catch (RuntimeException e) {
            FramebackClient.LOGGER.error("Frameback: couldn't set up frame capture", e);
            failure = new IOException(Component.translatable(
                    "frameback.video.unsupported", String.valueOf(Graphics.replacedBy())).getString(), e);
            return;
        }

        try {
            // If the file can't be opened, audioOut stays null and writeAudio does nothing. The
            // video still comes out.
            audioOut = new BufferedOutputStream(Files.newOutputStream(audioTemp), 1 << 16);
            // The sound track clock reads -1 outside RENDERING and FINISHING; otherwise it reads
            // the render position in nanoseconds.
            SoundTrack.exportClock(() -> stage != Stage.RENDERING && stage != Stage.FINISHING
                    ? -1 : Math.round(renderPos() * 1_000_000_000.0 / fps));
            ExportAudio.begin();
        } catch (IOException e) {
            FramebackClient.LOGGER.warn("Frameback: exporting without audio", e);
        }

        Diag.gpu();
        FramebackClient.LOGGER.info(
            "Frameback: export start {}: {} frames at {} fps, {}x{} (window {}x{}), "
                    + "blur={}, fast={}, speed={}, HUD scale {}, {} MB free",
                output.getFileName(), totalFrames, fps, width, height, savedWidth, savedHeight,
                blur != null, fast, blurCfg.exportSpeed, exportGuiScale, free >> 20);
        // Reached only when every setup step succeeded; earlier returns leave the stage at LOADING
        // with a failure set.
        stage = Stage.WARMUP;
        Thread worker = new Thread(this::encodeLoop, "Frameback-export");
        worker.setDaemon(true);
        worker.start();
    }

    // --- worker thread: only touches frame byte[]s, never GL ---

    private void encodeLoop() {
        try {
            Files.createDirectories(output.getParent());
            FfmpegEncoder enc = FfmpegEncoder.create(
                    FramebackConfig.get(), size);
            if (enc == null) throw new IOException("No video encoder available");
            if (fast) enc.fast(outWidth, outHeight);
            // Duration in seconds, e.g. 601 frames at 60 fps gives about 10.02 s.
            enc.start(videoTemp, width, height, fps, (double) totalFrames / fps);
            encoder = enc;
            // WARMUP waits for this flag, so no frame is rendered before the encoder has started.
            encoderReady = true;
            while (true) {
                byte[] frame = queue.take();
                // Compared by identity: END is its own zero-length array, so no real frame is ever
                // mistaken for it.
                if (frame == END) break;
                long encodeStart = System.nanoTime();
                enc.frame(frame);
                encodeNanos += System.nanoTime() - encodeStart;
                // Returning the buffer after encoding limits frames in flight to the grabber's
                // pool.
                grabber.recycle(frame);
            }
            enc.finish();
            while (audioOut != null) Thread.sleep(10); // wait for closeAudio on the main thread
            mixFallback();
            // A missing or empty PCM file means no audio; the video temp becomes the output as it
            // is.
            if (Files.exists(audioTemp) && Files.size(audioTemp) > 0) {
                enc.mux(videoTemp, audioTemp, output);
            } else {
                Files.move(videoTemp, output, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable t) {
            this.failure = t;
            // The encoder that failed, so a retry can use another one
            if (encoderReady && encoder instanceof FfmpegEncoder f) {
                brokenEncoder = f.name();
            }
            FramebackClient.LOGGER.error("Frameback: export failed", t);
        } finally {
            // Lets the main thread stop waiting for the encoder.
            this.encoderDone = true;
        }
    }

    /** Where in the clip the export starts, in ms. */
    public double startTime() { return start; }

    /**
     * Render position in output frames; with motion blur, the current
     * sample's time, clamped to the export's length.
     */
    private double renderPos() {
        if (blur == null) return frameIndex;
        return Math.max(0, Math.min(lengthMs() / 1000.0 * fps, blur.time(sub)));
    }

    /** The clip time being drawn now, in ms. */
    public double replayTime() {
        if (edit != null) return edit.sourceAt(renderPos() * 1000.0 / fps);
        return start + renderPos() * 1000.0 / fps;
    }

    /** The playback speed of the edit segment being drawn now. */
    public float replaySpeed() {
        if (edit == null) return 1f;
        return edit.segments().get(edit.indexAt(renderPos() * 1000.0 / fps)).speed;
    }

    private double lengthMs() {
        return edit != null ? edit.outputLength() : clip.meta().durationMs - start;
    }

    public boolean rendering() { return stage == Stage.RENDERING || stage == Stage.FINISHING; }

    /**
     * Replaces the game's millisecond clock while rendering, so time advances
     * exactly one frame per rendered frame.
     */
    public static long timerMillis(long realMillis) {
        ExportJob j = current;
        if (j == null || j.stage != Stage.RENDERING) return realMillis;
        return j.clockBaseMs + Math.round(j.renderPos() * 1000.0 / j.fps);
    }

    /** Nanosecond counterpart of timerMillis. */
    public static long timerNanos(long realNanos) {
        ExportJob j = current;
        if (j == null || j.stage != Stage.RENDERING) return realNanos;
        return j.clockBaseNanos + Math.round(j.renderPos() * 1_000_000_000.0 / j.fps);
    }

    // Progress screen drawn over the window after each captured frame.
    private static final ExportOverlay OVERLAY = new ExportOverlay();
    // True while the progress screen's pass is drawing.
    private static boolean progressPass;
    private long renderingSince;
    // Set when the world was drawn this frame; reset after every frame.
    private static boolean worldDrawn;
    private int skippedWorld;
    private long skippedSince;
    private static final long NO_WORLD_TIMEOUT_NANOS = 20_000_000_000L;
    // True while the GPU blur path is being picked and checked.
    private boolean picking;
    private boolean gpuBlurBad;
    private boolean warnedProgress;
    private volatile boolean restartClean;
    private int worldSkips;
    // -Dframeback.dev.noWorld: when the world started being held back.
    private static long devBlockedSince;
    // All-black frames in a row; see checkBlack().
    private int blackFrames;

    /** Called when the world was drawn; the progress screen's pass doesn't count. */
    public static void worldDrawn() {
        if (!progressPass) worldDrawn = true;
    }

    /** Whether the current export is waiting for the world to be drawn. */
    boolean waitingForWorld() { return skippedWorld > 60; }

    public static void afterRender() {
        // Re-entered from uiOnlyPass's render call; the progress pass must neither tick the export
        // nor count as a drawn world.
        if (progressPass) return;
        boolean drew = worldDrawn;
        // Reset every frame, so each frame must draw the world again to be captured.
        worldDrawn = false;
        ExportJob j = current;
        // A frame without the world advances nothing: frameIndex and the virtual clock stay put
        // until the world is drawn.
        if (j != null && j.stage == Stage.RENDERING && !drew) {
            j.worldMissing();
            return;
        }
        if (j != null) {
            j.skippedWorld = 0;
            j.tick();
            // The tick may have ended this export.
            if (current != j || j.stage == Stage.DONE) return;
            long t0 = System.nanoTime();
            j.drawProgress();
            j.devProgress += System.nanoTime() - t0;
            return;
        }
        // No export running: hand the frame to the timeline or live capture.
        if (Minecraft.getInstance().gui.screen() instanceof TimelineScreen t) {
            t.afterFrame();
            return;
        }
        LiveCapture.afterRender(Minecraft.getInstance());
    }

    private void drawProgress() {
        if (noProgressScreen()) return;
        Minecraft mc = Minecraft.getInstance();
        Gui overlays = mc.gui;
        Overlay before = overlays.overlay();
        try {
            overlays.setOverlay(OVERLAY);
            uiOnlyPass();
        } finally {
            overlays.setOverlay(before);
        }
    }

    /** Runs one extra frame whose output isn't captured. */
    public static void uiOnlyPass() {
        Minecraft mc = Minecraft.getInstance();
        DeltaTracker timer = mc.getDeltaTracker();
        // Stays set through both extract and render, and is cleared in finally, so hooks that
        // check progressPass ignore the whole pass.
        progressPass = true;
        try {
            mc.gameRenderer.extract(timer, false);
            mc.gameRenderer.render(timer, false);
        } finally {
            progressPass = false;
        }
    }

    public static boolean progressPass() { return progressPass; }

    /** All frames are rendered and the encoder is finishing. */
    boolean finishing() { return stage == Stage.FINISHING; }

    /// Time-left estimate the progress screen shows: extrapolation from the
    /// frames rendered so far. Null until there's data to estimate from.
    String timeLeft() {
        if (renderingSince == 0 || frameIndex < 10) return null;
        double elapsed = (System.nanoTime() - renderingSince) / 1e9;
        long sec = Math.round(elapsed * (totalFrames - frameIndex) / frameIndex);
        String amount = sec < 60 ? sec + " s" : ((sec + 30) / 60) + " min";
        return Component.translatable("frameback.export.overlay.left", amount).getString();
    }

    // In Auto mode, times frames 30 to 90 once; if drawing is too slow the
    // config switches to Fast and the export starts over.
    private boolean checkTooSlow() {
        drawn++;
        // Frames 1 to 29 are left out as start-up; the timing covers the 60 frames from 30 to 90.
        if (drawn == 30) drawnFrom = System.nanoTime();
        FramebackConfig cfg = FramebackConfig.get();
        if (autoChecked || drawn < 90 || fast
                || cfg.exportSpeed != FramebackConfig.ExportSpeed.AUTO) return false;
        autoChecked = true;
        // 60 frames taking 4.2 s gives 0.07 s a frame, over the 0.05 s limit (20 fps), so Fast is
        // chosen.
        double perFrame = (System.nanoTime() - drawnFrom) / 1e9 / (drawn - 30);
        if (perFrame < SLOW_DRAW_SECONDS) return false;
        FramebackClient.LOGGER.info("Frameback: drawing takes {} ms a frame, switching exports to Fast mode",
                Math.round(perFrame * 1000));
        // Saved, so the restarted job and later exports choose Fast in the constructor.
        cfg.autoFast = true;
        cfg.save();
        startOver();
        return true;
    }

    // Once a second of video is rendered (not at Best speed), lowers the blur
    // sample count if a frame takes longer than the budget, and starts over.
    private boolean checkBlurSlow() {
        FramebackConfig cfg = FramebackConfig.get();
        // A blurCap above 0 is carried over from a restart, so the sample count is lowered at most
        // once.
        if (blurChecked || blurCap > 0 || frameIndex < fps
                || cfg.exportSpeed == FramebackConfig.ExportSpeed.BEST) return false;
        // Outside Fast mode this waits for the Auto speed check, so switching to Fast comes first.
        // Other speeds never reach it.
        if (!fast && !autoChecked) return false;
        blurChecked = true;
        double msPerFrame = (System.nanoTime() - renderingSince) / 1e6 / frameIndex;
        double budget = 4000.0 / fps;
        int now = blur.samples;
        // The budget is 4× real time. At 60 fps it is 66.7 ms, so 16 samples at 200 ms a frame
        // become floor(16 * 66.7 / 200) = 5, never below 3.
        int lower = Math.max(3, (int) Math.floor(now * budget / msPerFrame));
        if (msPerFrame <= budget || lower >= now) return false;
        FramebackClient.LOGGER.info("Frameback: blur lowered from {} to {} samples, {} ms/frame",
                now, lower, Math.round(msPerFrame));
        blurCap = lower;
        startOver();
        return true;
    }

    /**
     * Decides on the first frame at export size whether motion blur runs on
     * the GPU or the CPU. The GPU path is checked against the CPU's result;
     * -Dframeback.dev.cpuBlur forces the CPU.
     */
    private void pickBlurPath(RenderTarget target) {
        // A frame at another size doesn't count; the path is picked on the first frame at export
        // size.
        if (target.width != width || target.height != height) return;
        blurPathPicked = true;
        // Whether memoryNeeded left out the CPU blur's memory.
        boolean cpuBlurUncounted = gpuBlurLikely();
        String why = Boolean.getBoolean("frameback.dev.cpuBlur") ? "forced with -PcpuBlur"
                : gpuBlurFailed ? "it failed earlier this session"
                : Graphics.replacedBy() != null
                        ? Graphics.replacedBy() + " has no OpenGL" : null;
        if (why == null) {
            try {
                gpuBlur = GpuBlur.create(target, width, height, blur.slots(), FramebackConfig.get().blurGamma);
                picking = true;
                // The check may call back during check() itself, with picking set, or on a later
                // frame. In the later case frames have already gone out from the GPU.
                gpuBlur.check(target, b -> blur.reference(b, 256, 102), this::gpuBlurChecked);
            } catch (RuntimeException e) {
                why = String.valueOf(e.getMessage());
                // Static, so every later export in this session runs blur on the CPU and counts
                // the CPU memory for it.
                gpuBlurFailed = true;
                if (gpuBlur != null) gpuBlur.close();
                gpuBlur = null;
            } finally {
                picking = false;
            }
        }
        if (why != null) FramebackClient.LOGGER.info("Frameback: motion blur on CPU ({})", why);
        // Falling back to the CPU needs memory that wasn't counted at the start.
        if (gpuBlur == null && cpuBlurUncounted && freeMemory(true) < cpuBlurBytes(width, height) + (96L << 20)) {
            long need = memoryNeeded(width, height, true);
            long free = freeMemory(true);
            failure = new IOException(Component.translatable("frameback.export.no_memory",
                    need >> 20, free >> 20).getString());
            cancel();
        }
    }

    /** Receives how far the GPU's first blurred frame is from the CPU's. */
    private void gpuBlurChecked(double diff) {
        if (gpuBlur == null || stage == Stage.DONE) return;
        String d = String.format(Locale.ROOT, "%.2f", diff);
        if (diff <= 1) {
            FramebackClient.LOGGER.info("Frameback: motion blur on GPU (first-frame difference {})",
                    d);
            return;
        }
        gpuBlurFailed = true;
        if (picking) {
            FramebackClient.LOGGER.info(
                    "Frameback: motion blur on CPU (its first frame differs from the CPU's by {})", d);
            gpuBlur.close();
            gpuBlur = null;
        } else {
            // Frames already went out from the GPU, so the export starts over.
            FramebackClient.LOGGER.info(
                    "Frameback: motion blur on CPU (its first frame differs from the CPU's by {}), starting over", d);
            gpuBlurBad = true;
        }
    }

    /** Render thread: accumulate this frame's samples on the GPU. */
    private boolean gpuBlend(RenderTarget target, long sample) {
        // Polled even when the target is the wrong size, so earlier grabs still complete.
        grabber.poll();
        if (target.width != width || target.height != height) return false;
        long from = System.nanoTime();
        boolean[] lost = {false};
        blur.add(sample, (slot, w, fresh) -> gpuBlur.add(target, slot, w / 256f, fresh),
                (slot, sum) -> {
                    gpuBlur.resolve(target, slot, sum / 256f);
                    try {
                        if (!grabber.grab(target, frame -> {
                            replaceProgressFrame(frame);
                            toEncoder(frame);
                        }))
                            lost[0] = true;
                    } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                });
        blurNanos += System.nanoTime() - from;
        if (lost[0] && failure == null)
            failure = new IOException("A blurred frame couldn't be captured");
        // Lost frames still report true; the failure set above ends the export at the next tick.
        return true;
    }

    /** Abandons this export and renders the clip again with the adjusted settings. */
    private void startOver() {
        // Set before finishUp so leave() starts a new job instead of returning to the screen.
        retry = true;
        if (encoder != null) encoder.cancel();
        closeAudio();
        // Cleared first so END fits and the encoder thread stops even if the queue was full.
        queue.clear();
        queue.offer(END);
        finishUp(Component.translatable("frameback.export.cancelled"), "", false);
    }

    private void applyFastSettings(Minecraft mc) {
        Options o = mc.options;
        fastDistance = o.renderDistance().get();
        fastBlend = o.biomeBlendRadius().get();
        fastClouds = o.cloudStatus().get();
        fastShadows = o.entityShadows().get();
        o.cloudStatus().set(CloudStatus.OFF);
        o.entityShadows().set(false);
        o.biomeBlendRadius().set(0);
        // Capped at 6; a lower setting is never raised.
        o.renderDistance().set(Math.min(fastDistance, 6));
    }

    private void restoreFastSettings(Minecraft mc) {
        // Keyed on fastDistance, so settings are restored once and only if Fast settings were
        // applied.
        if (fastDistance < 0) return;
        Options o = mc.options;
        o.renderDistance().set(fastDistance);
        o.biomeBlendRadius().set(fastBlend);
        o.cloudStatus().set(fastClouds);
        o.entityShadows().set(fastShadows);
        fastDistance = -1;
    }

    boolean fastMode() { return fast; }

    /** Whether rendering takes more than four times as long as the video plays. */
    boolean slow() {
        return renderingSince != 0 && frameIndex >= 10
                && (System.nanoTime() - renderingSince) / 1e9 / frameIndex * fps > 4;
    }

    /**
     * The world wasn't drawn this frame, so nothing is captured. After 300
     * such frames and 20 s the export fails.
     */
    private void worldMissing() {
        Minecraft mc = Minecraft.getInstance();
        // Checked first, so Esc and failures still work while the world is missing.
        if (interrupted(mc)) return;
        worldSkips++;
        // Measured from the first skip of a run; afterRender resets the run when the world is
        // drawn.
        if (skippedWorld++ == 0) skippedSince = System.nanoTime();
        if (grabber != null) grabber.poll();
        // 61 is the first frame at which waitingForWorld() is true, so this logs once per run.
        if (skippedWorld == 61) {
            FramebackClient.LOGGER.warn("Frameback: Minecraft isn't drawing the world; export on hold (frame {}, {})",
                    frameIndex, memory());
            mc.getWindow().setTitle(Component.translatable("frameback.export.waiting.title").getString());
        }
        // Both limits must pass: 300 frames alone could go by in seconds at a high frame rate.
        if (skippedWorld >= 300 && System.nanoTime() - skippedSince > NO_WORLD_TIMEOUT_NANOS) {
            failure = new IOException(Component.translatable("frameback.export.no_world_drawn").getString());
            end(false);
            return;
        }
        drawProgress();
    }

    private static String memory() {
        Runtime rt = Runtime.getRuntime();
        return ((rt.totalMemory() - rt.freeMemory()) >> 20) + " of "
                + (rt.maxMemory() >> 20) + " MB used";
    }

    /** Restart requests, failures, Esc, or the replay world closing stop the render. */
    private boolean interrupted(Minecraft mc) {
        // Set by replaceProgressFrame during a grab; the restart itself happens here in the tick.
        if (restartClean) { restartClean = false; startOver(); return true; }
        // A replaced or closed replay session while rendering is treated as a failure, not a
        // cancel.
        if (failure == null && stage == Stage.RENDERING && session != null
                && ReplaySession.current() != session) {
            FramebackClient.LOGGER.error("Frameback: the clip's world closed during the export at frame {} ({})", frameIndex, memory());
            failure = new IOException(Component.translatable("frameback.export.lost_world").getString());
        }
        // Any failure from another thread or callback ends the export at the next tick.
        if (failure != null) { end(false); return true; }
        if (stage != Stage.DONE && InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_ESCAPE)) {
            cancel();
            return true;
        }
        return false;
    }

    private void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (interrupted(mc)) return;

        switch (stage) {
            case LOADING -> {
                // Logs every 10 s and gives up if the world never loads.
                long waited = System.nanoTime() - loadingSince;
                // Logs at 10, 20, 30 and 40 s, then gives up after 45 s.
                if (waited / 10_000_000_000L > loadingLogged) {
                    loadingLogged++;
                    ReplaySession rs = ReplaySession.current();
                    FramebackClient.LOGGER.warn(
                        "Frameback: export still loading the clip's world after {} s ({})",
                        loadingLogged * 10, rs == null ? "no replay" : rs.loadState());
                }
                if (waited > LOADING_TIMEOUT_NANOS) {
                    FramebackClient.LOGGER.warn(
                        "Frameback: export gave up: the clip's world didn't load");
                    failure = new IOException(Component.translatable(
                        "frameback.export.no_world").getString());
                    end(false);
                }
            }
            case WARMUP -> {
                // Warmup restarts while resources reload or sections are
                // still being built (for at most 600 frames).
                boolean reloading = mc.gui.overlay() instanceof LoadingOverlay;
                // A reload restarts the 45-frame warmup every time. Unbuilt sections restart it
                // only for the first 600 such frames.
                if (reloading) warmup = 0;
                if (!mc.levelRenderer.hasRenderedAllSections()) {
                    if (++meshWait < 600) warmup = 0;
                }
                // Also waits for the encoder. If it never starts, its failure ends the export
                // through interrupted().
                if (++warmup >= WARMUP_FRAMES && encoderReady && !reloading) {
                    // The virtual clock starts here.
                    clockBaseMs = Util.getMillis();
                    clockBaseNanos = System.nanoTime();
                    // The replay stays paused until rendering starts, so warmup frames don't use
                    // up clip time.
                    session.setPaused(false);
                    stage = Stage.RENDERING;
                    renderingSince = System.nanoTime();
                }
            }
            case RENDERING -> {
                if (Boolean.getBoolean("frameback.dev.sizeFlap")
                        && frameIndex % 3 == 0 && devFlapped != frameIndex) {
                    devFlapped = frameIndex;
                    ((WindowAccessor) mc.getWindow())
                            .frameback$setFramebufferWidth(savedWidth);
                    ((WindowAccessor) mc.getWindow())
                            .frameback$setFramebufferHeight(savedHeight);
                    Mc.resizeDisplay(mc);
                }
                if (Boolean.getBoolean("frameback.dev.loseWorld") && frameIndex == 200)
                    session.stop();
                if (Boolean.getBoolean("frameback.dev.resizeDuring")
                        && devFlapped != frameIndex && (frameIndex == 150 || frameIndex == 450)) {
                    devFlapped = frameIndex;
                    Window window = mc.getWindow();
                    GLFW.glfwSetWindowSize(window.handle(),
                            frameIndex == 150 ? 500 : 1100, frameIndex == 150 ? 300 : 700);
                    FramebackClient.LOGGER.info("[dev] resized the window at frame {}", frameIndex);
                }
                boolean captured = false;
                long grabStart = System.nanoTime();
                try {
                    // Copied before sub moves on further down, because the blender lambda runs
                    // later and must blend the sample this frame was drawn at.
                    long sample = sub;
                    RenderTarget target = Mc.mainTarget(mc);
                    // A GPU check that failed after frames went out triggers the restart here,
                    // from the tick.
                    if (gpuBlurBad) {
                        startOver();
                        return;
                    }
                    if (blur != null && !blurPathPicked) pickBlurPath(target);
                    // pickBlurPath may have cancelled the export for lack of memory.
                    if (stage != Stage.RENDERING) return; // pickBlurPath ended the export
                    if (gpuBlur != null) {
                        captured = gpuBlend(target, sample);
                    } else {
                    captured = grabber.grab(target, frame -> {
                        long blendStart = System.nanoTime();
                        try {
                        replaceProgressFrame(frame);
                        if (blur == null) {
                            toEncoder(frame);
                            return;
                        }
                        // CPU blending runs on the blender thread.
                        grabber.pending.incrementAndGet();
                        blender.execute(() -> {
                            long blendFrom = System.nanoTime();
                            try {
                                // The first output frame reuses the grabbed
                                // buffer; further ones borrow a spare.
                                boolean[] reused = {false};
                                blur.add(frame, sample,
                                        () -> {
                                            if (!reused[0]) { reused[0] = true; return frame; }
                                            return grabber.borrow();
                                        },
                                        this::toEncoder);
                                if (!reused[0]) grabber.recycle(frame);
                            } catch (Throwable t) {
                                FramebackClient.LOGGER.error(
                                    "Frameback: motion blur failed ({})", memory(), t);
                                if (failure == null)
                                    failure = t instanceof OutOfMemoryError
                                        ? new IOException(Component.translatable(
                                            "frameback.export.no_memory",
                                            memoryNeeded(width, height, true) >> 20,
                                            freeMemory(false) >> 20).getString())
                                        : t;
                            } finally {
                                blurNanos += System.nanoTime() - blendFrom;
                                // Decremented in finally, even when blending throws, or FINISHING
                                // would wait for a count that never drops.
                                grabber.pending.decrementAndGet();
                            }
                        });
                        } finally {
                            devBlend += System.nanoTime() - blendStart;
                        }
                    });
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (FrameGrabber.Stalled e) {
                    stalled();
                    return;
                }

                if (Boolean.getBoolean("frameback.dev")) {
                    long now = System.nanoTime();
                    devGrab += now - grabStart;
                    if (devLast != 0) devFrame += now - devLast;
                    devLast = now;
                    if (++devCount % 300 == 0) {
                        FramebackClient.LOGGER.info(
                            "[dev] export per frame: total {} ms, grab {} ms, blend+encode {} ms, progress screen {} ms",
                            String.format("%.2f", devFrame / 1e6 / 300),
                            String.format("%.2f", devGrab / 1e6 / 300),
                            String.format("%.2f", devBlend / 1e6 / 300),
                            String.format("%.2f", devProgress / 1e6 / 300));
                        devProgress = devBlend = devGrab = devFrame = 0;
                    }
                }

                // frameIndex doesn't advance on a miss, so the video loses nothing while the size
                // is put back.
                if (!captured) {
                    // The frame wasn't at export size; restore the size and
                    // give up after 600 misses in a row.
                    if (++missedFrames > 600) {
                        failure = new IOException("The game kept changing its size during export");
                        cancel();
                        return;
                    }
                    applyExportSize(mc);
                    return;
                }
                missedFrames = 0;
                // Dev-only: simulate a slow machine
                int slowMs = Integer.getInteger("frameback.dev.slowExportMs", 0);
                if (slowMs > 0) try { Thread.sleep((long) slowMs * width * height / (1920 * 1080)); } catch (InterruptedException ignored) {}
                if (checkTooSlow()) return;
                if (blur != null) {
                    // One drawn sample can finish zero or several output frames. Every finished
                    // frame gets its audio, and frameIndex catches up to sub.
                    sub = blur.nextUseful(sub + 1);
                    // Advance past every output frame whose samples are done.
                    while (frameIndex < totalFrames && blur.lastSampleOf(frameIndex) < sub) {
                        writeAudio();
                        frameIndex++;
                    }
                    if (checkBlurSlow()) return;
                    if (Boolean.getBoolean("frameback.dev") && frameIndex >= 90 && !devFpsLogged) {
                        devFpsLogged = true;
                        FramebackClient.LOGGER.info("[dev] export fps counter: getFps={}",
                                mc.getFps());
                    }
                    // With blur, frameIndex can jump past a multiple of 10, so the title may skip
                    // updates.
                    if (frameIndex % 10 == 0) mc.getWindow().setTitle(
                            Component.translatable("frameback.export.progress", progressPercent()).getString());
                    // From FINISHING on, the timer hooks return real time again.
                    if (frameIndex >= totalFrames) stage = Stage.FINISHING;
                    return;
                }
                writeAudio();
                frameIndex++;
                if (Boolean.getBoolean("frameback.dev") && frameIndex >= 90 && !devFpsLogged) {
                    devFpsLogged = true;
                    FramebackClient.LOGGER.info("[dev] export fps counter: getFps={} text={}",
                            mc.getFps(), "");
                }
                if (frameIndex % 10 == 0) mc.getWindow().setTitle(
                        Component.translatable("frameback.export.progress", progressPercent()).getString());
                if (frameIndex >= totalFrames) stage = Stage.FINISHING;
            }
            case FINISHING -> {
                // Ends the stream once all blends are done and the queue has room.
                grabber.poll();
                // offer() doesn't block here, so END needs a free slot. FINISHING repeats every
                // frame, so END is added only once.
                if (grabber.pending.get() == 0 && queue.remainingCapacity() > 0) {
                    if (!queue.contains(END)) queue.offer(END);
                    // Closing the audio also releases encodeLoop's wait for audioOut.
                    closeAudio();
                }
                // Until the encoder thread is done, every frame stays in FINISHING. ok needs no
                // failure recorded on either thread.
                if (encoderDone) end(failure == null);
            }
        }
    }

    /**
     * Checks each grabbed frame for black output and for the progress screen
     * having got into the video; in the latter case the progress screen is
     * turned off and the export starts over.
     */
    private void replaceProgressFrame(byte[] frame) {
        checkBlack(frame);
        // Dev-only: paint the right half in the progress screen's colour to
        // trigger the detection below.
        if (Boolean.getBoolean("frameback.dev.fakeBleed") && !noProgressScreen()
                && frameIndex >= 100) {
            for (int y = 0; y < height; y++)
                for (int i = (y * width + width / 2) * 4, e = (y + 1) * width * 4; i < e; i += 4) {
                    frame[i] = 16; frame[i + 1] = 16;  frame[i + 2] = 20;
                }
        }
        if (warnedProgress || noProgressScreen()
                || progressShare(frame, width, height) < 0.12f) return;
        warnedProgress = true;
        Minecraft.getInstance();
        FramebackClient.LOGGER.warn("Frameback: the progress screen got into the video "
                + "({}% of frame {}, world skipped {} times, window {}x{}, {}); turning it off and starting over",
                Math.round(progressShare(frame, width, height) * 100), frameIndex, worldSkips,
                savedWidth, savedHeight, memory());
        // Saved, so the restart and later exports draw no progress screen.
        FramebackConfig.get().exportProgressScreen = false;
        FramebackConfig.get().save();
        restartClean = true;
    }

    /**
     * -Dframeback.dev.noWorld=N: hold back the world for N seconds starting
     * at frame 200.
     */
    public static boolean devBlocksWorld() {
        int seconds = Integer.getInteger("frameback.dev.noWorld", 0);
        ExportJob j = current;
        if (seconds <= 0 || j == null || j.stage != Stage.RENDERING
                || j.frameIndex < 200 || progressPass) return false;
        if (devBlockedSince == 0) devBlockedSince = System.nanoTime();
        return System.nanoTime() - devBlockedSince < seconds * 1_000_000_000L;
    }

    private static boolean noProgressScreen() {
        return !FramebackConfig.get().exportProgressScreen;
    }

    /**
     * Share of a 32x18 grid of sample pixels that have the progress screen's
     * background colour (16, 16, 20).
     */
    static float progressShare(byte[] rgba, int w, int h) {
        int hits = 0;
        for (int gy = 0; gy < 18; gy++) {
            for (int gx = 0; gx < 32; gx++) {
                // Each cell's centre pixel, 4 bytes each. At 1920x1080 the samples run from (30,
                // 30) to (1890, 1050), always inside the frame.
                int i = ((h * (2 * gy + 1) / 36) * w + w * (2 * gx + 1) / 64) * 4;
                if ((rgba[i] & 0xff) == 16 && (rgba[i + 1] & 0xff) == 16
                        && (rgba[i + 2] & 0xff) == 20) hits++;
            }
        }
        // 576 = 32 * 18 samples.
        return hits / 576f;
    }

    /**
     * Fails the export when the first three seconds of frames are all black,
     * logging the installed graphics mods.
     */
    private void checkBlack(byte[] frame) {
        // -1 ends the check for good. One frame that isn't black stops it, so only a black run
        // from the first frame counts.
        if (blackFrames < 0) return;
        if (!allBlack(frame, width, height)) { blackFrames = -1; return; }
        // At 60 fps this takes 180 frames in a row.
        if (++blackFrames < fps * 3) return;
        blackFrames = -1; // report only once
        StringBuilder mods = new StringBuilder();
        for (ModContainer m : FabricLoader.getInstance().getAllMods()) {
            String id = m.getMetadata().getId();
            if (id.matches(".*(iris|sodium|oculus|vulkan|immediatelyfast|blur|shader|nvidium|exordium|c2me|entityculling|optifine).*"))
                mods.append(id).append(' ').append(m.getMetadata().getVersion().getFriendlyString()).append(", ");
        }
        FramebackClient.LOGGER.error("Frameback: every captured frame is black ({} so far, {}x{}); graphics mods: {}",
                fps * 3, width, height, mods.length() == 0 ? "none" : mods);
        if (failure == null)
            failure = new IOException(Component.translatable("frameback.export.black").getString());
        Encoder e = encoder;
        if (e != null) e.cancel();
        // Clearing frees a blocked offer; the failure then ends the export through interrupted().
        queue.clear();
    }

    static boolean allBlack(byte[] rgba, int w, int h) {
        for (int gy = 0; gy < 18; gy++)
            for (int gx = 0; gx < 32; gx++) {
                int i = ((h * (2 * gy + 1) / 36) * w + w * (2 * gx + 1) / 64) * 4;
                // A channel above 2 counts as not black; alpha is ignored.
                if ((rgba[i] & 0xff) > 2 || (rgba[i + 1] & 0xff) > 2 || (rgba[i + 2] & 0xff) > 2)
                    return false;
            }
        return true;
    }

    private void stalled() {
        FramebackClient.LOGGER.error("Frameback: ffmpeg stopped taking frames for 20 s at frame {}; stopping it", frameIndex);
        if (failure == null) failure = new IOException("ffmpeg stopped responding");
        Encoder e = encoder;
        if (e != null) e.cancel();
        queue.clear(); // frees a blocked offer
    }

    private void toEncoder(byte[] frame) {
        // Offers in short steps so a finished encoder or a 20 s stall
        // doesn't block forever.
        try {
            long since = System.nanoTime();
            do {
                // Up to 80 tries of 250 ms in 20 s. Once the encoder is done, the frame is dropped
                // without waiting.
                if (queue.offer(frame, 250, TimeUnit.MILLISECONDS)) return;
                if (encoderDone) return;
            } while (System.nanoTime() - since <= 20_000_000_000L);
            stalled();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Minecraft's automatic GUI scale for a w x h framebuffer. */
    private static int autoGuiScale(int w, int h) {
        int scale = 1;
        while (w / (scale + 1) >= 320 && h / (scale + 1) >= 240) scale++;
        // With forced Unicode font the scale must be even, so 5 becomes 4.
        if (Minecraft.getInstance().options.forceUnicodeFont().get() && scale % 2 != 0)
            scale = Math.max(1, scale - 1);
        return scale;
    }

    /**
     * Sets the framebuffer to the export size unless both the window and the
     * main target already have it, and applies the export's GUI scale.
     */
    private void applyExportSize(Minecraft mc) {
        Window window = mc.getWindow();
        // Resizes only when the window or the main target differs. The GUI scale is set in both
        // cases.
        if (window.getWidth() == width && window.getHeight() == height
                && Mc.mainTarget(mc).width == width && Mc.mainTarget(mc).height == height) {
            window.setGuiScale(exportGuiScale);
            return;
        }
        ((WindowAccessor) window).frameback$setFramebufferWidth(width);
        ((WindowAccessor) window).frameback$setFramebufferHeight(height);
        Mc.resizeDisplay(mc);
        window.setGuiScale(exportGuiScale);
    }

    /**
     * If the captured audio came out silent for a reason other than the
     * master volume being off, mixes the export's audio from the sound track
     * instead.
     */
    private void mixFallback() {
        String why = ExportAudio.silentReason();
        // Silence from master volume off is left alone; any other reason gets a mixed track.
        if (why == null || why.equals("masterOff")) return;
        try {
            mixedVoices = SoundTrack.mixExport((double) totalFrames / fps, audioTemp);
            FramebackClient.LOGGER.info("Frameback: export audio: mixed ({}), {} voices",
                    why, mixedVoices);
        } catch (IOException e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't mix the export audio", e);
        }
    }

    /**
     * Writes the audio up to the end of the current frame, at 48 kHz; the
     * samples owed are counted from what was written so far.
     */
    private void writeAudio() {
        SoundTrack.listener(Minecraft.getInstance());
        SoundTrack.tick(Minecraft.getInstance());
        if (audioOut == null || !ExportAudio.ready()) return;
        // Counted from the total so rounding doesn't build up. At 144 fps frames 0, 1 and 2 end at
        // 333, 666 and 1000.
        long target = (long) ExportAudio.SAMPLE_RATE * (frameIndex + 1) / fps;
        int frames = (int) (target - audioSamplesWritten);
        if (frames <= 0) return;
        try {
            int bytes = ExportAudio.render(frames, audioBuf);
            audioOut.write(audioBuf, 0, bytes);
            audioSamplesWritten = target;
        } catch (IOException e) {
            // The video still comes out, without audio.
            FramebackClient.LOGGER.warn("Frameback: audio capture stopped", e);
            // Once closed, later frames write no audio, and the encoder thread's wait ends.
            closeAudio();
        }
    }

    private void closeAudio() {
        // Read once into a local because the encoder thread polls audioOut. The stream is closed
        // before the field is cleared, so encodeLoop's wait ends only once the PCM file is flushed
        // and closed.
        OutputStream out = audioOut;
        if (out == null) return;
        try { out.close(); } catch (IOException ignored) {}
        audioOut = null;
    }

    /**
     * max(1, ...) keeps a zero frame count from dividing by zero; the result is capped at 100.
     */
    public int progressPercent() { return Math.min(100, Math.round(frameIndex * 100f / Math.max(1, totalFrames))); }

    private void cancel() {
        // Batch parts report through onDone instead of stopping the batch.
        if (onDone == null) Exports.stopBatch(clipFile());
        if (encoder != null) encoder.cancel();
        closeAudio();
        queue.clear();
        queue.offer(END);
        // A partly written output is removed.
        try { Files.deleteIfExists(output); } catch (IOException ignored) {}
        finishUp(Component.translatable("frameback.export.cancelled"), "", false);
    }

    private void end(boolean ok) {
        long took = renderingSince == 0 ? 0 : System.nanoTime() - renderingSince;
        FramebackClient.LOGGER.info(
                "Frameback: export stats: {} frames, drew {}x{} into {}x{}, fast={}, blur={}, "
                        + "encoder={}, took {} s ({}x the video), encoder waited {} ms/frame, "
                        + "world skipped {}, progress screen {}, blur samples {}, "
                        + "blend {} ms/frame, draws {}/frame",
                frameIndex, width, height, outWidth, outHeight, fast, blur != null,
                encoder instanceof FfmpegEncoder e ? e.name() : "?",
                Math.round(took / 1e9),
                frameIndex == 0 ? 0 : String.format(Locale.ROOT, "%.1f",
                        took / 1e9 / ((double) frameIndex / fps)),
                frameIndex == 0 ? 0 : encodeNanos / 1_000_000 / frameIndex, worldSkips,
                !noProgressScreen(), blur == null ? 0 : blur.samples,
                frameIndex == 0 ? 0 : String.format(Locale.ROOT, "%.1f",
                        blurNanos / 1e6 / frameIndex),
                frameIndex == 0 ? 0 : String.format(Locale.ROOT, "%.2f",
                        (double) drawn / frameIndex));
        // Silence is reported only for a successful export that wasn't mixed from the sound track.
        String silent = ok && mixedVoices == 0 ? ExportAudio.silentReason() : null;
        FramebackClient.LOGGER.info("Frameback: export audio: {}, loopback {}, loudest {} dB, "
                        + "{} samples, volumes {}",
                mixedVoices > 0 ? "mixed" : "loopback",
                ExportAudio.opened ? "opened" : "NOT opened",
                ExportAudio.peak == 0 ? "-inf"
                        : String.format(Locale.ROOT, "%.1f", 20 * Math.log10(ExportAudio.peak / 32768.0)),
                audioSamplesWritten, ExportAudio.volumes());
        if (silent != null) {
            FramebackClient.LOGGER.warn("Frameback: this export came out silent ({})", silent);
            // Parts of a batch don't show the notice.
            if (onDone == null) Island.show(false,
                    Component.translatable("frameback.export.silent"),
                    Component.translatable("frameback.export.silent." + silent).getString());
        }
        // Limits in bytes, 10,000,000 and 50,000,000. Other targets have no limit.
        long limit = size == FramebackConfig.SizeTarget.DISCORD_10MB ? 10_000_000
                : size == FramebackConfig.SizeTarget.NITRO_50MB ? 50_000_000 : 0;
        if (ok && limit > 0 && size() > limit) {
            // Too big for the size target: shrink the file into the output.
            try {
                Path big = output.resolveSibling(output.getFileName() + ".oversize.mp4");
                Files.move(output, big, StandardCopyOption.REPLACE_EXISTING);
                // The job is finished and released before shrinking, which reads the moved file
                // into the output.
                finishUp(Component.translatable("frameback.export.done"), "", true);
                Compressor.shrink(big, output, size, true);
                return;
            } catch (IOException e) {
                FramebackClient.LOGGER.warn("Frameback: couldn't shrink {}", output, e);
            }
        }
        if (ok) {
            String detail = output.getFileName() + "  ·  "
                    + String.format("%.1f MB", size() / 1_000_000.0);
            if (onDone == null) Exports.clearFailure();
            finishUp(Component.translatable("frameback.export.done"), detail, true);
        } else {
            // A broken encoder gets marked, and the export is retried with another one.
            retry = brokenEncoder != null && FfmpegEncoder.markBroken(brokenEncoder);
            if (retry) FramebackClient.LOGGER.warn(
                    "Frameback: export trying another encoder instead of {}", brokenEncoder);
            else Exports.rememberFailure(failure == null ? null : failure.getMessage());
            finishUp(Component.translatable("frameback.export.failed"),
                     failure == null ? "" : String.valueOf(failure.getMessage()), false);
        }
    }

    private void finishUp(Component title, String detail, boolean ok) {
        // Set first, so capturing() turns false and late callbacks such as gpuBlurChecked do
        // nothing.
        stage = Stage.DONE;
        Minecraft mc = Minecraft.getInstance();
        restoreFastSettings(mc);
        if (vsyncBefore) {
            mc.options.enableVsync().set(true);
            vsyncBefore = false;
        }

        // Interrupts blends that are still queued or running.
        blender.shutdownNow();
        if (grabber != null) grabber.close();
        if (gpuBlur != null) gpuBlur.close();
        gpuBlur = null;
        closeAudio();
        ExportAudio.end();
        SoundTrack.exportClock(null);
        try {
            Files.deleteIfExists(videoTemp);
            Files.deleteIfExists(audioTemp);
        } catch (IOException ignored) {}

        // Only when onWorldReady changed the size; jobs that failed earlier leave the window
        // alone.
        if (resized) {
            Window window = mc.getWindow();
            // Back to the window's current framebuffer size, or the saved one
            // if GLFW reports none.
            int[] w = new int[1];
            int[] h = new int[1];
            GLFW.glfwGetFramebufferSize(window.handle(), w, h);
            ((WindowAccessor) window).frameback$setFramebufferWidth(w[0] > 0 ? w[0] : savedWidth);
            ((WindowAccessor) window).frameback$setFramebufferHeight(h[0] > 0 ? h[0] : savedHeight);
            Mc.resizeDisplay(mc);
        }
        mc.updateTitle();
        // Cleared before leave(), so a retry can publish its own job.
        current = null;

        // Leaving the replay world is deferred to the next scheduled task.
        mc.schedule(() -> leave(mc, title, detail, ok));
    }

    // Exits the replay, then either starts the retry, reports to the batch,
    // or returns to the previous screen with a notice.
    private void leave(Minecraft mc, Component title, String detail, boolean ok) {
        if (session != null) session.exit();
        else if (ReplaySession.current() != null) ReplaySession.current().exit();
        if (retry) {
            // Queued as a further task, so the new job starts after the old replay has exited.
            mc.execute(() -> {
                ExportJob job = new ExportJob(clip, returnTo, size, edit, output);
                job.onDone = onDone;
                job.blurCap = blurCap; // keeps a lowered blur sample count
                current = job;
                ReplaySession.startForExport(clip, job);
            });
            return;
        }
        if (onDone != null) {
            onDone.accept(ok);
            return;
        }
        mc.gui.setScreen(returnTo);
        Island.show(ok, title, detail);
    }

    private long size() {
        // 0 for a missing file, which never exceeds a size limit.
        try { return Files.size(output); } catch (IOException e) { return 0; }
    }
}
