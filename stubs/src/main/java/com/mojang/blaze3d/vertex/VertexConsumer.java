// Stand-in for the host (Minecraft): receives vertices as they are built.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2f;

public interface VertexConsumer {
    /** Starts a vertex at (x, y) transformed by {@code pose}. */
    VertexConsumer addVertexWith2DPose(Matrix3x2f pose, float x, float y);

    VertexConsumer setColor(int argb);
}
