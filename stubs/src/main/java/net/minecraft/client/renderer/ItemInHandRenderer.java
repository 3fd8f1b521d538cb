// Stand-in for the host (Minecraft): draws the player's hands and held items. It draws nothing.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
    public ItemInHandRenderer() {
    }

    public void submitHandsWithItems() {
    }
}
