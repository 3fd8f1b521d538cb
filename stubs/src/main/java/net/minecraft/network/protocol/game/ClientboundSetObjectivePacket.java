// Stand-in for the host (Minecraft): adds, removes or changes a scoreboard objective.
package net.minecraft.network.protocol.game;

import net.minecraft.world.scores.Objective;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public final class ClientboundSetObjectivePacket implements Packet<ClientGamePacketListener> {
    private final String objectiveName;
    private final int method;

    public ClientboundSetObjectivePacket(Objective objective, int method) {
        // Only the name is copied; Minecraft also copies display name, render type and number
        // format.
        this.objectiveName = objective.getName();
        this.method = method;
    }

    @Override
    public PacketType<ClientboundSetObjectivePacket> type() {
        return GamePacketTypes.CLIENTBOUND_SET_OBJECTIVE;
    }
}
