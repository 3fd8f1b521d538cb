package dev.frameback.mixin;

import dev.frameback.record.SelfSounds;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class LevelEventMixin {
    /**
     * Records the level events the local player causes itself, so a replay can play them again.
     * Events from a server packet or another entity are left to the recorded packets.
     */
    @Inject(method = "levelEvent", at = @At("HEAD"))
    private void frameback$ownLevelEvent(Entity source, int type, BlockPos pos, int data, CallbackInfo ci) {
        if (SelfSounds.own(source)) {
            SelfSounds.levelEvent(type, pos, data);
        }
    }
}
