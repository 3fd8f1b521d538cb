// Stand-in for the host (Minecraft): login-phase packet kinds.
package net.minecraft.network.protocol.login;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public final class LoginPacketTypes {
    public static final PacketType<ClientboundLoginFinishedPacket> CLIENTBOUND_LOGIN_FINISHED =
            new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("login_finished"));
    public static final PacketType<ServerboundHelloPacket> SERVERBOUND_HELLO =
            new PacketType<>(PacketFlow.SERVERBOUND, Identifier.withDefaultNamespace("hello"));
    /**
     * Typed as a wildcard here, whereas the game binds it to its acknowledgement packet class.
     */
    public static final PacketType<?> SERVERBOUND_LOGIN_ACKNOWLEDGED =
            new PacketType<>(PacketFlow.SERVERBOUND, Identifier.withDefaultNamespace("login_acknowledged"));

    private LoginPacketTypes() {}
}
