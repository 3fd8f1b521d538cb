// Stand-in for the host (Minecraft): an effect on an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.world.effect.MobEffectInstance;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

/**
 * Keeps the instance; Minecraft copies its effect, amplifier, duration and flags.
 */
public record ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect, boolean blend)
        implements Packet<ClientGamePacketListener> {
    @Override
    public PacketType<ClientboundUpdateMobEffectPacket> type() {
        return GamePacketTypes.CLIENTBOUND_UPDATE_MOB_EFFECT;
    }
}
