// Stand-in for the host (Minecraft): wraps a buffer so netty handlers pass it along untouched.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

public record HiddenByteBuf(ByteBuf contents) implements ReferenceCounted {
    public static Object pack(Object msg) {
        return msg instanceof ByteBuf buf ? new HiddenByteBuf(buf) : msg;
    }

    public static Object unpack(Object msg) {
        return msg instanceof HiddenByteBuf hidden ? hidden.contents : msg;
    }

    // Reference counting goes to the wrapped buffer, so releasing the wrapper frees it.
    @Override
    public int refCnt() {
        return contents.refCnt();
    }

    @Override
    public ReferenceCounted retain() {
        contents.retain();
        return this;
    }

    @Override
    public ReferenceCounted retain(int increment) {
        contents.retain(increment);
        return this;
    }

    @Override
    public ReferenceCounted touch() {
        contents.touch();
        return this;
    }

    @Override
    public ReferenceCounted touch(Object hint) {
        contents.touch(hint);
        return this;
    }

    @Override
    public boolean release() {
        return contents.release();
    }

    @Override
    public boolean release(int decrement) {
        return contents.release(decrement);
    }
}
