package dev.frameback.mixin;

import dev.frameback.edit.Ambience;

import net.minecraft.client.ClientClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes the client's total tick count through {@link Ambience#dayTime}, so the ambience edit can
 * set the time of day that is shown.
 */
@Mixin(ClientClockManager.class)
public class AmbienceTimeMixin {
    @Inject(method = "getTotalTicks", at = @At("RETURN"), cancellable = true)
    private void frameback$time(CallbackInfoReturnable<Long> cir) {
        // Every caller of getTotalTicks sees the value from Ambience.dayTime. The long is read
        // without boxing.
        cir.setReturnValue(Ambience.dayTime(cir.getReturnValueJ()));
    }
}
