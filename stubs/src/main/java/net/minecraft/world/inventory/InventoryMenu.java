// Stand-in for the host (Minecraft): the player's own inventory menu (crafting, armour, main, hotbar, offhand).
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(0, 46);
    }
}
