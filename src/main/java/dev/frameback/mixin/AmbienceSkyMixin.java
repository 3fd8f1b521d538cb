/*
 * Routes the sky, cloud and fog colours returned by the environment attribute system through
 * Ambience. Both the positional lookup and the dimension-wide lookup hand their result to one
 * shared helper, which may replace it.
 */
package dev.frameback.mixin;

import dev.frameback.edit.Ambience;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes the sky, cloud and fog colours read from the environment attributes through
 * {@link Ambience}.
 */
@Mixin(EnvironmentAttributeSystem.class)
public class AmbienceSkyMixin {
    @Inject(method = "getValue", at = @At("RETURN"), cancellable = true)
    private void frameback$value(EnvironmentAttribute<?> attribute, Vec3 pos,
                                 SpatialAttributeInterpolator interpolator,
                                 CallbackInfoReturnable<Object> cir) {
        frameback$recolour(attribute, cir);
    }

    /**
     * The dimension-wide lookup is hooked too, so colours read without a position are changed the
     * same way.
     */
    @Inject(method = "getDimensionValue", at = @At("RETURN"), cancellable = true)
    private void frameback$dimensionValue(EnvironmentAttribute<?> attribute,
                                          CallbackInfoReturnable<Object> cir) {
        frameback$recolour(attribute, cir);
    }

    private static void frameback$recolour(EnvironmentAttribute<?> attribute,
                                           CallbackInfoReturnable<Object> cir) {
        // Only integer results are touched, so attributes of any other value type keep the value
        // vanilla returned.
        if (cir.getReturnValue() instanceof Integer rgb) {
            // Sky and cloud share the sky mapping, fog uses its own, and any other integer
            // attribute is left unchanged.
            if (attribute == EnvironmentAttributes.SKY_COLOR
                    || attribute == EnvironmentAttributes.CLOUD_COLOR) {
                cir.setReturnValue(Ambience.sky(rgb));
            } else if (attribute == EnvironmentAttributes.FOG_COLOR) {
                cir.setReturnValue(Ambience.fog(rgb));
            }
        }
    }
}
