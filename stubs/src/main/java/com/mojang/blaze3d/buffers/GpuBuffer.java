// Stand-in for the host (Minecraft): a GPU buffer. Mapping it hands back blank (flat grey) bytes of its size.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_UNIFORM = 128;

    private final Supplier<String> label;
    private final long size;
    /** Backing bytes, made on the first map. */
    private ByteBuffer bytes;
    private boolean closed;

    /**
     * Usage is not kept, so any buffer maps here; the host refuses mapping without the matching
     * map usage flag.
     */
    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label;
        this.size = size;
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size)
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside buffer of " + size + " (" + label.get() + ")");
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        if (closed) throw new IllegalStateException("buffer closed (" + label.get() + ")");
        if (bytes == null) {
            bytes = ByteBuffer.allocate(Math.toIntExact(size));
            Arrays.fill(bytes.array(), (byte) 0x40);
        }
        return new GpuBufferSlice.MappedView(bytes.duplicate().clear());
    }

    @Override
    public void close() {
        closed = true;
        bytes = null;
    }
}
