/*
 * Netty inbound handler that copies each readable raw frame and passes the original message on
 * unchanged. It keeps itself directly before the "decoder" (or else "inbound_config") handler,
 * re-checking its place whenever the "decompress" or "decrypt" handler instance changes. A phase
 * machine, started by markLogin, follows the connection: the login-finished packet asks Recorder
 * whether to record and opens a session, configuration frames go to configFrame, play frames to
 * playFrame, and the start and finish configuration packets switch between those phases. Channel
 * close ends any opened session.
 */
package dev.frameback.record;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.local.LocalChannel;

import java.net.InetSocketAddress;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

@ChannelHandler.Sharable
public final class FrameTap extends ChannelInboundHandlerAdapter {
    public static final String NAME = "frameback_tap";

    private enum Phase {NONE, LOGIN, CONFIGURATION, PLAY}

    private Phase phase = Phase.NONE;
    private RecordingSession session;
    
    /**
     * Starting at this is a sentinel no pipeline lookup (null included) can equal, so the first
     * read always checks the handler's position.
     */
    private Object lastDecompress = this;
    private Object lastDecrypt = this;

    public void markLogin() {
        phase = Phase.LOGIN;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ChannelPipeline pipeline = ctx.pipeline();
        Object decompress = pipeline.get("decompress");
        Object decrypt = pipeline.get("decrypt");
        if (decompress != lastDecompress || decrypt != lastDecrypt) {
            lastDecompress = decompress;
            lastDecrypt = decrypt;
            // After moving, this message is forwarded from the old context without being recorded;
            // later messages reach the handler at its new place.
            if (relocate(ctx)) {
                ctx.fireChannelRead(msg);
                return;
            }
        }
        // Phase NONE records nothing; non-ByteBuf and empty messages pass straight through.
        if (phase != Phase.NONE && msg instanceof ByteBuf buf && buf.isReadable()) {
            try {
                byte[] frame = new byte[buf.readableBytes()];
                // Reading by absolute index leaves readerIndex alone, so the decoder downstream
                // still sees the whole frame.
                buf.getBytes(buf.readerIndex(), frame);
                onFrame(ctx, frame);
            } catch (RuntimeException e) {
                // Any runtime failure while handling a frame stops recording for this connection,
                // but the message is still forwarded.
                phase = Phase.NONE;
            }
        }
        super.channelRead(ctx, msg);
    }

    private boolean relocate(ChannelHandlerContext ctx) {
        ChannelPipeline pipeline = ctx.pipeline();
        List<String> names = pipeline.names();
        String decoder = names.contains("decoder") ? "decoder" : names.contains("inbound_config") ? "inbound_config" : null;
        if (decoder == null) {
            return false; 
        }
        int i = names.indexOf(decoder);
        // Already directly before the decoder, so the pipeline is left as it is.
        if (i > 0 && names.get(i - 1).equals(NAME)) {
            return false;
        }
        // @Sharable lets Netty accept this same instance being added again after removal.
        pipeline.remove(this);
        pipeline.addBefore(decoder, NAME, this);
        return true;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (session != null) {
            Recorder.end(session);
        }
        super.channelInactive(ctx);
    }

    private static String currentServerName(ChannelHandlerContext ctx) {
        ServerData server = Minecraft.getInstance().getCurrentServer();
        if (server == null) {
            if (ctx.channel().remoteAddress() instanceof InetSocketAddress inet) {
                // The default port 25565 adds nothing; any other port, e.g. 25566, is appended as
                // ":25566".
                return inet.getHostString() + (inet.getPort() == 25565 ? "" : ":" + inet.getPort());
            }
            // Reached when there is no server data and the remote address is not an
            // InetSocketAddress.
            return "Singleplayer";
        }
        // A name equal to its address is shown once; otherwise the form is "name (address)".
        return server.name.equals(server.ip) ? server.ip : server.name + " (" + server.ip + ")";
    }

    private void onFrame(ChannelHandlerContext ctx, byte[] frame) {
        int id = Bytes.packetId(frame);
        switch (phase) {
            case LOGIN -> {
                // In login only login-finished matters; every other login frame is ignored.
                if (id == PacketIds.LOGIN_FINISHED) {
                    boolean singleplayer = ctx.channel() instanceof LocalChannel;
                    // Declining to record sets phase NONE, so no further frames on this connection
                    // are copied.
                    if (!Recorder.shouldRecord(singleplayer)) {
                        phase = Phase.NONE;
                        return;
                    }
                    session = Recorder.begin(currentServerName(ctx));
                    phase = Phase.CONFIGURATION;
                }
            }
            case CONFIGURATION -> {
                if (session == null) {
                    return;
                }
                // The finish-configuration frame itself is not stored as a config frame; it moves
                // the session into play.
                if (id == PacketIds.FINISH_CONFIGURATION) {
                    session.enterPlay();
                    phase = Phase.PLAY;
                } else {
                    session.configFrame(frame);
                }
            }
            case PLAY -> {
                if (session == null) {
                    return;
                }
                // The start-configuration frame is not passed to playFrame; it returns the session
                // to configuration.
                if (id == PacketIds.START_CONFIGURATION) {
                    session.enterConfiguration();
                    phase = Phase.CONFIGURATION;
                } else {
                    session.playFrame(frame);
                }
            }
            default -> {
            }
        }
    }

}
