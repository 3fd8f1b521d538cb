/*
 * Tests the ffmpeg download and install against a local HTTP server. Each test gets a fresh zip
 * wrapping this machine's ffmpeg, served at /ffmpeg.zip on a free loopback port. The install
 * folder and its parent are removed afterwards. One test lists a missing address before the real
 * one and expects a working executable. The other gives a wrong SHA-256 and expects an
 * IOException, nothing installed and no partial download left.
 */
package dev.frameback.export;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FfmpegInstallerTest {
    HttpServer http;
    String base;
    /**
     * The served bytes, kept so each test's expected hash and size come from exactly what the
     * handler sends.
     */
    byte[] zip;

    /** A zip holding this machine's ffmpeg the way a build does, served from 127.0.0.1. */
    @BeforeEach
    void serveZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // The entry path ends in "/bin/ffmpeg", the same suffix each Build below is given.
            out.putNextEntry(new ZipEntry("ffmpeg-build/bin/ffmpeg"));
            out.write(Files.readAllBytes(FfmpegEncoder.find()));
        }
        zip = bytes.toByteArray();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Only this path has a handler, so a request for /missing.zip gets the server's 404.
        http.createContext("/ffmpeg.zip", ex -> {
            ex.sendResponseHeaders(200, zip.length);
            try (var body = ex.getResponseBody()) { body.write(zip); }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterEach
    void cleanUp() throws IOException {
        http.stop(0);
        // Deletes the binary, then its folder, then that folder's parent, because deleteIfExists
        // throws on a directory that isn't empty.
        Files.deleteIfExists(FfmpegInstaller.installDir().resolve("ffmpeg"));
        Files.deleteIfExists(FfmpegInstaller.installDir());
        Files.deleteIfExists(FfmpegInstaller.installDir().getParent());
    }

    @Test
    void installsAnExecutableFfmpegFromTheFirstAddressThatAnswers() throws Exception {
        // The first address answers 404, so the install has to move on to the second; hash and
        // size match the served zip.
        FfmpegInstaller.Build build = new FfmpegInstaller.Build(List.of(base + "/missing.zip", base + "/ffmpeg.zip"),
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip)), zip.length, "/bin/ffmpeg");
        // The progress callback is a no-op.
        Path exe = FfmpegInstaller.install(build, p -> {});
        assertEquals(exe, FfmpegInstaller.installed());
        assertTrue(Files.isExecutable(exe));
        Process p = new ProcessBuilder(exe.toString(), "-version").start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    @Test
    void aZipWithTheWrongHashInstallsNothing() throws Exception {
        // This hash is of a different one-byte input, so it can't match the served zip, while the
        // size still does.
        FfmpegInstaller.Build build = new FfmpegInstaller.Build(List.of(base + "/ffmpeg.zip"),
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(new byte[1])), zip.length, "/bin/ffmpeg");
        assertThrows(IOException.class, () -> FfmpegInstaller.install(build, p -> {}));
        assertNull(FfmpegInstaller.installed());
        // The partial download must be removed on a failed check too.
        assertFalse(Files.exists(FfmpegInstaller.installDir().resolve("download.zip.part")));
    }
}
