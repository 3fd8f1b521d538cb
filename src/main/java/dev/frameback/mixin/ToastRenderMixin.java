package dev.frameback.mixin;

import dev.frameback.edit.TimelineScreen;

import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips submitting toasts while the timeline screen's UI pass is running,
 * so they are not drawn twice.
 */
@Mixin(ToastManager.class)
public class ToastRenderMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void frameback$notTwice(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole extraction for this call; outside the UI pass toasts
        // are submitted as usual.
        if (TimelineScreen.inUiPass()) ci.cancel();
    }
}
