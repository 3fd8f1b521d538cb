// Stand-in for the host (Minecraft): an open menu's slots and the stack on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class AbstractContainerMenu {
    public final int containerId;
    public final NonNullList<Slot> slots;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    public AbstractContainerMenu() {
        this(0, 0);
    }

    /** A menu with the given number of empty slots. */
    public AbstractContainerMenu(int containerId, int slotCount) {
        this.containerId = containerId;
        this.slots = NonNullList.withSize(slotCount, new Slot());
        for (int i = 0; i < slotCount; i++) {
            slots.set(i, new Slot());
        }
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    public int getStateId() {
        return stateId;
    }

    /** The stacks of every slot, in slot order. */
    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.withSize(slots.size(), ItemStack.EMPTY);
        for (int i = 0; i < slots.size(); i++) {
            items.set(i, slots.get(i).getItem());
        }
        return items;
    }
}
