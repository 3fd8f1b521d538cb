// Stand-in for the host (Minecraft): the screen shown after losing a connection.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    public DisconnectedScreen() {
        super(Component.literal("Disconnected"));
    }
}
