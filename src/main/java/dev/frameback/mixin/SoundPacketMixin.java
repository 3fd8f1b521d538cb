/*
 * Brackets the client's handling of three server packet types with SelfSounds.serverPacketStart at
 * entry and serverPacketEnd at each return, so SelfSounds can tell when it is running inside that
 * handling; require = 0 keeps the mixin from failing when a named target is not found.
 */
package dev.frameback.mixin;

import dev.frameback.record.SelfSounds;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class SoundPacketMixin {
    @Inject(method = {"handleSoundEvent", "handleSoundEntityEvent", "handleLevelEvent"},
            at = @At("HEAD"), require = 0)
    private void frameback$fromServer(CallbackInfo ci) {
        SelfSounds.serverPacketStart();
    }

    @Inject(method = {"handleSoundEvent", "handleSoundEntityEvent", "handleLevelEvent"},
            at = @At("RETURN"), require = 0)
    private void frameback$fromServerDone(CallbackInfo ci) {
        SelfSounds.serverPacketEnd();
    }
}
