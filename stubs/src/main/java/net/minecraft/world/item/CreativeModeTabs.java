// Stand-in for the host (Minecraft): the names of the built-in creative tabs.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class CreativeModeTabs {
    public static final Identifier COMBAT = Identifier.withDefaultNamespace("combat");

    private CreativeModeTabs() {}
}
