// Stand-in for the host (Minecraft): the game's built-in registries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

public final class BuiltInRegistries {
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = creativeModeTabs();

    private BuiltInRegistries() {}

    private static Registry<CreativeModeTab> creativeModeTabs() {
        MappedRegistry<CreativeModeTab> registry = new MappedRegistry<>("minecraft:creative_mode_tab");
        // Only the combat tab is registered; Minecraft registers every creative tab.
        registry.register(CreativeModeTabs.COMBAT, new CreativeModeTab());
        return registry.freeze();
    }
}
