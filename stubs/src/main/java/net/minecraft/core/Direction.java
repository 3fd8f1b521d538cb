// Stand-in for the host (Minecraft): a facing.
package net.minecraft.core;

public enum Direction {
    NORTH;

    public int get3DDataValue() {
        return ordinal();
    }
}
