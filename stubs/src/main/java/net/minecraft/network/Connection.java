// Stand-in for the host (Minecraft): one network connection, wrapping a netty channel.
package net.minecraft.network;

import com.mojang.authlib.GameProfile;

import dev.frameback.record.FrameTap;
import dev.frameback.replay.ReplaySession;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.local.LocalChannel;
import io.netty.util.ReferenceCountUtil;

import java.net.SocketAddress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.ProtocolTable;
import net.minecraft.network.protocol.configuration.ConfigurationPacketTypes;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.GamePacketTypes;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.network.protocol.login.ClientLoginPacketListener;
import net.minecraft.network.protocol.login.LoginPacketTypes;
import net.minecraft.network.protocol.login.LoginProtocols;
import net.minecraft.server.network.EventLoopGroupHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.GameType;

/**
 * Frames are a packet id VarInt and a body. The stand-in's decoder reads only the ids: it answers
 * the login and configuration steps as the game's listeners do, enters a world on the play login
 * and drops every other frame. Sent packets are written as their serverbound login ids.
 */
public class Connection {
    private final PacketFlow receiving;
    private Channel channel;
    private ConnectionProtocol phase = ConnectionProtocol.LOGIN;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** Opens an in-JVM channel to a local server and blocks until it is connected. */
    public static Connection connectToLocalServer(SocketAddress address) {
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        EventLoopGroupHolder loops = EventLoopGroupHolder.local();
        connection.channel = new Bootstrap()
                .group(loops.eventLoopGroup())
                .channel(loops.channelCls())
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        connection.configurePacketHandler(channel.pipeline());
                    }
                })
                .connect(address)
                .syncUninterruptibly()
                .channel();
        return connection;
    }

    /** Host side: a connection over a channel the host opened itself (the launcher's stand-in server). */
    public static Connection connect(Channel channel) {
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        connection.channel = channel;
        connection.configurePacketHandler(channel.pipeline());
        return connection;
    }

    /** Installs the decoder; then ConnectionMixin's hook at TAIL puts the mod's tap before it. */
    public void configurePacketHandler(ChannelPipeline pipeline) {
        pipeline.addLast("decoder", new Decoder());
        if (getReceiving() == PacketFlow.CLIENTBOUND && pipeline.get(FrameTap.NAME) == null
                && !ReplaySession.creatingConnection) {
            pipeline.addBefore("decoder", FrameTap.NAME, new FrameTap());
        }
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    /** A replay's connection reports itself as remote (ConnectionMixin's hook at HEAD). */
    public boolean isMemoryConnection() {
        return channel instanceof LocalChannel && !ReplaySession.isReplayConnection(this);
    }

    /** ConnectionMixin's hook at HEAD tells the tap that the login starts. */
    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T listener) {
        if (protocol.id() == ConnectionProtocol.LOGIN && getReceiving() == PacketFlow.CLIENTBOUND
                && channel != null && channel.pipeline().get(FrameTap.NAME) instanceof FrameTap tap) {
            tap.markLogin();
        }
        phase = protocol.id();
    }

    /** Sends the handshake (a frame of id 0) and waits for the login. */
    public void initiateServerboundPlayConnection(String host, int port, ClientLoginPacketListener listener) {
        setupInboundProtocol(LoginProtocols.CLIENTBOUND, listener);
        write(0);
    }

    public void send(Packet<?> packet) {
        write(id(LoginProtocols.SERVERBOUND_TEMPLATE, packet.type()));
    }

    public void disconnect(Component reason) {
        Channel c = channel;
        if (c != null && c.isOpen()) {
            c.close().awaitUninterruptibly();
        }
    }

    private void write(int id) {
        Channel c = channel;
        if (c != null && c.isOpen()) {
            ByteBuf frame = Unpooled.buffer();
            new FriendlyByteBuf(frame).writeVarInt(id);
            c.writeAndFlush(HiddenByteBuf.pack(frame));
        }
    }

    private static int id(ProtocolInfo.DetailsProvider protocol, PacketType<?> type) {
        return ((ProtocolTable<?, ?>) protocol).idOf(type);
    }

    /** Handles one clientbound frame on the client thread, as the game's listeners do. */
    private void handle(int id) {
        switch (phase) {
            case LOGIN -> {
                if (id == id(LoginProtocols.CLIENTBOUND_TEMPLATE, LoginPacketTypes.CLIENTBOUND_LOGIN_FINISHED)) {
                    write(id(LoginProtocols.SERVERBOUND_TEMPLATE, LoginPacketTypes.SERVERBOUND_LOGIN_ACKNOWLEDGED));
                    phase = ConnectionProtocol.CONFIGURATION;
                }
            }
            case CONFIGURATION -> {
                if (id == id(ConfigurationProtocols.CLIENTBOUND_TEMPLATE, ConfigurationPacketTypes.CLIENTBOUND_FINISH_CONFIGURATION)) {
                    write(id(ConfigurationProtocols.SERVERBOUND_TEMPLATE, ConfigurationPacketTypes.SERVERBOUND_FINISH_CONFIGURATION));
                    phase = ConnectionProtocol.PLAY;
                }
            }
            case PLAY -> {
                if (id == id(GameProtocols.CLIENTBOUND_TEMPLATE, GamePacketTypes.CLIENTBOUND_LOGIN)) enterWorld();
            }
        }
    }

    /** The play login: a level with one entity, the local player and the play listener, on the server entered. */
    private void enterWorld() {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener listener = new ClientPacketListener(this, RegistryAccess.EMPTY, new FeatureFlagSet());
        mc.level = new ClientLevel();
        // One living entity 2.5 blocks in front of the player (yaw 0 faces +Z), to attack.
        LivingEntity target = new LivingEntity();
        target.setPos(0, 0, 2.5);
        mc.level.addEntity(target);
        mc.player = new LocalPlayer(new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName()), listener);
        mc.gameMode = new MultiPlayerGameMode(GameType.SURVIVAL);
        mc.setConnection(listener, mc.getCurrentServer());
        mc.setCameraEntity(mc.player);
    }

    private final class Decoder extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            ByteBuf buf = (ByteBuf) HiddenByteBuf.unpack(msg);
            int id = buf.isReadable() ? new FriendlyByteBuf(buf).readVarInt() : -1;
            ReferenceCountUtil.release(msg);
            Minecraft.getInstance().execute(() -> handle(id));
        }
    }
}
