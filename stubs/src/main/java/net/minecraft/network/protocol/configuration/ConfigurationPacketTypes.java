// Stand-in for the host (Minecraft): configuration-phase packet kinds.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Holds only some of the game's configuration kinds, several typed by wildcard where the game
 * names their packet class.
 */
public final class ConfigurationPacketTypes {
    public static final PacketType<ClientboundFinishConfigurationPacket> CLIENTBOUND_FINISH_CONFIGURATION =
            clientbound("finish_configuration");
    public static final PacketType<?> CLIENTBOUND_REGISTRY_DATA = clientbound("registry_data");
    public static final PacketType<?> CLIENTBOUND_SELECT_KNOWN_PACKS = clientbound("select_known_packs");
    public static final PacketType<?> CLIENTBOUND_CODE_OF_CONDUCT = clientbound("code_of_conduct");
    public static final PacketType<?> SERVERBOUND_FINISH_CONFIGURATION =
            new PacketType<>(PacketFlow.SERVERBOUND, Identifier.withDefaultNamespace("finish_configuration"));

    private ConfigurationPacketTypes() {}

    private static <T extends Packet<ClientConfigurationPacketListener>> PacketType<T> clientbound(String name) {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace(name));
    }
}
