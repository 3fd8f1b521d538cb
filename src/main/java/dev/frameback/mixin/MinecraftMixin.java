package dev.frameback.mixin;

import dev.frameback.export.ExportJob;
import dev.frameback.replay.ReplayScreen;
import dev.frameback.replay.ReplaySession;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the pause menu with the replay menu during a replay, blocks it during an export, blocks
 * gameplay key bindings during a replay and reports the video's frame rate while capturing.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Inject(method = "pauseGame", at = @At("HEAD"), cancellable = true)
    private void frameback$replayMenu(boolean pauseOnly, CallbackInfo ci) {
        // No pause menu may appear in captured frames.
        if (ExportJob.capturing()) {
            ci.cancel();
            return;
        }
        ReplaySession replay = ReplaySession.current();
        // Until the replay is ready, the normal pause menu opens.
        if (replay != null && replay.ready()) {
            // Cancelled even when a screen is already open, so vanilla pausing never runs during a
            // ready replay.
            ci.cancel();
            Minecraft mc = (Minecraft) (Object) this;
            if (mc.gui.screen() != null) {
                return; // a screen is already open
            }
            // Show the UI again and open the replay menu.
            replay.setUiHidden(false);
            // setUiHidden comes first, so the menu is visible when it opens.
            mc.gui.setScreen(new ReplayScreen());
        }
    }

    /** Gameplay key bindings do nothing during a replay. */
    @Inject(method = "handleKeybinds", at = @At("HEAD"), cancellable = true)
    private void frameback$blockGameplayKeys(CallbackInfo ci) {
        if (ReplaySession.active()) {
            ci.cancel();
        }
    }

    /** While an export captures, the reported frame rate is the video's. */
    @Inject(method = "getFps", at = @At("RETURN"), cancellable = true)
    private void frameback$videoFps(CallbackInfoReturnable<Integer> cir) {
        ExportJob job = ExportJob.current();
        if (job != null && ExportJob.capturing()) {
            // Only while capturing. Otherwise the real frame rate is reported, even during an
            // export.
            cir.setReturnValue(job.fps());
        }
    }
}
