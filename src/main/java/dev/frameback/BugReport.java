package dev.frameback;

import dev.frameback.ui.Island;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.fabricmc.loader.api.FabricLoader;

/** Builds the bug-report block: the self-check verdict plus the tail of our own log lines. */
public final class BugReport {
    /**
     * The tail keeps at most this many log lines; when more match, the oldest are dropped first.
     */
    private static final int LINES = 200;
    /**
     * Upper bound on the finished report. Cutting it keeps the end, so the newest lines survive.
     */
    private static final int MAX_CHARS = 60_000;

    private BugReport() {}

    /** Runs the self-check and builds the report off the render thread, then copies it
     *  to the clipboard on the main thread. */
    public static void copy(String version) {
        // The self-check and the log read run on the common pool. Only the clipboard write and the
        // notice are handed back to the main thread.
        CompletableFuture.runAsync(() -> {
            String check = SelfCheck.run(version, false);
            String text = build(version, check);
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> {
                mc.keyboardHandler.setClipboard(text);
                Island.show(true,
                        Component.translatable("frameback.bugreport.copied"),
                        Component.translatable("frameback.bugreport.copied.detail").getString());
            });
        });
    }

    public static String build(String version, String check) {
        StringBuilder sb = new StringBuilder();
        sb.append("Frameback ").append(version)
                .append(" on Minecraft ")
                .append(FabricLoader.getInstance().getModContainer("minecraft")
                        .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?"))
                .append(", ").append(System.getProperty("os.name")).append(' ')
                .append(System.getProperty("os.version"))
                .append(", Java ").append(System.getProperty("java.version"))
                .append('\n');
        sb.append("self-check ").append(check).append("\n\n");
        StringBuilder diag = new StringBuilder();
        ArrayDeque<String> tail = new ArrayDeque<>();
        try {
            List<String> log = Files.readAllLines(
                    Path.of("logs", "latest.log"), StandardCharsets.UTF_8);
            // Stack-trace lines don't contain "Frameback", so they are kept only while they
            // directly follow one of our lines or another kept trace line.
            boolean inTrace = false;
            for (String l : log) {
                boolean ours = l.contains("Frameback");
                boolean trace = !ours && inTrace
                        && (l.startsWith("\t") || l.startsWith(" ") || l.startsWith("Caused by"));
                if (ours && l.contains("Frameback: diag")) diag.append(l).append('\n');
                if (ours || trace) {
                    tail.add(l);
                    // Dropping the head keeps the deque at LINES entries or fewer.
                    if (tail.size() > LINES) tail.poll();
                }
                inTrace = ours || trace;
            }
        } catch (Exception e) {
            // A missing or unreadable log still gives a report: the header, the self-check and
            // this note.
            sb.append("(couldn't read logs/latest.log: ").append(e).append(")\n");
        }
        // startup diag can scroll out of the window; repeat it up top regardless,
        // skipping whatever the tail already carries so startup isn't printed twice
        // on a fresh launch
        for (String l : diag.toString().split("\n"))
            if (!l.isEmpty() && !tail.contains(l)) sb.append(l).append('\n');
        for (String l : tail) sb.append(l).append('\n');
        String text = sb.toString();
        // scrub the home path, the player's name and IP addresses
        text = text.replace(System.getProperty("user.home"), "~");
        text = text.replace(Minecraft.getInstance().getUser().getName(), "<player>");
        text = text.replaceAll("(?<!Java )(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\d.])(:\\d+)?", "<ip>");
        // Example: a 70,000-char report loses its first 10,000 chars, so the header goes first.
        if (text.length() > MAX_CHARS) text = text.substring(text.length() - MAX_CHARS);
        return text;
    }
}
