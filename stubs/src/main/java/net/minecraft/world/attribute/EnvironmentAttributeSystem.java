// Stand-in for the host (Minecraft): reads environment attributes; the stand-in gives each its default.
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

public class EnvironmentAttributeSystem {
    public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 pos, SpatialAttributeInterpolator interpolator) {
        return attribute.defaultValue();
    }

    public <V> V getDimensionValue(EnvironmentAttribute<V> attribute) {
        return attribute.defaultValue();
    }
}
