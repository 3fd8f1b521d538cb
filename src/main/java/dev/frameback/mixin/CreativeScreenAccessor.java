/*
 * Gives outside code the creative screen's static selected tab, read and write access to its
 * scroll offset, and a way to call its tab selection.
 */
package dev.frameback.mixin;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeScreenAccessor {
    @Accessor("selectedTab")
    static CreativeModeTab frameback$selectedTab() {
        // Mixin supplies this body, so the throw is never meant to run.
        throw new AssertionError();
    }

    @Accessor("scrollOffs")
    float frameback$scroll();

    @Accessor("scrollOffs")
    void frameback$setScroll(float scroll);

    @Invoker("selectTab")
    void frameback$selectTab(CreativeModeTab tab);
}
