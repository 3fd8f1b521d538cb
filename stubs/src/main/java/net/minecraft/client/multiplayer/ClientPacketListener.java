// Stand-in for the host (Minecraft): the client's play connection: its registries, players and features.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener extends ClientCommonPacketListenerImpl implements ClientGamePacketListener {
    private final RegistryAccess registryAccess;
    private final FeatureFlagSet enabledFeatures;
    private final List<PlayerInfo> onlinePlayers = new ArrayList<>();

    public ClientPacketListener(Connection connection, RegistryAccess registryAccess, FeatureFlagSet enabledFeatures) {
        super(connection);
        this.registryAccess = registryAccess;
        this.enabledFeatures = enabledFeatures;
    }

    public Connection getConnection() {
        return connection;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    /** Every player the server reported; the host adds them. */
    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }

    /** The players shown in the tab list: all of them here. */
    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return onlinePlayers;
    }

    /** Sends a chat message; the stand-in sends nothing. */
    public void sendChat(String message) {
    }

    /** Shows a player's chat message; the stand-in shows nothing. */
    public void handlePlayerChat(ClientboundPlayerChatPacket packet) {
    }
}
