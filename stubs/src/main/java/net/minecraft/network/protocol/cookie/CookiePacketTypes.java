// Stand-in for the host (Minecraft): cookie packet kinds.
package net.minecraft.network.protocol.cookie;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Lacks the game's serverbound cookie response kind.
 */
public final class CookiePacketTypes {
    public static final PacketType<?> CLIENTBOUND_COOKIE_REQUEST =
            new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("cookie_request"));

    private CookiePacketTypes() {}
}
