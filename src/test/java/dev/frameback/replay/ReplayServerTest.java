package dev.frameback.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frameback.FramebackConfig;
import dev.frameback.clip.ClipMeta;
import dev.frameback.clip.ClipWriter;
import dev.frameback.compat.Hitboxes;
import dev.frameback.record.ClipData;
import dev.frameback.record.Frame;
import dev.frameback.record.Keyframe;
import dev.frameback.record.PacketIds;
import dev.frameback.record.SelfTrack;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.HiddenByteBuf;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A clip played through ReplaySession: the test is the game's client on the wire (a netty local
 * channel to the session's ReplayServer) and stands in for the world arriving and for the render
 * loop calling {@link ReplaySession#frame}.
 */
class ReplayServerTest {
    @TempDir
    Path dir;

    private final Minecraft mc = Minecraft.getInstance();
    private String folderBefore;

    @AfterEach
    void tearDown() {
        ReplaySession s = ReplaySession.current();
        if (s != null) s.stop();
        mc.disconnectWithProgressScreen();
        mc.gui.setOverlay(null);
        mc.gui.setScreen(null);
        if (folderBefore != null) FramebackConfig.get().clipsFolder = folderBefore;
    }

    @Test
    void playsFramesInOrderOnTheReplayClock() throws Exception {
        ReplaySession.start(clip(), new TitleScreen());
        ReplaySession s = ReplaySession.current();
        assertInstanceOf(LevelLoadingScreen.class, mc.gui.screen());
        List<Integer> got = join(s);
        // The config frames minus the skipped one, then the keyframe; nothing due at clock 0.
        assertEquals(List.of(1, 2, 50), got);
        assertEquals(0, s.clock());

        // The world arrives: the next frame takes the replay over.
        mc.level = new ClientLevel();
        mc.setConnection(new ClientPacketListener(null, RegistryAccess.EMPTY, null), null);
        s.frame();
        assertInstanceOf(ReplayScreen.class, mc.gui.screen());

        // A forward seek sends what is due up to the target, minus the skipped play frame.
        s.seek(650);
        assertEquals(List.of(1, 2, 50, 1, 3, 6), settle(got));

        s.setPaused(true);
        Thread.sleep(30);
        s.frame();
        assertEquals(650, s.clock());
        assertEquals(6, settle(got).size());

        // At 2x the clock runs twice the time between frames.
        long t0 = System.nanoTime();
        s.setPaused(false);
        long t1 = System.nanoTime();
        s.changeSpeed(1);
        Thread.sleep(150);
        long t2 = System.nanoTime();
        s.frame();
        long t3 = System.nanoTime();
        double ran = s.clock() - 650;
        assertTrue(ran >= 2 * (t2 - t1) / 1e6 && ran <= 2 * (t3 - t0) / 1e6, "clock ran " + ran);
        List<Integer> due = new ArrayList<>(List.of(1, 2, 50, 1, 3, 6));
        for (int t : new int[] {900, 1200, 1500}) if (t <= s.clock()) due.add(t / 100);
        assertEquals(due, settle(got));
    }

    @Test
    void backwardSeekRestartsAtTheTarget() throws Exception {
        ReplaySession.start(clip(), new TitleScreen());
        ReplaySession s = ReplaySession.current();
        join(s);
        s.seek(1000);
        s.setPaused(true);
        s.changeSpeed(1);

        s.seek(400);
        ReplaySession again = ReplaySession.current();
        assertNotSame(s, again);
        // The new session replays config and keyframe, then catches up to the target.
        assertEquals(List.of(1, 2, 50, 1, 3), join(again));
        assertEquals(400, again.clock());
        assertTrue(again.paused());
        assertEquals(2.0f, again.speed());
    }

    /** A clip that recorded hitboxes shows them while it plays; leaving it puts the player's own setting back. */
    @Test
    void leavingPutsTheHitboxSettingBack() throws Exception {
        Hitboxes.show(false);
        Clip c = clip();
        c.meta().hitboxes = true;
        ReplaySession.start(c, new TitleScreen());
        ReplaySession s = ReplaySession.current();
        join(s);
        mc.level = new ClientLevel();
        mc.setConnection(new ClientPacketListener(null, RegistryAccess.EMPTY, null), null);
        s.frame();
        assertTrue(Hitboxes.shown());
        s.exit();
        assertFalse(Hitboxes.shown());
    }

    /** A clip with skipped frames (marker 99) among config frames 1, 2, keyframe 50 and play frames marked time/100. */
    private Clip clip() throws Exception {
        folderBefore = FramebackConfig.get().clipsFolder;
        FramebackConfig.get().clipsFolder = dir.toString();
        int skipConfig = PacketIds.REPLAY_SKIP_CONFIG.iterator().next();
        int skipPlay = PacketIds.REPLAY_SKIP_PLAY.iterator().next();
        long base = 1000;
        List<Frame> frames = new ArrayList<>();
        for (int t : new int[] {100, 300, 600, 900, 1200, 1500}) {
            frames.add(new Frame(base + t, frame(PacketIds.BLOCK_UPDATE, t / 100), false));
            if (t == 300) frames.add(new Frame(base + t, frame(skipPlay, 99), false));
        }
        ClipData data = new ClipData("test",
                List.of(frame(PacketIds.REGISTRY_DATA, 1), frame(skipConfig, 99), frame(PacketIds.CONFIG_UPDATE_TAGS, 2)),
                new Keyframe(base, List.of(frame(PacketIds.CHUNK_WITH_LIGHT, 50))),
                frames, new SelfTrack(), 0, 2000);
        ClipMeta meta = new ClipMeta();
        meta.durationMs = 2000;
        return ClipReader.read(ClipWriter.writeAsync(data, meta).get());
    }

    private static byte[] frame(int id, int marker) {
        return new byte[] {(byte) id, (byte) marker};
    }

    /**
     * Watches the frames that reach the decoder of the client connection the session opened, and
     * runs the client's tasks (where the client answers the handshake) until the session is ready.
     * Returns the markers of the clip frames received (the server's own packets carry no marker),
     * filled as they arrive.
     */
    private List<Integer> join(ReplaySession s) throws Exception {
        Field connection = ReplaySession.class.getDeclaredField("connection");
        Field channel = Connection.class.getDeclaredField("channel");
        connection.setAccessible(true);
        channel.setAccessible(true);
        List<Integer> got = new CopyOnWriteArrayList<>();
        // The client answers the login only from its tasks, so nothing of the clip has arrived yet.
        ((Channel) channel.get(connection.get(s))).pipeline().addBefore("decoder", "test", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                byte[] bytes = ByteBufUtil.getBytes((ByteBuf) HiddenByteBuf.unpack(msg));
                if (bytes.length == 2) got.add((int) bytes[1]);
                ctx.fireChannelRead(msg);
            }
        });
        for (long end = System.currentTimeMillis() + 5000; !s.ready() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            mc.runTasks();
        }
        assertTrue(s.ready(), "session never got ready: " + s.loadState());
        return settle(got);
    }

    /** Waits until nothing more arrives for a moment. */
    private static List<Integer> settle(List<Integer> got) throws InterruptedException {
        int n;
        do {
            n = got.size();
            Thread.sleep(40);
        } while (got.size() != n);
        return got;
    }
}
