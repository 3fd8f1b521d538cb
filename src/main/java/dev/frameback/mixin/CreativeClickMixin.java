package dev.frameback.mixin;

import dev.frameback.record.SelfRecorder;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeClickMixin {
    /**
     * RETURN, so the recorder sees the creative click after it has been handled, on every exit.
     * The snapshot takes the creative screen's own cursor stack.
     */
    @Inject(method = "slotClicked", at = @At("RETURN"))
    private void frameback$creativeClick(CallbackInfo ci) {
        SelfRecorder.onCreativeClick((CreativeModeInventoryScreen) (Object) this);
    }
}
