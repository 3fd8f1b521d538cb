// Stand-in for the host (Minecraft): one phase and direction of the protocol, bound to its buffer type.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;

public interface ProtocolInfo<T extends PacketListener> {
    ConnectionProtocol id();

    PacketFlow flow();

    /** Writes a packet as its id VarInt; the stand-in knows no packet bodies. */
    StreamCodec<ByteBuf, Packet<? super T>> codec();

    interface DetailsProvider {
        Details details();
    }

    interface Details {
        ConnectionProtocol id();

        PacketFlow flow();

        void listPackets(PacketVisitor output);

        @FunctionalInterface
        interface PacketVisitor {
            void accept(PacketType<?> type, int id);
        }
    }

    /** A template still to be bound to the buffer type its packets are written with. */
    interface Unbound<T extends PacketListener, B extends FriendlyByteBuf> extends DetailsProvider {
        ProtocolInfo<T> bind(Function<ByteBuf, B> decorator);
    }
}
