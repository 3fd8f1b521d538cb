// Stand-in for the host (Minecraft): a tab of the creative inventory.
package net.minecraft.world.item;

public class CreativeModeTab {
}
