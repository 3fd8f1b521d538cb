// Stand-in for the host (Minecraft): adds or updates a boss bar.
package net.minecraft.network.protocol.game;

import net.minecraft.world.BossEvent;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public final class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
    private final BossEvent event;

    private ClientboundBossEventPacket(BossEvent event) {
        this.event = event;
    }

    /**
     * Holds the live event; Minecraft copies its id and fields into an operation.
     */
    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event);
    }

    @Override
    public PacketType<ClientboundBossEventPacket> type() {
        return GamePacketTypes.CLIENTBOUND_BOSS_EVENT;
    }
}
