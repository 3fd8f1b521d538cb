// Stand-in for the host (Minecraft): the kinds of click in a menu.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP
}
