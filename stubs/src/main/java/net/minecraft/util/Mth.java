// Stand-in for the host (Minecraft): small math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The angle brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }
}
