// Stand-in for the host (Minecraft): a screen showing a single message.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {
    public GenericMessageScreen() {
        super(Component.literal(""));
    }
}
