package dev.frameback;

import dev.frameback.export.ExportAudio;
import dev.frameback.export.FfmpegEncoder;
import dev.frameback.ui.Island;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Startup diagnostic: probe the things exports depend on - ffmpeg starting, an H.264 encoder encoding a
 * one-second 1920x1080@60 test source, ALC_SOFT_loopback, and enough heap for the clip buffer. The one-line
 * result is cached per version and logged; on failure the player is told about the first problem found. */
public final class SelfCheck {
    /**
     * Two lines: the version, then the one-line result from run().
     */
    private static final Path FILE =
            net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("frameback-selfcheck.txt");

    /**
     * Volatile so a result written by run() on one thread is seen by last() on another.
     */
    private static volatile String last = "not run";

    private SelfCheck() {}

    public static String last() { return last; }

    /** Startup: re-run only when the version changed. Otherwise expose the cached result. */
    public static void onStartup(String version) {
        try {
            java.util.List<String> saved = Files.exists(FILE)
                    ? Files.readAllLines(FILE) : java.util.List.of();
            // Any other content (a different version, wrong line count) and any read error fall
            // through to a fresh run.
            if (saved.size() == 2 && saved.get(0).equals(version)) {
                last = saved.get(1);
                return;
            }
        } catch (Exception ignored) {
        }
        run(version, true);
    }

    /** Re-probe now, cache + log the one-liner, and (on failure) announce in-world. */
    public static synchronized String run(String version, boolean tell) {
        // Blocking: probes can take up to 25s and the language wait up to 60s. Synchronized so
        // overlapping runs don't interleave.
        java.util.List<String> problems = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();

        // ffmpeg starts at all
        Path ff = FfmpegEncoder.find();
        String ffmpeg = ff == null ? "FAIL(not found)" : exec(10, ff.toString(), "-hide_banner", "-version");
        line.append("ffmpeg=").append(ffmpeg);
        // "FAIL(not found)" counts as a problem too.
        if (!ffmpeg.equals("ok")) problems.add("frameback.selfcheck.ffmpeg");

        // An H.264 encoder that actually encodes one second of 1920x1080@60 test video
        if (ff != null && ffmpeg.equals("ok")) {
            // Only probed once ffmpeg itself ran; otherwise the line has no encoder field.
            String enc = dev.frameback.export.FfmpegEncoder.bestEncoder(ff, FramebackConfig.Codec.H264);
            // lavfi's testsrc2 generates the frames and "-f null -" discards the output, so only
            // encoder success is tested.
            String r = exec(15, ff.toString(), "-hide_banner", "-loglevel", "error", "-f", "lavfi", "-i",
                    "testsrc2=s=1920x1080:r=60:d=1", "-c:v", enc, "-f", "null", "-");
            line.append(" encoder=").append(enc).append(r.equals("ok") ? "" : "/" + r);
            if (!r.equals("ok")) problems.add("frameback.selfcheck.encoder");
        }

        String loop = loopback();
        line.append(" loopback=").append(loop);
        if (!loop.equals("ok")) problems.add("frameback.selfcheck.loopback");

        // Shifting right by 20 converts bytes to MiB.
        long max = Runtime.getRuntime().maxMemory() >> 20;
        // buffer budget + head-room the encode itself needs
        long need = (dev.frameback.export.ExportJob.memoryNeeded(1920, 1080, true) >> 20) + 192;
        // need is in MiB: the buffer estimate plus 192. E.g. an estimate of 1024 MiB gives 1216.
        line.append(" mem=").append(max >= need ? "ok" : "FAIL").append('(').append(max).append('/').append(need)
                .append("MB)");
        if (max < need) problems.add("frameback.selfcheck.memory");

        last = line.toString();
        FramebackClient.LOGGER.info("Frameback: self-check {}", last);
        // A failed write is ignored; the next startup then finds no cache and probes again.
        try { Files.write(FILE, java.util.List.of(version, last)); } catch (Exception ignored) {}

        if (tell && !problems.isEmpty()) {
            // Only the first problem is shown, with the machine's actual memory numbers as arguments.
            Minecraft mc = Minecraft.getInstance();
            // 240 tries at 250ms each is the 60s cap. An interrupt stops the wait and shows the
            // message anyway.
            int i = 0;
            // Wait for the language to load so the message isn't shown as raw keys,
            // capped at 60s (240x250ms).
            while (i < 240 && langNotLoaded()) {
                try { Thread.sleep(250); i++; } catch (InterruptedException ignored) { break; }
            }
            // The notice is shown on the client thread.
            mc.execute(() -> {
                // max and need are passed to every message; messages without placeholders simply
                // ignore them.
                Island.show(false, Component.translatable("frameback.selfcheck.title"),
                        Component.translatable(problems.get(0), max, need).getString());
                FramebackClient.LOGGER.info("Frameback: self-check told the player: {}",
                        problems.get(0));
            });
        }
        return last;
    }

    /** True while translations aren't loaded yet: the key then translates to itself. */
    private static boolean langNotLoaded() {
        return Component.translatable("frameback.selfcheck.title").getString()
                .equals("frameback.selfcheck.title");
    }

    /** Run a probe command, bounded by a timeout. {@code DISCARD}: ffmpeg is chatty and an unread PIPE blocks
     * the child. */
    private static String exec(int seconds, String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // A hung probe is killed and reported as a timeout rather than blocking run().
            if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return "FAIL(timeout)";
            }
            // A nonzero exit is reported with its code, e.g. "FAIL(exit 1)".
            return p.exitValue() == 0 ? "ok" : "FAIL(exit " + p.exitValue() + ")";
        } catch (Exception e) {
            return "FAIL(" + e.getClass().getSimpleName() + ")";
        }
    }

    private static String loopback() {
        // Dev switch: simulate a missing loopback to test the failure path.
        if (Boolean.getBoolean("frameback.dev.noLoopback")) return "FAIL(dev flag)";
        try {
            if (!org.lwjgl.openal.ALC10.alcIsExtensionPresent(0L, "ALC_SOFT_loopback")) {
                return "FAIL(no ALC_SOFT_loopback)";
            }
            // A null name opens the default loopback device; 0 means it couldn't be opened.
            long dev = org.lwjgl.openal.SOFTLoopback.alcLoopbackOpenDeviceSOFT((java.nio.ByteBuffer) null);
            // Exercise context creation (not just presence) on a throwaway device
            if (dev == 0L) return "FAIL(no device)";
            long ctx = ExportAudio.createLoopbackContext(dev);
            // The context is destroyed before its device is closed.
            if (ctx != 0L) org.lwjgl.openal.ALC10.alcDestroyContext(ctx);
            org.lwjgl.openal.ALC10.alcCloseDevice(dev);
            return ctx != 0L ? "ok" : "FAIL(no context)";
        } catch (Throwable t) {
            return "FAIL(" + t.getClass().getSimpleName() + ")";
        }
    }
}
