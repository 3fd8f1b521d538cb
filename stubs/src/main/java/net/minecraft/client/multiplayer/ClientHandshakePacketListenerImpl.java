// Stand-in for the host (Minecraft): the client side of the login handshake. It handles no packets itself.
package net.minecraft.client.multiplayer;

import java.time.Duration;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientLoginPacketListener;

public class ClientHandshakePacketListenerImpl implements ClientLoginPacketListener {
    /**
     * The last parameter is a state carried over from a transfer between servers; its type is
     * not known to the stand-in, and callers pass null.
     */
    public ClientHandshakePacketListenerImpl(Connection connection, Minecraft minecraft, ServerData serverData,
            Screen parent, boolean newWorld, Duration worldLoadDuration, Consumer<Component> updateStatus,
            LevelLoadTracker levelLoadTracker, Object transferState) {
    }
}
