package dev.frameback.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.frameback.export.ExportJob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes every clock read of a toast instance through
 * {@link ExportJob#timerMillis}, so toast timing follows the export clock.
 */
@Mixin(targets = "net.minecraft.client.gui.components.toasts.ToastManager$ToastInstance")
public abstract class ToastClockMixin {

    /**
     * The "*" selector matches every method of the toast instance, so no clock read is left on the
     * real time.
     */
    @WrapOperation(
        method = "*",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Util;getMillis()J")
    )
    private long frameback$exportClock(Operation<Long> original) {
        // The real reading is passed in, and ExportJob.timerMillis picks the value the toast sees.
        return ExportJob.timerMillis(original.call());
    }
}
