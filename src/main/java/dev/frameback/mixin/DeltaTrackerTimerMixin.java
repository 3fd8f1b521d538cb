/*
 * Rewrites the first long argument of both timer advance methods at their start, so the deltas
 * they compute use whatever value the export job returns.
 */
package dev.frameback.mixin;

import dev.frameback.export.ExportJob;

import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(DeltaTracker.Timer.class)
public abstract class DeltaTrackerTimerMixin {
    // the timer's clock passes through ExportJob.timerMillis
    @ModifyVariable(method = { "advanceGameTime(J)I", "advanceRealTime(J)V" },
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private long frameback$exportClock(long millis) {
        return ExportJob.timerMillis(millis);
    }
}
