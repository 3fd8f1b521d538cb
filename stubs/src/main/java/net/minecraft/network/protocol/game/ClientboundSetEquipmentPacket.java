// Stand-in for the host (Minecraft): what an entity wears and holds.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

/**
 * Lacks the game packet's entity and slots getters, codec and handle.
 */
public final class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        this.slots = slots;
    }

    @Override
    public PacketType<ClientboundSetEquipmentPacket> type() {
        return GamePacketTypes.CLIENTBOUND_SET_EQUIPMENT;
    }
}
