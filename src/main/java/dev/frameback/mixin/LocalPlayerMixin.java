package dev.frameback.mixin;

import dev.frameback.record.SelfRecorder;
import dev.frameback.record.SelfSounds;
import dev.frameback.replay.ReplaySession;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the local player's own tick so the sounds it plays there can be recorded (or dropped in a
 * replay), shows the recorded sneak during a replay, and reports hand swings to the recorder.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {
    /**
     * Start and end bracket the player's own tick. Only sounds played between them are handled in
     * frameback$playSound.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void frameback$tickStart(CallbackInfo ci) {
        SelfSounds.ownTickStart();
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void frameback$tickEnd(CallbackInfo ci) {
        SelfSounds.ownTickEnd();
    }

    /**
     * With require = 0, a missing target only disables this hook.
     */
    @Inject(method = "playSound", at = @At("HEAD"), cancellable = true, require = 0)
    private void frameback$playSound(SoundEvent sound, float volume, float pitch, CallbackInfo ci) {
        // Sounds played outside the player's own tick pass through untouched.
        if (!SelfSounds.inOwnTick()) {
            return;
        }
        if (ReplaySession.active()) {
            // In a replay the player's own tick sounds are not played.
            ci.cancel();
            return;
        }
        LocalPlayer self = (LocalPlayer) (Object) this;
        // A silent player records nothing, but the sound is not cancelled, so vanilla still
        // handles it.
        if (!self.isSilent()) {
            // Holder.direct wraps the bare event, so SelfSounds gets a holder without a registry
            // lookup.
            SelfSounds.sound(Holder.direct(sound), self.getSoundSource(),
                    self.getX(), self.getY(), self.getZ(), volume, pitch);
        }
    }

    /** During a replay the player sneaks exactly when the recording did. */
    @Inject(method = "isShiftKeyDown", at = @At("RETURN"), cancellable = true)
    private void frameback$replaySneak(CallbackInfoReturnable<Boolean> cir) {
        if (ReplaySession.active()) {
            // Sneak and crouch return the same recorded value, so they never disagree during a
            // replay.
            cir.setReturnValue(ReplaySession.recordedSneak());
        }
    }

    /** During a replay the player crouches exactly when the recording sneaked. */
    @Inject(method = "isCrouching", at = @At("RETURN"), cancellable = true)
    private void frameback$replayCrouch(CallbackInfoReturnable<Boolean> cir) {
        if (ReplaySession.active()) {
            cir.setReturnValue(ReplaySession.recordedSneak());
        }
    }

    /** Reports each hand swing to the recorder. */
    @Inject(method = "swing", at = @At("HEAD"))
    private void frameback$swing(InteractionHand hand, CallbackInfo ci) {
        SelfRecorder.onSwing(hand);
    }
}
