// Stand-in for the host (Minecraft): the screen that connects to a server (no connection is made here).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
    }

    /**
     * Shows the connecting screen. {@code transferState} stands for the host's server-transfer
     * state, which callers pass as null.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address,
                                       ServerData data, boolean quickPlay, Object transferState) {
        minecraft.gui.setScreen(new ConnectScreen(parent));
    }
}
