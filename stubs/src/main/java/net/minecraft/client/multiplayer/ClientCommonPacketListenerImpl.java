// Stand-in for the host (Minecraft): shared client handling of configuration and play packets.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public abstract class ClientCommonPacketListenerImpl implements ClientCommonPacketListener {
    protected final Connection connection;

    protected ClientCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    /** A packet that failed to apply; the host would drop the connection, the stand-in ignores it. */
    public void onPacketError(Packet<?> packet, Exception error) {
    }
}
