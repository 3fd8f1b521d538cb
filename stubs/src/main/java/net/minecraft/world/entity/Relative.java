// Stand-in for the host (Minecraft): the parts of a teleport that are relative; the mod sends none.
package net.minecraft.world.entity;

public enum Relative {
}
