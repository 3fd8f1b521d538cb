// Stand-in for the host (Minecraft): the shared netty event loops and channel classes.
package net.minecraft.server.network;

import io.netty.channel.Channel;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

public final class EventLoopGroupHolder {
    private static final EventLoopGroupHolder LOCAL = new EventLoopGroupHolder();

    private EventLoopGroup group;

    private EventLoopGroupHolder() {}

    /** In-JVM channels. */
    public static EventLoopGroupHolder local() {
        return LOCAL;
    }

    public Class<? extends Channel> channelCls() {
        return LocalChannel.class;
    }

    public Class<? extends ServerChannel> serverChannelCls() {
        return LocalServerChannel.class;
    }

    /** Created on first use, with daemon threads so it never keeps the JVM alive. */
    public synchronized EventLoopGroup eventLoopGroup() {
        if (group == null) {
            group = new DefaultEventLoopGroup(0, new DefaultThreadFactory("Local IO", true));
        }
        return group;
    }
}
