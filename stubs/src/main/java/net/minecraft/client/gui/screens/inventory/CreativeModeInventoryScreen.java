// Stand-in for the host (Minecraft): the creative inventory with its item picker tabs.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;
    private float scrollOffs;

    public CreativeModeInventoryScreen(LocalPlayer player, FeatureFlagSet enabledFeatures, boolean showOperatorTab) {
        super(new ItemPickerMenu(), Component.literal(""));
    }

    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        scrollOffs = 0;
    }

    /** The picker's menu: the shown items of the selected tab. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        /** Five rows of nine picker slots, then the hotbar. */
        public ItemPickerMenu() {
            super(0, 54);
        }

        public void scrollTo(float position) {
        }
    }
}
