/*
 * Lets Ambience replace the rain and thunder levels that the client level reports, by rewriting
 * each getter's return value.
 */
package dev.frameback.mixin;

import dev.frameback.edit.Ambience;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes the client level's rain and thunder levels through {@link Ambience}.
 */
@Mixin(Level.class)
public class AmbienceWeatherMixin {
    @Inject(method = "getRainLevel", at = @At("RETURN"), cancellable = true)
    private void frameback$rain(float partialTick, CallbackInfoReturnable<Float> cir) {
        // The hook is on Level, the base of other level types as well, so this check limits the
        // change to the client level.
        if ((Object) this instanceof ClientLevel) {
            cir.setReturnValue(Ambience.rain(cir.getReturnValueF()));
        }
    }

    @Inject(method = "getThunderLevel", at = @At("RETURN"), cancellable = true)
    private void frameback$thunder(float partialTick, CallbackInfoReturnable<Float> cir) {
        // Same check as for rain: thunder on any other level is returned as is.
        if ((Object) this instanceof ClientLevel) {
            cir.setReturnValue(Ambience.thunder(cir.getReturnValueF()));
        }
    }
}
