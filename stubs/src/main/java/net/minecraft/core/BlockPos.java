// Stand-in for the host (Minecraft): a block position, also packed into one long.
package net.minecraft.core;

public class BlockPos {
    // Packed layout (the stand-in's own): x in the top 26 bits, then y in 12 bits, then z in the low 26.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public long asLong() {
        return ((long) x << (Y_BITS + XZ_BITS))
                | (((long) y & ((1L << Y_BITS) - 1)) << XZ_BITS)
                | ((long) z & ((1L << XZ_BITS) - 1));
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public static int getX(long packed) {
        return (int) (packed >> (Y_BITS + XZ_BITS));
    }

    public static int getY(long packed) {
        // Shift the field to the top, then back down, so the sign is restored.
        return (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - Y_BITS));
    }

    public static int getZ(long packed) {
        return (int) (packed << (64 - XZ_BITS) >> (64 - XZ_BITS));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(asLong());
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
