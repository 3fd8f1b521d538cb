// Stand-in for the host (Minecraft): a biome.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    /** The stand-in's biomes have no weather. */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        return Precipitation.NONE;
    }

    public enum Precipitation {
        NONE
    }
}
