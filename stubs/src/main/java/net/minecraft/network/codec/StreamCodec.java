// Stand-in for the host (Minecraft): reads a value from a buffer and writes it back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
