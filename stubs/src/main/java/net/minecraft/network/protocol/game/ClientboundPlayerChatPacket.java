// Stand-in for the host (Minecraft): a chat message from a player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundPlayerChatPacket(Body body, Component unsignedContent, BoundChatType chatType)
        implements Packet<ClientGamePacketListener> {
    @Override
    public PacketType<ClientboundPlayerChatPacket> type() {
        return GamePacketTypes.CLIENTBOUND_PLAYER_CHAT;
    }

    /** The signed part of the message: its plain text. */
    public record Body(String content) {
    }

    /** The chat type the message was sent with; it decorates the message for display. */
    public record BoundChatType(Component name) {
        public Component decorate(Component content) {
            // The stand-in adds no decoration.
            return content;
        }
    }
}
