// Stand-in for the host (Minecraft): adds or updates tab list entries.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import dev.frameback.mixin.PlayerInfoUpdatePacketAccessor;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.level.GameType;

/** Implements PlayerInfoUpdatePacketAccessor, as the mod's accessor mixin makes the game's class do. */
public final class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener>, PlayerInfoUpdatePacketAccessor {
    private final EnumSet<Action> actions;
    private List<Entry> entries;

    @Override
    public void frameback$setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    @Override
    public PacketType<ClientboundPlayerInfoUpdatePacket> type() {
        return GamePacketTypes.CLIENTBOUND_PLAYER_INFO_UPDATE;
    }

    /**
     * Actions here are bare constants; in Minecraft each action carries the reader and writer for
     * its part of an entry.
     */
    public enum Action {
        ADD_PLAYER,
        INITIALIZE_CHAT,
        UPDATE_GAME_MODE,
        UPDATE_LISTED,
        UPDATE_LATENCY,
        UPDATE_DISPLAY_NAME,
        UPDATE_LIST_ORDER,
        UPDATE_HAT
    }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
            Component displayName, boolean showHat, int listOrder, RemoteChatSession.Data chatSession) {
    }
}
