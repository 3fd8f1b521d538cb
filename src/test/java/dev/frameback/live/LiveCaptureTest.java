package dev.frameback.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frameback.FramebackConfig;
import dev.frameback.record.FrameTap;
import dev.frameback.record.PacketIds;
import dev.frameback.record.Recorder;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Instant clips with the real ffmpeg: the client tick starts the capture while a world is being
 * recorded, every rendered frame goes to ffmpeg's segment muxer, and a save joins the last
 * segments and adds the mixed sound. The stand-in draws nothing, so the frames are black.
 */
class LiveCaptureTest {
    @TempDir
    Path out;

    private final Minecraft mc = Minecraft.getInstance();
    private final FramebackConfig cfg = FramebackConfig.get();
    private EmbeddedChannel channel;

    @BeforeEach
    void enterWorld() {
        cfg.instantClips = true;
        cfg.liveResolution = FramebackConfig.Resolution.P720;
        cfg.liveFps = 30;
        // In a world with a recording session, as the tap opens one on joining.
        mc.level = new ClientLevel();
        channel = new EmbeddedChannel();
        channel.pipeline().addLast("decoder", new ChannelInboundHandlerAdapter());
        FrameTap tap = new FrameTap();
        channel.pipeline().addBefore("decoder", FrameTap.NAME, tap);
        tap.markLogin();
        for (int id : new int[]{PacketIds.LOGIN_FINISHED, PacketIds.FINISH_CONFIGURATION}) {
            channel.writeInbound(Unpooled.wrappedBuffer(new byte[]{(byte) id}));
        }
        assertNotNull(Recorder.current());
    }

    @AfterEach
    void leaveWorld() throws Exception {
        LiveCapture.shutdown();
        for (ProcessHandle p : ProcessHandle.current().children().toList()) {
            if (p.info().commandLine().orElse("").contains("segments.csv")) p.onExit().get(10, TimeUnit.SECONDS);
        }
        channel.finishAndReleaseAll();
        mc.level = null;
        cfg.instantClips = false;
        cfg.liveResolution = FramebackConfig.Resolution.P1080;
        cfg.liveFps = 60;
        cfg.liveAutoLower = true;
        LiveCapture.tick(mc, false);
        // Black frames switch the readback to the plain copy and save that; put it back.
        cfg.plainCapture = false;
        cfg.save();
        Path live = FabricLoader.getInstance().getGameDir().resolve("frameback").resolve("live");
        if (Files.isDirectory(live)) {
            try (Stream<Path> files = Files.walk(live)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
            }
        }
    }

    @Test
    void savesTheLastSecondsAsMp4WithSound() throws Exception {
        start();
        render(2000);
        Path mp4 = out.resolve("clip.mp4");
        CompletableFuture<Path> saved = LiveCapture.save(1, mp4);
        long deadline = System.currentTimeMillis() + 20_000;
        while (!saved.isDone() && System.currentTimeMillis() < deadline) render(100);
        assertEquals(mp4, saved.get());

        List<String> streams = probe(mp4, "stream=codec_type,codec_name,width,height");
        assertEquals(List.of("h264,video,1280,720", "aac,audio"), streams);
        double seconds = Double.parseDouble(probe(mp4, "format=duration").get(0));
        assertTrue(seconds >= 0.9 && seconds < 2.5, "duration " + seconds);
    }

    /** A save still joining the last run's segments survives the capture stopping and starting again meanwhile. */
    @Test
    void aSaveSurvivesARestartOfTheCapture() throws Exception {
        start();
        render(2000);
        Path mp4 = out.resolve("clip.mp4");
        CompletableFuture<Path> saved = LiveCapture.save(1, mp4);
        LiveCapture.tick(mc, false);
        start();
        long deadline = System.currentTimeMillis() + 20_000;
        while (!saved.isDone() && System.currentTimeMillis() < deadline) render(100);
        assertEquals(mp4, saved.get());
    }

    @Test
    void keepsTheQualityWhenLoweringIsOff() throws Exception {
        cfg.liveAutoLower = false;
        start();
        // Five frames a second for a 30 fps video: most frames are repeats, which counts as
        // choppy after two checks three seconds apart.
        long end = System.currentTimeMillis() + 6800;
        while (System.currentTimeMillis() < end) {
            LiveCapture.afterRender(mc);
            LiveCapture.tick(mc, true);
            assertTrue(LiveCapture.active(), "instant clips were stopped to lower the quality");
            Thread.sleep(200);
        }
    }

    private void start() throws InterruptedException {
        LiveCapture.tick(mc, true);
        long deadline = System.currentTimeMillis() + 30_000;
        while (!LiveCapture.active() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            mc.runTasks();
        }
        assertTrue(LiveCapture.active());
    }

    /** Renders frames at 30 fps for the given time, ticking the client as the game does. */
    private void render(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            LiveCapture.afterRender(mc);
            LiveCapture.tick(mc, true);
            Thread.sleep(33);
        }
    }

    private static List<String> probe(Path file, String entries) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "csv=p=0", file.toString()).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes()).strip();
        assertEquals(0, p.waitFor(), text);
        return text.lines().map(String::strip).toList();
    }
}
