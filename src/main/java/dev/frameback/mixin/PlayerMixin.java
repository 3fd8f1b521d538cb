/*
 * Hooks the attack-strength reset shared by all players and forwards only the local player's
 * resets to SelfRecorder, before the reset itself runs.
 */
package dev.frameback.mixin;

import dev.frameback.record.SelfRecorder;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerMixin {
    // reports each reset of the local player's attack strength meter
    @Inject(method = "resetAttackStrengthTicker", at = @At("HEAD"))
    private void frameback$attackCooldown(CallbackInfo ci) {
        // Other players the client sees are Player instances too, so without this check their
        // resets would also be reported.
        if ((Object) this instanceof LocalPlayer) {
            SelfRecorder.onAttackCooldown();
        }
    }
}
