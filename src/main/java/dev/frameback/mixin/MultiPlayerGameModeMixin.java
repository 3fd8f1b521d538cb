/*
 * Reports the local player's inventory clicks and attacks to SelfRecorder: a container click after
 * the game mode has handled it, an attack before the game mode's own attack logic runs.
 */
package dev.frameback.mixin;

import dev.frameback.record.SelfRecorder;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {
    @Inject(method = "handleContainerInput", at = @At("TAIL"))
    private void frameback$inventoryClick(int containerId, int slot, int button,
            ContainerInput type, Player player, CallbackInfo ci) {
        // Only the acting player is passed on; the slot, button and input type aren't.
        SelfRecorder.onContainerClick(player);
    }

    @Inject(method = "attack", at = @At("HEAD"))
    private void frameback$attack(Player player, Entity target, CallbackInfo ci) {
        SelfRecorder.onAttack(target);
    }
}
