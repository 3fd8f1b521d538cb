// Stand-in for the host (Minecraft): one network connection, wrapping a netty channel.
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.local.LocalChannel;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.login.ClientLoginPacketListener;
import net.minecraft.network.protocol.login.LoginProtocols;
import net.minecraft.server.network.EventLoopGroupHolder;

/** The stand-in encodes nothing: sent packets go to the channel as objects. */
public class Connection {
    private final PacketFlow receiving;
    private Channel channel;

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

    /** Where the host installs its codec handlers; the stand-in installs none. */
    public void configurePacketHandler(ChannelPipeline pipeline) {
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public boolean isMemoryConnection() {
        return channel instanceof LocalChannel;
    }

    /** Where the host switches its decoder to a new phase; the stand-in decodes nothing. */
    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T listener) {
    }

    public void initiateServerboundPlayConnection(String host, int port, ClientLoginPacketListener listener) {
        setupInboundProtocol(LoginProtocols.CLIENTBOUND, listener);
    }

    public void send(Packet<?> packet) {
        Channel c = channel;
        if (c != null && c.isOpen()) {
            c.writeAndFlush(packet);
        }
    }

    public void disconnect(Component reason) {
        Channel c = channel;
        if (c != null && c.isOpen()) {
            c.close().awaitUninterruptibly();
        }
    }
}
