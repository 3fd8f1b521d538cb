/*
 * During a replay, makes the use key read as held whenever the local player is using an item, so
 * code polling that key sees it pressed.
 */
package dev.frameback.mixin;

import dev.frameback.replay.ReplaySession;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * During a replay, reports the use key as held while the player is using an item.
 */
@Mixin(KeyMapping.class)
public abstract class ReplayUseKeyMixin {
    @Inject(method = "isDown", at = @At("HEAD"), cancellable = true)
    private void frameback$useHeldWhileUsing(CallbackInfoReturnable<Boolean> cir) {
        // Outside a replay the normal key state is returned.
        if (!ReplaySession.active()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Only the use binding is affected, and only when a player exists. Other keys and an idle
        // player get the normal result.
        if ((Object) this == mc.options.keyUse && mc.player != null && mc.player.isUsingItem()) {
            cir.setReturnValue(true);
        }
    }
}
