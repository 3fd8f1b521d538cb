// Stand-in for the host (Minecraft): one score of one objective.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.network.chat.Component;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

// The number format is left untyped: the stand-in has no number format class.
public record ClientboundSetScorePacket(String owner, String objectiveName, int score, Optional<Component> display,
        Optional<?> numberFormat) implements Packet<ClientGamePacketListener> {
    @Override
    public PacketType<ClientboundSetScorePacket> type() {
        return GamePacketTypes.CLIENTBOUND_SET_SCORE;
    }
}
