package dev.frameback.mixin;

import dev.frameback.export.ExportJob;
import dev.frameback.record.SelfRecorder;
import dev.frameback.replay.ReplaySession;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks on the render pass: advances the replay or the recorder at the start of each frame, lets
 * an export skip the world pass, and tells the export when the world and the frame were drawn.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    @Inject(method = "render", at = @At("HEAD"))
    private void frameback$sampleCamera(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo ci) {
        // During a progress pass neither the replay nor the recorder advances.
        if (ExportJob.progressPass()) {
            return;
        }
        ReplaySession replay = ReplaySession.current();
        // A replay takes precedence. The recorder runs only when no replay exists.
        if (replay != null) {
            replay.frame();
        } else {
            SelfRecorder.onFrame(deltaTracker.getGameTimeDeltaPartialTick(true));
        }
    }

    @Inject(method = "renderLevel", at = @At("HEAD"), cancellable = true)
    private void frameback$devNoWorld(DeltaTracker deltaTracker, CallbackInfo ci) {
        // Cancelling here also skips the TAIL hook, so worldDrawn is not reported for such frames.
        if (ExportJob.devBlocksWorld()) {
            ci.cancel();
        }
    }

    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void frameback$worldDrawn(DeltaTracker deltaTracker, CallbackInfo ci) {
        ExportJob.worldDrawn();
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void frameback$frameDrawn(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo ci) {
        ExportJob.afterRender();
    }
}
