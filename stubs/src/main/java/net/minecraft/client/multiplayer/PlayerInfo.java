// Stand-in for the host (Minecraft): one player in the tab list of the current server.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private final GameType gameMode;

    public PlayerInfo(GameProfile profile, GameType gameMode) {
        this.profile = profile;
        this.gameMode = gameMode;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public int getLatency() {
        return 0;
    }

    /** The name shown in the tab list instead of the profile name: none. */
    public Component getTabListDisplayName() {
        return null;
    }

    public boolean showHat() {
        return true;
    }

    public int getTabListOrder() {
        return 0;
    }

    /** The player's chat session: none in the stand-in. */
    public RemoteChatSession getChatSession() {
        return null;
    }
}
