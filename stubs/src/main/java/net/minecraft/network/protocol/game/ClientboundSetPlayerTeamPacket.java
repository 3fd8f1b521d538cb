// Stand-in for the host (Minecraft): adds or changes a scoreboard team.
package net.minecraft.network.protocol.game;

import net.minecraft.world.scores.PlayerTeam;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public final class ClientboundSetPlayerTeamPacket implements Packet<ClientGamePacketListener> {
    private final PlayerTeam team;
    private final boolean withPlayers;

    private ClientboundSetPlayerTeamPacket(PlayerTeam team, boolean withPlayers) {
        // Holds the live team; Minecraft snapshots its name, settings and, when withPlayers, its
        // members.
        this.team = team;
        this.withPlayers = withPlayers;
    }

    public static ClientboundSetPlayerTeamPacket createAddOrModifyPacket(PlayerTeam team, boolean withPlayers) {
        return new ClientboundSetPlayerTeamPacket(team, withPlayers);
    }

    @Override
    public PacketType<ClientboundSetPlayerTeamPacket> type() {
        return GamePacketTypes.CLIENTBOUND_SET_PLAYER_TEAM;
    }
}
