// Stand-in for the host (Minecraft): the tag lists of every registry, keyed by registry name.
package net.minecraft.network.protocol.common;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public final class ClientboundUpdateTagsPacket implements Packet<ClientCommonPacketListener> {
    /**
     * The stand-in does not know a tag payload's layout: each registry's tags are kept as opaque
     * bytes. Layout: entry count, then per entry the registry name and its length-prefixed bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, ClientboundUpdateTagsPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ClientboundUpdateTagsPacket decode(FriendlyByteBuf buf) {
            int n = buf.readVarInt();
            Map<String, byte[]> tags = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                String registry = buf.readUtf();
                byte[] payload = new byte[buf.readVarInt()];
                buf.readBytes(payload);
                tags.put(registry, payload);
            }
            return new ClientboundUpdateTagsPacket(tags);
        }

        @Override
        public void encode(FriendlyByteBuf buf, ClientboundUpdateTagsPacket packet) {
            buf.writeVarInt(packet.tags.size());
            packet.tags.forEach((registry, payload) -> {
                buf.writeUtf(registry);
                buf.writeVarInt(payload.length);
                buf.writeBytes(payload);
            });
        }
    };

    private final Map<String, byte[]> tags;

    public ClientboundUpdateTagsPacket(Map<String, byte[]> tags) {
        this.tags = tags;
    }

    public Map<String, byte[]> getTags() {
        return tags;
    }

    @Override
    public PacketType<ClientboundUpdateTagsPacket> type() {
        return CommonPacketTypes.CLIENTBOUND_UPDATE_TAGS;
    }
}
