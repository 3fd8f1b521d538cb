/*
 * Tests sharing a saved clip against a stub share server that is started once for the class and
 * whose settings are published as system properties so Share talks to it. Before each test an
 * empty clip is written, ffmpeg renders a short test video at that clip's export path, and the
 * clipboard is emptied. Share.share uploads the video and copies a link, which only shows up once
 * the client's queued tasks run. The shared record is kept in a sidecar file beside the clip: a
 * later share reuses it, unless the video it points to no longer exists.
 */
package dev.frameback.export;

import com.google.gson.Gson;

import dev.frameback.FramebackConfig;
import dev.frameback.clip.ClipMeta;
import dev.frameback.clip.ClipWriter;
import dev.frameback.record.ClipData;
import dev.frameback.record.Keyframe;
import dev.frameback.record.SelfTrack;
import dev.frameback.stub.ShareServer;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class ShareTest {
    /**
     * Static, so the one server instance hosts uploads here for every test; counting its files
     * shows whether a share uploaded anything.
     */
    @TempDir
    static Path hosted;
    static ShareServer server;
    Path clip;
    Path mp4;
    final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void start() throws Exception {
        server = new ShareServer(0, hosted);
        // Removed again in stop, so later test classes do not reach the stub.
        server.properties().forEach(System::setProperty);
    }

    @AfterAll
    static void stop() {
        server.properties().keySet().forEach(System::clearProperty);
        server.close();
    }

    /** A saved clip and its export, made with ffmpeg where the export would put it. */
    @BeforeEach
    void clipAndExport() throws Exception {
        ClipMeta meta = new ClipMeta();
        meta.playerName = "Steve";
        meta.server = "localhost";
        meta.durationMs = 2000;
        clip = ClipWriter.writeAsync(new ClipData("localhost", List.of(), new Keyframe(0, List.of()),
                List.of(), new SelfTrack(), 0, 2000), meta).join();
        mp4 = Exports.output(clip, FramebackConfig.SizeTarget.QUALITY);
        Files.createDirectories(mp4.getParent());
        Process p = new ProcessBuilder(FfmpegEncoder.find().toString(), "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=64x36:rate=25:duration=2", "-f", "lavfi", "-i", "sine=duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", mp4.toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        // Emptied so clipboardChangedFrom("") can tell when the new link arrives.
        mc.keyboardHandler.setClipboard("");
    }

    @AfterEach
    void cleanUp() throws Exception {
        // Deleting the sidecar keeps one test's shared record from being reused by the next.
        Files.deleteIfExists(Share.sidecar(clip));
        Files.deleteIfExists(clip);
        Files.deleteIfExists(mp4);
    }

    @Test
    void sharingCopiesTheLinkAndASecondShareReusesIt() throws Exception {
        Share.share(clip, mp4);
        String link = clipboardChangedFrom("");
        Share.Shared shared = Share.shared(clip);
        assertEquals(link, shared.link());
        // The host serves back what was uploaded, and the site got the clip's details and a thumbnail.
        assertArrayEquals(Files.readAllBytes(mp4), HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(shared.video())).build(), HttpResponse.BodyHandlers.ofByteArray()).body());
        assertEquals("Steve", server.share(shared.id()).get("player").getAsString());
        assertTrue(server.share(shared.id()).has("thumb"));

        // The file count before a second share; the same count afterwards shows that share
        // uploaded nothing.
        long uploads;
        try (var files = Files.list(hosted)) { uploads = files.count(); }
        mc.keyboardHandler.setClipboard("");
        Share.share(clip, mp4);
        assertEquals(link, mc.keyboardHandler.getClipboard());
        try (var files = Files.list(hosted)) { assertEquals(uploads, files.count()); }
    }

    @Test
    void aLinkWhoseVideoIsGoneIsSharedAgain() throws Exception {
        // A video address under the stub's file base that was never uploaded.
        String gone = server.properties().get("frameback.shareFiles") + "gone.mp4";
        Files.writeString(Share.sidecar(clip), new Gson().toJson(new Share.Shared("old", "http://old", gone, "key")));
        Share.share(clip, mp4);
        // The stored link is copied at once; the missing video then leads to a fresh share whose
        // link replaces it.
        assertEquals("http://old", mc.keyboardHandler.getClipboard());
        String link = clipboardChangedFrom("http://old");
        assertEquals(link, Share.shared(clip).link());
        assertNotEquals(gone, Share.shared(clip).video());
    }

    /** Runs the client's queued tasks until the clipboard holds something new. */
    private String clipboardChangedFrom(String before) throws InterruptedException {
        // Polls every 50 ms for up to 60 seconds, running client tasks each round because the copy
        // is queued there.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            mc.runTasks();
            String now = mc.keyboardHandler.getClipboard();
            if (!now.equals(before)) return now;
        }
        // fail throws, so this return only gives the method its String result.
        return fail("nothing was copied");
    }
}
