// Stand-in for the host (Minecraft): the play phase's clientbound packet table.
package net.minecraft.network.protocol.game;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.ProtocolTable;
import net.minecraft.network.protocol.common.CommonPacketTypes;
import net.minecraft.network.protocol.cookie.CookiePacketTypes;

public final class GameProtocols {
    /**
     * Only these kinds are listed, with no codecs attached; Minecraft's clientbound play protocol
     * registers many more, such as keep-alive, custom payload, system chat, entity removal and
     * entity motion, and builds each with a codec that reads and writes it.
     */
    public static final ProtocolInfo.Unbound<ClientGamePacketListener, RegistryFriendlyByteBuf> CLIENTBOUND_TEMPLATE =
            new ProtocolTable<>(ConnectionProtocol.PLAY, PacketFlow.CLIENTBOUND,
                    GamePacketTypes.CLIENTBOUND_BUNDLE_DELIMITER,
                    GamePacketTypes.CLIENTBOUND_ADD_ENTITY,
                    GamePacketTypes.CLIENTBOUND_BLOCK_ENTITY_DATA,
                    GamePacketTypes.CLIENTBOUND_BLOCK_UPDATE,
                    GamePacketTypes.CLIENTBOUND_BOSS_EVENT,
                    GamePacketTypes.CLIENTBOUND_CONTAINER_SET_CONTENT,
                    CookiePacketTypes.CLIENTBOUND_COOKIE_REQUEST,
                    CommonPacketTypes.CLIENTBOUND_DISCONNECT,
                    GamePacketTypes.CLIENTBOUND_FORGET_LEVEL_CHUNK,
                    GamePacketTypes.CLIENTBOUND_GAME_EVENT,
                    GamePacketTypes.CLIENTBOUND_INITIALIZE_BORDER,
                    GamePacketTypes.CLIENTBOUND_LEVEL_CHUNK_WITH_LIGHT,
                    GamePacketTypes.CLIENTBOUND_LIGHT_UPDATE,
                    GamePacketTypes.CLIENTBOUND_LOGIN,
                    GamePacketTypes.CLIENTBOUND_OPEN_SCREEN,
                    GamePacketTypes.CLIENTBOUND_PLAYER_ABILITIES,
                    GamePacketTypes.CLIENTBOUND_PLAYER_CHAT,
                    GamePacketTypes.CLIENTBOUND_PLAYER_INFO_UPDATE,
                    GamePacketTypes.CLIENTBOUND_PLAYER_POSITION,
                    CommonPacketTypes.CLIENTBOUND_RESOURCE_PACK_POP,
                    CommonPacketTypes.CLIENTBOUND_RESOURCE_PACK_PUSH,
                    GamePacketTypes.CLIENTBOUND_RESPAWN,
                    GamePacketTypes.CLIENTBOUND_ROTATE_HEAD,
                    GamePacketTypes.CLIENTBOUND_SECTION_BLOCKS_UPDATE,
                    GamePacketTypes.CLIENTBOUND_SERVER_DATA,
                    GamePacketTypes.CLIENTBOUND_SET_CHUNK_CACHE_CENTER,
                    GamePacketTypes.CLIENTBOUND_SET_CHUNK_CACHE_RADIUS,
                    GamePacketTypes.CLIENTBOUND_SET_DEFAULT_SPAWN_POSITION,
                    GamePacketTypes.CLIENTBOUND_SET_DISPLAY_OBJECTIVE,
                    GamePacketTypes.CLIENTBOUND_SET_ENTITY_DATA,
                    GamePacketTypes.CLIENTBOUND_SET_EQUIPMENT,
                    GamePacketTypes.CLIENTBOUND_SET_EXPERIENCE,
                    GamePacketTypes.CLIENTBOUND_SET_HEALTH,
                    GamePacketTypes.CLIENTBOUND_SET_HELD_SLOT,
                    GamePacketTypes.CLIENTBOUND_SET_OBJECTIVE,
                    GamePacketTypes.CLIENTBOUND_SET_PASSENGERS,
                    GamePacketTypes.CLIENTBOUND_SET_PLAYER_TEAM,
                    GamePacketTypes.CLIENTBOUND_SET_SCORE,
                    GamePacketTypes.CLIENTBOUND_SET_SIMULATION_DISTANCE,
                    GamePacketTypes.CLIENTBOUND_SET_TIME,
                    GamePacketTypes.CLIENTBOUND_START_CONFIGURATION,
                    CommonPacketTypes.CLIENTBOUND_STORE_COOKIE,
                    GamePacketTypes.CLIENTBOUND_TAB_LIST,
                    GamePacketTypes.CLIENTBOUND_TICKING_STATE,
                    GamePacketTypes.CLIENTBOUND_TICKING_STEP,
                    CommonPacketTypes.CLIENTBOUND_TRANSFER,
                    GamePacketTypes.CLIENTBOUND_UPDATE_ATTRIBUTES,
                    GamePacketTypes.CLIENTBOUND_UPDATE_MOB_EFFECT,
                    CommonPacketTypes.CLIENTBOUND_UPDATE_TAGS);

    private GameProtocols() {}
}
