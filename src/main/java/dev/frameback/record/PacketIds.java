/*
 * Resolves the numeric wire ids the recorder compares against. The static initializer lists each
 * protocol template once, maps every PacketType to its id, and then picks out the types it needs.
 * Ids are numbered separately per protocol phase and direction, so each constant is looked up in
 * the map of the phase it belongs to. of() reads the id out of an encoded frame so callers can
 * test it against these constants and sets.
 */
package dev.frameback.record;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.CommonPacketTypes;
import net.minecraft.network.protocol.configuration.ConfigurationPacketTypes;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.cookie.CookiePacketTypes;
import net.minecraft.network.protocol.game.GamePacketTypes;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.network.protocol.login.LoginPacketTypes;
import net.minecraft.network.protocol.login.LoginProtocols;

/** Every wire id the recorder needs, resolved once from the protocol templates. */
public final class PacketIds {
    private PacketIds() {}

    /**
     * Each id is unboxed from a map lookup, so a type missing from its template would make get
     * return null and throw during class initialization.
     */
    public static final int LOGIN_FINISHED;
    public static final int FINISH_CONFIGURATION;
    public static final int REGISTRY_DATA;
    public static final int SELECT_KNOWN_PACKS;
    public static final int CONFIG_UPDATE_TAGS;
    public static final int PLAY_UPDATE_TAGS;
    public static final int START_CONFIGURATION;
    public static final int GAME_LOGIN;
    public static final int RESPAWN;
    public static final int BUNDLE_DELIMITER;
    public static final int CHUNK_WITH_LIGHT;
    public static final int FORGET_CHUNK;
    public static final int BLOCK_UPDATE;
    public static final int SECTION_BLOCKS_UPDATE;
    public static final int BLOCK_ENTITY_DATA;
    public static final int LIGHT_UPDATE;
    public static final int OPEN_SCREEN;

    /** Configuration packets skipped on replay. */
    public static final Set<Integer> REPLAY_SKIP_CONFIG;
    /** Play packets skipped on replay. */
    public static final Set<Integer> REPLAY_SKIP_PLAY;

    // Serverbound handshake ids.
    public static final int SB_LOGIN_HELLO;
    /**
     * Serverbound ids come from the serverbound templates, which number their packets
     * independently of the clientbound ones.
     */
    public static final int SB_LOGIN_ACKNOWLEDGED;
    public static final int SB_FINISH_CONFIGURATION;

    /** Play packets treated as sticky state. */
    public static final Set<Integer> STICKY;

    static {
        // One map per clientbound phase, because the same PacketType can carry a different id in
        // each phase.
        var login = ids(LoginProtocols.CLIENTBOUND_TEMPLATE);
        var config = ids(ConfigurationProtocols.CLIENTBOUND_TEMPLATE);
        var play = ids(GameProtocols.CLIENTBOUND_TEMPLATE);

        // Only the login-finished id is taken from the clientbound login map.
        LOGIN_FINISHED = login.get(LoginPacketTypes.CLIENTBOUND_LOGIN_FINISHED);
        FINISH_CONFIGURATION = config.get(ConfigurationPacketTypes.CLIENTBOUND_FINISH_CONFIGURATION);
        REGISTRY_DATA = config.get(ConfigurationPacketTypes.CLIENTBOUND_REGISTRY_DATA);
        SELECT_KNOWN_PACKS = config.get(ConfigurationPacketTypes.CLIENTBOUND_SELECT_KNOWN_PACKS);
        // The update-tags type is shared by configuration and play, so it is resolved twice, once
        // in each phase's numbering.
        CONFIG_UPDATE_TAGS = config.get(CommonPacketTypes.CLIENTBOUND_UPDATE_TAGS);
        PLAY_UPDATE_TAGS = play.get(CommonPacketTypes.CLIENTBOUND_UPDATE_TAGS);

        START_CONFIGURATION = play.get(GamePacketTypes.CLIENTBOUND_START_CONFIGURATION);
        GAME_LOGIN = play.get(GamePacketTypes.CLIENTBOUND_LOGIN);
        RESPAWN = play.get(GamePacketTypes.CLIENTBOUND_RESPAWN);
        BUNDLE_DELIMITER = play.get(GamePacketTypes.CLIENTBOUND_BUNDLE_DELIMITER);
        CHUNK_WITH_LIGHT = play.get(GamePacketTypes.CLIENTBOUND_LEVEL_CHUNK_WITH_LIGHT);
        FORGET_CHUNK = play.get(GamePacketTypes.CLIENTBOUND_FORGET_LEVEL_CHUNK);
        BLOCK_UPDATE = play.get(GamePacketTypes.CLIENTBOUND_BLOCK_UPDATE);
        SECTION_BLOCKS_UPDATE = play.get(GamePacketTypes.CLIENTBOUND_SECTION_BLOCKS_UPDATE);
        BLOCK_ENTITY_DATA = play.get(GamePacketTypes.CLIENTBOUND_BLOCK_ENTITY_DATA);
        LIGHT_UPDATE = play.get(GamePacketTypes.CLIENTBOUND_LIGHT_UPDATE);
        OPEN_SCREEN = play.get(GamePacketTypes.CLIENTBOUND_OPEN_SCREEN);

        // Set.of rejects duplicate and null elements, so two listed types sharing an id within a
        // phase would fail class initialization.
        REPLAY_SKIP_CONFIG = Set.of(
            config.get(ConfigurationPacketTypes.CLIENTBOUND_CODE_OF_CONDUCT),
            config.get(CommonPacketTypes.CLIENTBOUND_DISCONNECT),
            config.get(CommonPacketTypes.CLIENTBOUND_RESOURCE_PACK_PUSH),
            config.get(CommonPacketTypes.CLIENTBOUND_RESOURCE_PACK_POP),
            config.get(CommonPacketTypes.CLIENTBOUND_TRANSFER),
            config.get(CommonPacketTypes.CLIENTBOUND_STORE_COOKIE),
            config.get(CookiePacketTypes.CLIENTBOUND_COOKIE_REQUEST)
        );
        // The ticking state and ticking step ids appear both in this set and in STICKY.
        REPLAY_SKIP_PLAY = Set.of(
            play.get(CommonPacketTypes.CLIENTBOUND_DISCONNECT),
            play.get(CommonPacketTypes.CLIENTBOUND_RESOURCE_PACK_PUSH),
            play.get(CommonPacketTypes.CLIENTBOUND_RESOURCE_PACK_POP),
            play.get(CommonPacketTypes.CLIENTBOUND_TRANSFER),
            play.get(CommonPacketTypes.CLIENTBOUND_STORE_COOKIE),
            play.get(CookiePacketTypes.CLIENTBOUND_COOKIE_REQUEST),
            play.get(GamePacketTypes.CLIENTBOUND_TICKING_STATE),
            play.get(GamePacketTypes.CLIENTBOUND_TICKING_STEP)
        );

        var serverbound = ids(LoginProtocols.SERVERBOUND_TEMPLATE);
        SB_LOGIN_HELLO = serverbound.get(LoginPacketTypes.SERVERBOUND_HELLO);
        SB_LOGIN_ACKNOWLEDGED = serverbound.get(LoginPacketTypes.SERVERBOUND_LOGIN_ACKNOWLEDGED);
        // The lookup is chained directly because only this one serverbound configuration id is
        // needed.
        SB_FINISH_CONFIGURATION = ids(ConfigurationProtocols.SERVERBOUND_TEMPLATE)
            .get(ConfigurationPacketTypes.SERVERBOUND_FINISH_CONFIGURATION);

        // All of these ids come from the play map, so they only match frames from the play phase.
        STICKY = Set.of(
            play.get(GamePacketTypes.CLIENTBOUND_SET_TIME),
            play.get(GamePacketTypes.CLIENTBOUND_TAB_LIST),
            play.get(GamePacketTypes.CLIENTBOUND_SET_DEFAULT_SPAWN_POSITION),
            play.get(GamePacketTypes.CLIENTBOUND_SERVER_DATA),
            play.get(GamePacketTypes.CLIENTBOUND_SET_SIMULATION_DISTANCE),
            play.get(GamePacketTypes.CLIENTBOUND_SET_CHUNK_CACHE_RADIUS),
            play.get(GamePacketTypes.CLIENTBOUND_TICKING_STATE),
            play.get(GamePacketTypes.CLIENTBOUND_TICKING_STEP),
            play.get(CommonPacketTypes.CLIENTBOUND_UPDATE_TAGS)
        );
    }

    /** The packet id an encoded frame carries. */
    public static int of(byte[] frame) {
        return Bytes.packetId(frame);
    }

    /**
     * Builds the type-to-id map by letting listPackets report each pair; if a type were reported
     * twice, the later id would replace the earlier one.
     */
    private static Map<PacketType<?>, Integer> ids(ProtocolInfo.DetailsProvider protocol) {
        Map<PacketType<?>, Integer> map = new HashMap<>();
        protocol.details().listPackets((type, id) -> map.put(type, id));
        return map;
    }
}
