// Stand-in for the host (Minecraft): the world border.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.border.WorldBorder;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public final class ClientboundInitializeBorderPacket implements Packet<ClientGamePacketListener> {
    private final WorldBorder border;

    public ClientboundInitializeBorderPacket(WorldBorder border) {
        // Holds the live border; Minecraft copies its centre, sizes and timings at construction.
        this.border = border;
    }

    @Override
    public PacketType<ClientboundInitializeBorderPacket> type() {
        return GamePacketTypes.CLIENTBOUND_INITIALIZE_BORDER;
    }
}
