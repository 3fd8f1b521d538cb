// Stand-in for the host (Minecraft): the render camera's position and rotation.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot;
    private float xRot;

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    protected void setRotation(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
    }

    /** Places the camera for the frame; the stand-in has no entity to follow. */
    public void alignWithEntity() {
    }
}
