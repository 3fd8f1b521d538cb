// Stand-in for the host (Minecraft): 16-block section coordinates, also packed into one long.
package net.minecraft.core;

public final class SectionPos {
    // Packed layout (the stand-in's own): x in the top 22 bits, then z in 22 bits, then y in the low 20.
    private SectionPos() {}

    public static int blockToSectionCoord(int blockCoord) {
        return blockCoord >> 4;
    }

    public static int x(long packed) {
        return (int) (packed >> 42);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }
}
