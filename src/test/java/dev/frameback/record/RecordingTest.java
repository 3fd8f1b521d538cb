package dev.frameback.record;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.clip.ClipMeta;
import dev.frameback.clip.ClipWriter;
import dev.frameback.replay.Clip;
import dev.frameback.replay.ClipReader;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The recorder as the game joins it: FrameTap sits in the connection's netty pipeline (where
 * ConnectionMixin puts it) and is told of the login phase (as the mixin does); the frames it sees
 * become a session, a cut of it a clip file, and the replay's reader gets the same back.
 */
class RecordingTest {
    @TempDir
    Path clips;

    private EmbeddedChannel channel;
    private FrameTap tap;

    @BeforeEach
    void connect() {
        FramebackConfig.get().clipsFolder = clips.toString();
        Minecraft.getInstance().setConnection(null, new ServerData("Test server", "play.test"));
        channel = new EmbeddedChannel();
        // Stands for the packet decoder; frames pass through it unchanged, so the test reads back
        // what the decoder would have got.
        channel.pipeline().addLast("decoder", new ChannelInboundHandlerAdapter());
        tap = new FrameTap();
        channel.pipeline().addBefore("decoder", FrameTap.NAME, tap);
        tap.markLogin();
    }

    @AfterEach
    void disconnect() {
        if (Recorder.paused()) Recorder.toggleBuffering();
        channel.finishAndReleaseAll();
        LongRecording.clear();
        Minecraft.getInstance().setConnection(null, null);
        FramebackConfig.get().clipsFolder = "";
        FramebackConfig.get().recordingMaxMinutes = 30;
    }

    @Test
    void tappedFramesCutAndSavedReadBackTheSame() throws Exception {
        send(frame(3, 0, 0, 1)); // a login packet before compression is set up: not a recording
        // Compression comes on: a "decompress" handler appears before the decoder, and from now
        // on every frame carries a leading size (0, uncompressed) that only it strips.
        channel.pipeline().addBefore("decoder", "decompress", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                ByteBuf buf = (ByteBuf) msg;
                buf.readByte();
                ctx.fireChannelRead(buf);
            }
        });
        compressed(frame(PacketIds.LOGIN_FINISHED, 1, 2, 3));
        RecordingSession session = Recorder.current();
        assertNotNull(session);
        assertEquals("Test server (play.test)", session.serverName());

        byte[] registry = registryFrame("minecraft:dimension_type");
        byte[] packs = frame(PacketIds.SELECT_KNOWN_PACKS, 0);
        compressed(registry);
        compressed(packs);
        compressed(frame(PacketIds.FINISH_CONFIGURATION));
        assertTrue(session.isPlaying());

        List<byte[]> play = List.of(frame(PacketIds.GAME_LOGIN, 9, 9), frame(PacketIds.OPEN_SCREEN, 1),
                frame(PacketIds.BUNDLE_DELIMITER), frame(PacketIds.OPEN_SCREEN, 2));
        for (byte[] f : play) {
            compressed(f);
            Thread.sleep(20);
        }
        // The player's own track: a level event the player caused, a swing and an attack (a hit).
        SelfSounds.levelEvent(2001, new BlockPos(1, 64, -3), 7);
        SelfRecorder.onSwing(InteractionHand.MAIN_HAND);
        LivingEntity target = new LivingEntity();
        SelfRecorder.onAttack(target);

        ClipData data = session.cut(15);
        ClipMeta meta = new ClipMeta();
        meta.server = data.serverName();
        meta.startOffsetMs = data.startOffsetMs();
        meta.durationMs = data.durationMs();
        Path file = ClipWriter.writeAsync(data, meta).join();
        assertEquals(clips, file.getParent());

        Clip clip = ClipReader.read(file);
        assertEquals("Test server (play.test)", clip.meta().server);
        assertEquals(data.startOffsetMs(), clip.meta().startOffsetMs);
        assertEquals(data.durationMs(), clip.meta().durationMs);
        assertBytes(List.of(registry, packs), clip.config());
        assertTrue(clip.keyframe().isEmpty());
        assertBytes(play, clip.frames());
        long base = data.keyframe().timeMs();
        for (int i = 0; i < play.size(); i++) {
            assertEquals(data.frames().get(i).timeMs() - base, clip.frameTimes()[i]);
        }
        assertTrue(clip.frameTimes()[3] - clip.frameTimes()[0] >= 60);

        assertEquals(1, clip.self().blobCount());
        assertEquals(SelfTrack.BLOB_LEVEL_EVENT, clip.self().blobType(0));
        byte[] event = clip.self().blob(0);
        assertEquals(2001, Bytes.readInt(event, 0));
        assertEquals(new BlockPos(1, 64, -3).asLong(), Bytes.readLong(event, 4));
        assertEquals(7, Bytes.readInt(event, 12));
        assertEquals(SelfTrack.EVENT_SWING_MAIN, clip.self().eventType(0));
        assertEquals(SelfTrack.EVENT_ATTACK, clip.self().eventType(1));
        assertEquals(target.getId(), clip.self().eventArg(1));

        channel.close();
        assertNull(Recorder.current());
    }

    @Test
    void bufferToggledOffHidesTheSessionAndDropsWhatItHeld() {
        send(frame(PacketIds.LOGIN_FINISHED));
        send(frame(PacketIds.FINISH_CONFIGURATION));
        send(frame(PacketIds.GAME_LOGIN, 1));
        RecordingSession session = Recorder.current();
        assertTrue(session.bufferBytes() > 0);

        assertFalse(Recorder.toggleBuffering());
        // A save now finds no session, and the notice tells the buffer is off.
        assertNull(Recorder.current());
        assertTrue(Recorder.switchedOff());
        assertEquals(0, session.bufferBytes());

        assertTrue(Recorder.toggleBuffering());
        assertSame(session, Recorder.current());
        assertFalse(Recorder.switchedOff());
    }

    @Test
    void manualBufferKeyAfterAPauseSaysWhatCaptureDoes() {
        send(frame(PacketIds.LOGIN_FINISHED));
        send(frame(PacketIds.FINISH_CONFIGURATION));
        send(frame(PacketIds.GAME_LOGIN, 1));
        assertFalse(Recorder.toggleBuffering()); // paused under WHILE_PLAYING
        FramebackConfig.get().bufferMode = FramebackConfig.BufferMode.MANUAL;
        try {
            // One of the two presses turns manual capture on, whichever way it stood.
            for (int i = 0; i < 2; i++) assertEquals(Recorder.toggleBuffering(), !Recorder.switchedOff());
        } finally {
            FramebackConfig.get().bufferMode = FramebackConfig.BufferMode.WHILE_PLAYING;
        }
    }

    @Test
    void twoSavesInTheSameSecondGiveTwoFiles() throws Exception {
        ClipData data = new ClipData("test", List.of(), new Keyframe(0, List.of()), List.of(), new SelfTrack(), 0, 0);
        var first = ClipWriter.writeAsync(data, new ClipMeta());
        var second = ClipWriter.writeAsync(data, new ClipMeta());
        Path a = first.join(), b = second.join();
        assertNotEquals(a, b);
        ClipReader.read(a);
        ClipReader.read(b);
    }

    @Test
    void longRecordingStartsInPlayStopsOnceAndIsSavedOnDisconnect() throws Exception {
        // No session, or a session still in configuration: nothing to record.
        assertFalse(LongRecording.start());
        send(frame(PacketIds.LOGIN_FINISHED));
        assertFalse(LongRecording.start());
        send(frame(PacketIds.FINISH_CONFIGURATION));
        send(frame(PacketIds.GAME_LOGIN, 1));

        assertTrue(LongRecording.start());
        assertTrue(LongRecording.running());
        assertFalse(LongRecording.mustStop());
        Thread.sleep(30);
        send(frame(PacketIds.OPEN_SCREEN, 4));
        ClipData stopped = LongRecording.stop();
        assertEquals(2, stopped.frames().size());
        assertFalse(LongRecording.running());
        assertNull(LongRecording.stop());

        // The length limit stops it (the game's tick then saves what stop returns).
        FramebackConfig.get().recordingMaxMinutes = 0;
        assertTrue(LongRecording.start());
        assertTrue(LongRecording.mustStop());
        FramebackConfig.get().recordingMaxMinutes = 30;

        // Disconnecting while it runs stops it and queues the save on the client thread, which
        // marks the clip as a recording.
        channel.close();
        assertFalse(LongRecording.running());
        Minecraft.getInstance().runTasks();
        Path file = awaitClip();
        ClipMeta meta = ClipReader.readMeta(file);
        assertSame(Boolean.TRUE, meta.recording);
        assertEquals("Test server (play.test)", meta.server);
        assertTrue(ClipReader.read(file).frames().size() >= 2);
    }

    private Path awaitClip() throws Exception {
        for (int i = 0; i < 200; i++) {
            try (Stream<Path> files = Files.list(clips)) {
                List<Path> found = files.filter(p -> p.toString().endsWith(".fbclip")).toList();
                // The zip is complete once the reader can open it.
                if (!found.isEmpty()) {
                    try {
                        ClipReader.read(found.get(0));
                        return found.get(0);
                    } catch (IOException notYet) {
                        // still being written
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no clip was saved in " + clips);
    }

    private void send(byte[] frame) {
        channel.writeInbound(Unpooled.wrappedBuffer(frame));
        ByteBuf out = channel.readInbound();
        // The tap only looks: the decoder gets the frame whole.
        assertArrayEquals(frame, bytes(out));
        out.release();
    }

    private void compressed(byte[] frame) {
        channel.writeInbound(Unpooled.wrappedBuffer(new byte[]{0}, frame));
        ByteBuf out = channel.readInbound();
        assertArrayEquals(frame, bytes(out));
        out.release();
    }

    private static byte[] frame(int id, int... body) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(id);
        for (int b : body) buf.writeBytes(new byte[]{(byte) b});
        return bytes(buf);
    }

    private static byte[] registryFrame(String key) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(PacketIds.REGISTRY_DATA);
        buf.writeUtf(key);
        buf.writeVarInt(0);
        return bytes(buf);
    }

    private static byte[] bytes(FriendlyByteBuf buf) {
        byte[] b = new byte[buf.readableBytes()];
        buf.readBytes(b);
        return b;
    }

    private static byte[] bytes(ByteBuf buf) {
        byte[] b = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), b);
        return b;
    }

    private static void assertBytes(List<byte[]> expected, List<byte[]> actual) {
        assertEquals(expected.size(), actual.size());
        List<String> e = new ArrayList<>(), a = new ArrayList<>();
        for (byte[] b : expected) e.add(Arrays.toString(b));
        for (byte[] b : actual) a.add(Arrays.toString(b));
        assertEquals(e, a);
    }
}
