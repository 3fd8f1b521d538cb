// Stand-in for the host (Minecraft): the player's abilities.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.entity.player.Abilities;

public final class ClientboundPlayerAbilitiesPacket implements Packet<ClientGamePacketListener> {
    private final boolean mayfly;

    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        // Only mayfly is copied; Minecraft also copies flying, invulnerable, instabuild and both
        // speeds.
        this.mayfly = abilities.mayfly;
    }

    @Override
    public PacketType<ClientboundPlayerAbilitiesPacket> type() {
        return GamePacketTypes.CLIENTBOUND_PLAYER_ABILITIES;
    }
}
