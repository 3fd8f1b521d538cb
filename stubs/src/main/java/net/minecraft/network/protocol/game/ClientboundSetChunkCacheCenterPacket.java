// Stand-in for the host (Minecraft): tells the client which chunk its view is centred on.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundSetChunkCacheCenterPacket(int x, int z) implements Packet<ClientGamePacketListener> {
    @Override
    public PacketType<ClientboundSetChunkCacheCenterPacket> type() {
        return GamePacketTypes.CLIENTBOUND_SET_CHUNK_CACHE_CENTER;
    }
}
