// Stand-in for the host (Minecraft): the set of enabled experimental features.
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
