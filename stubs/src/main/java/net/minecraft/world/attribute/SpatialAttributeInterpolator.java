// Stand-in for the host (Minecraft): blends attribute values across nearby biomes.
package net.minecraft.world.attribute;

public class SpatialAttributeInterpolator {
}
