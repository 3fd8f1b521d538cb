// Stand-in for the host (Minecraft): packet kinds sent in both configuration and play.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Only the tags kind names a packet class here; Minecraft types each of these kinds by its own
 * packet class.
 */
public final class CommonPacketTypes {
    public static final PacketType<ClientboundUpdateTagsPacket> CLIENTBOUND_UPDATE_TAGS = clientbound("update_tags");
    public static final PacketType<?> CLIENTBOUND_DISCONNECT = clientbound("disconnect");
    public static final PacketType<?> CLIENTBOUND_RESOURCE_PACK_PUSH = clientbound("resource_pack_push");
    public static final PacketType<?> CLIENTBOUND_RESOURCE_PACK_POP = clientbound("resource_pack_pop");
    public static final PacketType<?> CLIENTBOUND_TRANSFER = clientbound("transfer");
    public static final PacketType<?> CLIENTBOUND_STORE_COOKIE = clientbound("store_cookie");

    private CommonPacketTypes() {}

    private static <T extends Packet<ClientCommonPacketListener>> PacketType<T> clientbound(String name) {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace(name));
    }
}
