// Stand-in for the host (Minecraft): which objective a scoreboard slot shows.
package net.minecraft.network.protocol.game;

import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

/**
 * Lacks the game packet's slot and name getters, codec and handle.
 */
public final class ClientboundSetDisplayObjectivePacket implements Packet<ClientGamePacketListener> {
    private final DisplaySlot slot;
    private final String objectiveName;

    public ClientboundSetDisplayObjectivePacket(DisplaySlot slot, Objective objective) {
        this.slot = slot;
        this.objectiveName = objective == null ? "" : objective.getName();
    }

    @Override
    public PacketType<ClientboundSetDisplayObjectivePacket> type() {
        return GamePacketTypes.CLIENTBOUND_SET_DISPLAY_OBJECTIVE;
    }
}
