/*
 * Hooks the client sound engine in two places. After each play call whose result is anything other
 * than NOT_STARTED, the sound and the client instance go to SoundTrack.started. While
 * ExportAudio.wanted() holds, the device-change check reports false before its own body runs.
 */
package dev.frameback.mixin;

import dev.frameback.export.ExportAudio;
import dev.frameback.live.SoundTrack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {
    @Inject(method = "play", at = @At("RETURN"))
    private void frameback$recordSound(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        if (cir.getReturnValue() == SoundEngine.PlayResult.NOT_STARTED) {
            return;
        }
        SoundTrack.started(sound, Minecraft.getInstance());
    }

    @Inject(method = "shouldChangeDevice", at = @At("HEAD"), cancellable = true)
    private void frameback$keepLoopback(CallbackInfoReturnable<Boolean> cir) {
        if (ExportAudio.wanted()) {
            // Setting a return value on a cancellable HEAD injection skips the original method
            // body entirely.
            cir.setReturnValue(false);
        }
    }
}
