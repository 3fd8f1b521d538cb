package dev.frameback.mixin;

import dev.frameback.record.SelfRecorder;
import dev.frameback.replay.ReplaySession;
import dev.frameback.replay.SelfPlayback;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {
    /**
     * Shadowed setters, so an override goes through the camera's own position and rotation
     * updates.
     */
    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    // after the camera follows its entity: outside a replay its pose is
    // recorded; in a replay the recorded pose, if there is one, replaces it
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void frameback$camera(CallbackInfo ci) {
        ReplaySession replay = ReplaySession.current();
        if (replay == null) {
            SelfRecorder.onCamera((Camera) (Object) this);
            return;
        }

        SelfPlayback.CameraPose pose = replay.cameraOverride();
        // A replay without a recorded pose leaves the camera following its entity.
        if (pose == null) {
            return;
        }
        // Runs at TAIL, so these values win over the ones alignWithEntity just set.
        setPosition(new Vec3(pose.x(), pose.y(), pose.z()));
        setRotation(pose.yaw(), pose.pitch());
    }
}
