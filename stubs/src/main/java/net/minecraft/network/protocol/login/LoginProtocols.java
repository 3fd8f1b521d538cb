// Stand-in for the host (Minecraft): the login phase's packet tables.
package net.minecraft.network.protocol.login;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.ProtocolTable;

public final class LoginProtocols {
    /**
     * These tables list only the shown packet kinds, where Minecraft registers the full login set.
     */
    public static final ProtocolInfo.Unbound<ClientLoginPacketListener, FriendlyByteBuf> CLIENTBOUND_TEMPLATE =
            new ProtocolTable<>(ConnectionProtocol.LOGIN, PacketFlow.CLIENTBOUND,
                    LoginPacketTypes.CLIENTBOUND_LOGIN_FINISHED);
    public static final ProtocolInfo<ClientLoginPacketListener> CLIENTBOUND = CLIENTBOUND_TEMPLATE.bind(FriendlyByteBuf::new);
    public static final ProtocolInfo.Unbound<ServerLoginPacketListener, FriendlyByteBuf> SERVERBOUND_TEMPLATE =
            new ProtocolTable<>(ConnectionProtocol.LOGIN, PacketFlow.SERVERBOUND,
                    LoginPacketTypes.SERVERBOUND_HELLO, LoginPacketTypes.SERVERBOUND_LOGIN_ACKNOWLEDGED);

    private LoginProtocols() {}
}
