// Stand-in for the host (Minecraft): the server accepts the login.
package net.minecraft.network.protocol.login;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

/**
 * Lacks the game packet's codec and handle method.
 */
public record ClientboundLoginFinishedPacket(GameProfile gameProfile, UUID sessionId)
        implements Packet<ClientLoginPacketListener> {
    @Override
    public PacketType<ClientboundLoginFinishedPacket> type() {
        return LoginPacketTypes.CLIENTBOUND_LOGIN_FINISHED;
    }
}
