package dev.frameback;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The report reads logs/latest.log under the working directory, as the game runs in its folder. */
class BugReportTest {
    private static final Path LOG = Path.of("logs", "latest.log");
    private byte[] kept;
    private boolean madeDir;

    @BeforeEach
    void keep() throws Exception {
        madeDir = !Files.isDirectory(LOG.getParent());
        Files.createDirectories(LOG.getParent());
        kept = Files.exists(LOG) ? Files.readAllBytes(LOG) : null;
    }

    @AfterEach
    void restore() throws Exception {
        if (kept != null) Files.write(LOG, kept);
        else Files.deleteIfExists(LOG);
        if (madeDir) Files.deleteIfExists(LOG.getParent());
    }

    @Test
    void reportTakesOutHomePlayerAndAddresses() throws Exception {
        String home = System.getProperty("user.home");
        String player = Minecraft.getInstance().getUser().getName();
        List<String> log = new ArrayList<>(List.of(
                "[main] INFO Frameback - Frameback: diag 1.0 on Linux, Java 17.0.15",
                "[main] INFO Other - not ours " + player));
        for (int i = 0; i < 250; i++) log.add("[main] INFO Frameback - Frameback: line " + i);
        log.add("[main] WARN Frameback - Frameback: couldn't read " + home + "/clips for " + player);
        log.add("[main] INFO Frameback - Frameback: joined 192.168.1.20:25565 with Java 1.2.3.4");
        log.add("\tat dev.frameback.X.y(X.java:1)");
        Files.write(LOG, log);

        String report = BugReport.build("1.0", "ffmpeg=ok");

        assertFalse(report.contains(home));
        assertFalse(report.contains(player));
        assertFalse(report.contains("192.168.1.20"));
        assertTrue(report.contains("<ip>"));
        assertTrue(report.contains("Java 1.2.3.4"));
        assertFalse(report.contains("not ours"));
        // The diag line is repeated on top even after it scrolled out of the last 200 lines.
        assertTrue(report.contains("Frameback: diag 1.0"));
        // The tail is the last 200 of our lines and their traces.
        assertFalse(report.contains("Frameback: line 52\n"));
        assertTrue(report.contains("Frameback: line 53\n"));
        assertTrue(report.startsWith("Frameback 1.0 on Minecraft"));
        // A trace line right after one of ours stays.
        assertTrue(report.endsWith("\tat dev.frameback.X.y(X.java:1)\n"));

        // The report is capped, keeping the end.
        log = new ArrayList<>();
        for (int i = 0; i < 199; i++) log.add("Frameback: " + "x".repeat(400) + i);
        Files.write(LOG, log);
        report = BugReport.build("1.0", "ffmpeg=ok");
        assertTrue(report.length() <= 60_000);
        assertTrue(report.endsWith("198\n"));
        assertFalse(report.startsWith("Frameback 1.0"));
    }
}
