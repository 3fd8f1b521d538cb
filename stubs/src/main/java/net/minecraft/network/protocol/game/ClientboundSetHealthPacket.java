// Stand-in for the host (Minecraft): the player's health and food.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundSetHealthPacket(float health, int food, float saturation)
        implements Packet<ClientGamePacketListener> {
    @Override
    public PacketType<ClientboundSetHealthPacket> type() {
        return GamePacketTypes.CLIENTBOUND_SET_HEALTH;
    }
}
