// Stand-in for the host (Minecraft): the configuration phase's packet tables.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.ProtocolTable;
import net.minecraft.network.protocol.common.CommonPacketTypes;
import net.minecraft.network.protocol.cookie.CookiePacketTypes;

public final class ConfigurationProtocols {
    /**
     * Only these kinds are listed, with no codecs; Minecraft's clientbound configuration protocol
     * also registers others, such as keep-alive, ping and custom payload.
     */
    public static final ProtocolInfo.Unbound<ClientConfigurationPacketListener, FriendlyByteBuf> CLIENTBOUND_TEMPLATE =
            new ProtocolTable<>(ConnectionProtocol.CONFIGURATION, PacketFlow.CLIENTBOUND,
                    CookiePacketTypes.CLIENTBOUND_COOKIE_REQUEST,
                    CommonPacketTypes.CLIENTBOUND_DISCONNECT,
                    ConfigurationPacketTypes.CLIENTBOUND_FINISH_CONFIGURATION,
                    ConfigurationPacketTypes.CLIENTBOUND_REGISTRY_DATA,
                    CommonPacketTypes.CLIENTBOUND_RESOURCE_PACK_POP,
                    CommonPacketTypes.CLIENTBOUND_RESOURCE_PACK_PUSH,
                    CommonPacketTypes.CLIENTBOUND_STORE_COOKIE,
                    CommonPacketTypes.CLIENTBOUND_TRANSFER,
                    CommonPacketTypes.CLIENTBOUND_UPDATE_TAGS,
                    ConfigurationPacketTypes.CLIENTBOUND_SELECT_KNOWN_PACKS,
                    ConfigurationPacketTypes.CLIENTBOUND_CODE_OF_CONDUCT);
    public static final ProtocolInfo<ClientConfigurationPacketListener> CLIENTBOUND =
            CLIENTBOUND_TEMPLATE.bind(FriendlyByteBuf::new);
    public static final ProtocolInfo.Unbound<?, FriendlyByteBuf> SERVERBOUND_TEMPLATE =
            new ProtocolTable<>(ConnectionProtocol.CONFIGURATION, PacketFlow.SERVERBOUND,
                    ConfigurationPacketTypes.SERVERBOUND_FINISH_CONFIGURATION);

    private ConfigurationProtocols() {}
}
