/*
 * Runs an in-process Netty server on a local address that plays the server side of the login and
 * configuration handshake, then lets the caller push recorded play-phase frames to the connected
 * client. start binds the server and returns its address. Each connection gets a Handler that
 * walks HANDSHAKE, LOGIN, CONFIGURATION and PLAY as client frames arrive, replaying the clip's
 * configuration frames along the way. When the client finishes configuration, the handler runs
 * onPlayReady, and from then on send and sendPacket write straight to that client's channel.
 */
package dev.frameback.replay;

import com.mojang.authlib.GameProfile;

import dev.frameback.FramebackClient;
import dev.frameback.record.PacketIds;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.local.LocalAddress;
import io.netty.util.ReferenceCountUtil;

import java.net.SocketAddress;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.HiddenByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.network.protocol.login.ClientboundLoginFinishedPacket;
import net.minecraft.network.protocol.login.LoginProtocols;
import net.minecraft.server.network.EventLoopGroupHolder;

/** In-process server that answers the login and configuration handshake, then forwards
 *  recorded play frames to the connected client. */
final class ReplayServer {
    /**
     * Supplies the configuration frames replayed during CONFIGURATION and the player name and UUID
     * used for the login reply.
     */
    private final Clip clip;
    /**
     * Runs on the connection's event loop once the client acknowledges the end of configuration.
     */
    private final Runnable onPlayReady;
    private Channel serverChannel;
    /**
     * The most recently activated connection, set in channelActive on the event loop. It is
     * volatile because send and stop read it and may be called from another thread.
     */
    private volatile Channel client;

    /**
     * Clientbound play codec built once with an empty registry access, used only by sendPacket.
     */
    private static final ProtocolInfo<ClientGamePacketListener> PLAY_ENCODER =
            GameProtocols.CLIENTBOUND_TEMPLATE.bind(RegistryFriendlyByteBuf.decorator(RegistryAccess.EMPTY));

    ReplayServer(Clip clip, Runnable onPlayReady) {
        this.clip = clip;
        this.onPlayReady = onPlayReady;
    }

    /**
     * Binds to LocalAddress.ANY and blocks until the bind completes. It returns the address
     * actually assigned, which is what the client must connect to.
     */
    SocketAddress start() {
        serverChannel = new ServerBootstrap()
                .channel(EventLoopGroupHolder.local().serverChannelCls())
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.pipeline().addLast(new Handler());
                    }
                })
                .group(EventLoopGroupHolder.local().eventLoopGroup())
                .localAddress(LocalAddress.ANY)
                .bind()
                .syncUninterruptibly()
                .channel();
        return serverChannel.localAddress();
    }

    /**
     * Both null checks let stop be called before start or before any client has connected.
     */
    void stop() {
        if (client != null) {
            client.close();
        }
        if (serverChannel != null) {
            serverChannel.close();
        }
    }

    /** Inject recorded play frames into the view (after PLAY is entered). */
    void send(List<byte[]> frames) {
        // Reads the volatile field once so the activity check and every write use the same
        // channel.
        Channel c = client;
        // With no live connection, or nothing to send, the frames are dropped silently rather than
        // queued.
        if (c == null || !c.isActive() || frames.isEmpty()) {
            return;
        }
        // Each frame is written unflushed and the whole batch is flushed once at the end.
        for (byte[] f : frames) {
            c.write(pack(Unpooled.wrappedBuffer(f)));
        }
        c.flush();
    }

    /** Encode a single play packet and send it immediately. */
    void sendPacket(Packet<? super ClientGamePacketListener> packet) {
        send(List.of(encode(PLAY_ENCODER, packet)));
    }

    /**
     * Encodes the packet into a heap buffer and copies out exactly the readable bytes. The finally
     * block releases the buffer even when the codec throws.
     */
    private static <T extends PacketListener> byte[] encode(ProtocolInfo<T> protocol, Packet<? super T> packet) {
        ByteBuf buf = Unpooled.buffer();
        try {
            protocol.codec().encode(buf, packet);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            buf.release();
        }
    }

    private enum Phase { HANDSHAKE, LOGIN, CONFIGURATION, PLAY }

    private final class Handler extends ChannelInboundHandlerAdapter {
        /**
         * Per-connection state, touched only from this channel's event loop.
         */
        private Phase phase = Phase.HANDSHAKE;

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            client = ctx.channel();
            super.channelActive(ctx);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Messages that don't unpack to a readable ByteBuf are ignored, but the original
            // message is still released in the finally block.
            Object unpacked = unpack(msg);
            try {
                if (unpacked instanceof ByteBuf buf && buf.isReadable()) {
                    byte[] frame = new byte[buf.readableBytes()];
                    // getBytes copies without moving the reader index; only the packet id taken
                    // from the copy drives the state machine.
                    buf.getBytes(buf.readerIndex(), frame);
                    onClientFrame(ctx, PacketIds.of(frame));
                }
            } finally {
               ReferenceCountUtil.release(msg);
            }
        }

        private void onClientFrame(ChannelHandlerContext ctx, int id) {
            switch (phase) {
                // The first frame from the client is treated as the handshake whatever its id.
                case HANDSHAKE -> phase = Phase.LOGIN;
                case LOGIN -> {
                    if (id == PacketIds.SB_LOGIN_HELLO) {
                        // A login hello is answered with a login-finished packet carrying the
                        // clip's profile and a fresh random UUID.
                        write(ctx, encode(LoginProtocols.CLIENTBOUND,
                                new ClientboundLoginFinishedPacket(profile(), UUID.randomUUID())));
                    } else if (id == PacketIds.SB_LOGIN_ACKNOWLEDGED) {
                        phase = Phase.CONFIGURATION;
                        // Configuration frames are only queued with ctx.write, so the
                        // writeAndFlush of the finish packet below sends them all in order, ahead
                        // of it. Frames whose id is in REPLAY_SKIP_CONFIG are left out.
                        for (byte[] f : clip.config()) {
                            if (!PacketIds.REPLAY_SKIP_CONFIG.contains(PacketIds.of(f))) {
                                ctx.write(pack(Unpooled.wrappedBuffer(f)));
                            }
                        }
                        write(ctx, encode(ConfigurationProtocols.CLIENTBOUND,
                                ClientboundFinishConfigurationPacket.INSTANCE));
                    }
                }
                case CONFIGURATION -> {
                    // Any other client frame during configuration is ignored.
                    if (id == PacketIds.SB_FINISH_CONFIGURATION) {
                        phase = Phase.PLAY;
                        onPlayReady.run();
                    }
                }
                // Client frames in play are read and discarded; play traffic flows only outward
                // through send.
                case PLAY -> { }
            }
        }

        private void write(ChannelHandlerContext ctx, byte[] frame) {
            ctx.writeAndFlush(pack(Unpooled.wrappedBuffer(frame)));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Any pipeline error is logged and ends this connection; the server channel stays
            // bound.
            FramebackClient.LOGGER.warn("Frameback: replay connection error", cause);
            ctx.close();
        }
    }

    /**
     * Both helpers route through HiddenByteBuf, wrapping outgoing buffers on write and unwrapping
     * incoming messages on read.
     */
    private static Object pack(ByteBuf buf) { return HiddenByteBuf.pack(buf); }
    private static Object unpack(Object msg) { return HiddenByteBuf.unpack(msg); }

    /**
     * A missing or malformed playerUuid makes UUID.fromString throw a RuntimeException, so a
     * random UUID is used instead; a null name becomes "Player".
     */
    private GameProfile profile() {
        UUID id;
        try {
            id = UUID.fromString(clip.meta().playerUuid);
        } catch (RuntimeException e) {
            id = UUID.randomUUID();
        }
        String name = clip.meta().playerName == null ? "Player" : clip.meta().playerName;
        return new GameProfile(id, name);
    }
}
