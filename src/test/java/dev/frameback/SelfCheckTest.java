/*
 * Runs the startup self-check against the real ffmpeg and checks the one-line summary it reports.
 * The result is cached in a file whose first line is the version and whose second line is the
 * summary.
 */
package dev.frameback;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelfCheckTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("frameback-selfcheck.txt");

    @AfterEach
    void clean() throws Exception {
        Files.deleteIfExists(FILE);
    }

    @Test
    void lineFromTheRealFfmpegIsCachedPerVersion() throws Exception {
        // This probe writes the cache file, and the second line of that file must equal the
        // returned summary.
        String line = SelfCheck.run("test-1", false);
        assertTrue(line.matches("ffmpeg=ok encoder=\\S+ loopback=\\S+ mem=\\S+"), line);
        assertEquals(line, Files.readAllLines(FILE).get(1));

        // The next start of the same version takes the cached line instead of probing.
        Files.write(FILE, List.of("test-2", "cached"));
        // The version in the file matches, so its second line is taken as the result.
        SelfCheck.onStartup("test-2");
        assertEquals("cached", SelfCheck.last());
    }
}
