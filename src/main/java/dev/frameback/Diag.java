package dev.frameback;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.frameback.export.FfmpegEncoder;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Startup diagnostics: one line on what this machine is running on, so a report
 * arrives as data instead of a round of questions. The slow part runs on a
 * background thread.
 */
public final class Diag {
    /** Set once the GPU line has been logged. */
    private static boolean gpuLogged;

    private Diag() {
    }

    public static void startup() {
        Runtime rt = Runtime.getRuntime();
        String version = FabricLoader.getInstance().getModContainer("frameback")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?");
        // The "Frameback: diag" prefix is what BugReport.build looks for, so it can repeat these
        // lines at the top of a report.
        FramebackClient.LOGGER.info(
                "Frameback: diag {} on {} {} ({}), Java {} ({}), {} cores, max memory {} MB",
                version, System.getProperty("os.name"), System.getProperty("os.version"),
                System.getProperty("os.arch"), System.getProperty("java.version"),
                System.getProperty("java.vendor"), rt.availableProcessors(),
                rt.maxMemory() >> 20);
        // A crash on any Frameback thread is logged before the previous handler sees it.
        Thread.setDefaultUncaughtExceptionHandler(chain(Thread.getDefaultUncaughtExceptionHandler()));
        // ffmpeg lookup, settings and the self-check, off the main thread.
        CompletableFuture.runAsync(() -> {
            try {
                Path ff = FfmpegEncoder.find();
                FramebackClient.LOGGER.info("Frameback: diag ffmpeg {} (major {})",
                        ff, ff == null ? "-" : FfmpegEncoder.majorVersion(ff));
                // Serialising the whole config logs every setting without listing them by name.
                // The entries below are stripped before logging.
                JsonObject cfg = new Gson()
                        .toJsonTree(FramebackConfig.get()).getAsJsonObject();
                // bookkeeping and personal entries, not settings
                for (String k : new String[]{"clipNames", "favorites", "exportSizes",
                        "exportQueue", "clipsFolder"})
                    cfg.remove(k);
                FramebackClient.LOGGER.info("Frameback: diag settings {}", cfg);
                SelfCheck.onStartup(version);
            } catch (Throwable t) {
                FramebackClient.LOGGER.warn("Frameback: diag failed", t);
            }
        });
    }

    /** Logs the render device once; later calls do nothing. */
    public static void gpu() {
        // The flag is set before the attempt, so a device that can't be read isn't retried on
        // every call.
        if (gpuLogged) return;
        gpuLogged = true;
        try {
            DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
            FramebackClient.LOGGER.info("Frameback: diag GPU {} / {} / {} {}",
                    info.vendorName(), info.name(), info.backendName(), info.driverInfo());
        } catch (Throwable t) { // never fatal
            FramebackClient.LOGGER.warn("Frameback: diag couldn't read the GPU", t);
        }
    }

    /** Logs the death of any thread whose name starts with "Frameback", then passes
     *  the exception on to the previous handler. */
    private static Thread.UncaughtExceptionHandler chain(Thread.UncaughtExceptionHandler before) {
        return (thread, throwable) -> {
            // Threads with other names pass straight through, unlogged.
            if (thread.getName().startsWith("Frameback"))
                FramebackClient.LOGGER.error("Frameback: thread {} died", thread.getName(), throwable);
            // before is null when no default handler was installed before ours.
            if (before != null) before.uncaughtException(thread, throwable);
            else {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                throwable.printStackTrace(System.err);
            }
        };
    }
}
