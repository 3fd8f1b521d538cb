// Stand-in helper (not a host class): the packet id table behind the stand-in's protocol templates.
package net.minecraft.network.protocol;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.codec.StreamCodec;

/** Ids are the positions of the types in the list given to the constructor. */
public final class ProtocolTable<T extends PacketListener, B extends FriendlyByteBuf>
        implements ProtocolInfo.Unbound<T, B>, ProtocolInfo.Details {
    private final ConnectionProtocol id;
    private final PacketFlow flow;
    private final List<PacketType<?>> types;

    public ProtocolTable(ConnectionProtocol id, PacketFlow flow, PacketType<?>... types) {
        this.id = id;
        this.flow = flow;
        this.types = List.of(types);
    }

    @Override
    public ProtocolInfo.Details details() {
        return this;
    }

    @Override
    public ConnectionProtocol id() {
        return id;
    }

    @Override
    public PacketFlow flow() {
        return flow;
    }

    @Override
    public void listPackets(PacketVisitor output) {
        for (int i = 0; i < types.size(); i++) {
            output.accept(types.get(i), i);
        }
    }

    public int idOf(PacketType<?> type) {
        int i = types.indexOf(type);
        if (i < 0) {
            throw new IllegalArgumentException("Packet " + type + " is not in protocol " + id + "/" + flow);
        }
        return i;
    }

    @Override
    public ProtocolInfo<T> bind(Function<ByteBuf, B> decorator) {
        StreamCodec<ByteBuf, Packet<? super T>> codec = new StreamCodec<>() {
            @Override
            public Packet<? super T> decode(ByteBuf buf) {
                // Decoding always throws, unlike Minecraft's protocol codecs, which read the
                // packet id and then its body.
                throw new UnsupportedOperationException("The stand-in decodes no packets");
            }

            @Override
            public void encode(ByteBuf buf, Packet<? super T> packet) {
                // Only the id VarInt is written; Minecraft's codec writes the packet body after
                // it.
                decorator.apply(buf).writeVarInt(idOf(packet.type()));
            }
        };
        return new ProtocolInfo<>() {
            @Override
            public ConnectionProtocol id() {
                return id;
            }

            @Override
            public PacketFlow flow() {
                return flow;
            }

            @Override
            public StreamCodec<ByteBuf, Packet<? super T>> codec() {
                return codec;
            }
        };
    }
}
