// Stand-in for the host (Minecraft): play-phase packet kinds.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Many kinds here are typed only as PacketType of an unknown packet, whereas in Minecraft each
 * kind is typed by its own packet class; the builder below matches Minecraft's, which makes
 * clientbound kinds under the default namespace.
 */
public final class GamePacketTypes {
    // Kinds the mod only recognises by id.
    public static final PacketType<?> CLIENTBOUND_BLOCK_ENTITY_DATA = clientbound("block_entity_data");
    public static final PacketType<?> CLIENTBOUND_BLOCK_UPDATE = clientbound("block_update");
    public static final PacketType<?> CLIENTBOUND_BUNDLE_DELIMITER = clientbound("bundle_delimiter");
    public static final PacketType<?> CLIENTBOUND_FORGET_LEVEL_CHUNK = clientbound("forget_level_chunk");
    public static final PacketType<?> CLIENTBOUND_LEVEL_CHUNK_WITH_LIGHT = clientbound("level_chunk_with_light");
    public static final PacketType<?> CLIENTBOUND_LIGHT_UPDATE = clientbound("light_update");
    public static final PacketType<?> CLIENTBOUND_LOGIN = clientbound("login");
    public static final PacketType<?> CLIENTBOUND_OPEN_SCREEN = clientbound("open_screen");
    public static final PacketType<?> CLIENTBOUND_RESPAWN = clientbound("respawn");
    public static final PacketType<?> CLIENTBOUND_SECTION_BLOCKS_UPDATE = clientbound("section_blocks_update");
    public static final PacketType<?> CLIENTBOUND_SERVER_DATA = clientbound("server_data");
    public static final PacketType<?> CLIENTBOUND_SET_CHUNK_CACHE_RADIUS = clientbound("set_chunk_cache_radius");
    public static final PacketType<?> CLIENTBOUND_SET_DEFAULT_SPAWN_POSITION = clientbound("set_default_spawn_position");
    public static final PacketType<?> CLIENTBOUND_SET_SIMULATION_DISTANCE = clientbound("set_simulation_distance");
    public static final PacketType<?> CLIENTBOUND_SET_TIME = clientbound("set_time");
    public static final PacketType<?> CLIENTBOUND_START_CONFIGURATION = clientbound("start_configuration");
    public static final PacketType<?> CLIENTBOUND_TAB_LIST = clientbound("tab_list");
    public static final PacketType<?> CLIENTBOUND_TICKING_STEP = clientbound("ticking_step");

    // Kinds of the packets the mod builds or reads.
    public static final PacketType<ClientboundAddEntityPacket> CLIENTBOUND_ADD_ENTITY = clientbound("add_entity");
    public static final PacketType<ClientboundBossEventPacket> CLIENTBOUND_BOSS_EVENT = clientbound("boss_event");
    public static final PacketType<ClientboundContainerSetContentPacket> CLIENTBOUND_CONTAINER_SET_CONTENT =
            clientbound("container_set_content");
    public static final PacketType<ClientboundGameEventPacket> CLIENTBOUND_GAME_EVENT = clientbound("game_event");
    public static final PacketType<ClientboundInitializeBorderPacket> CLIENTBOUND_INITIALIZE_BORDER =
            clientbound("initialize_border");
    public static final PacketType<ClientboundPlayerAbilitiesPacket> CLIENTBOUND_PLAYER_ABILITIES =
            clientbound("player_abilities");
    public static final PacketType<ClientboundPlayerChatPacket> CLIENTBOUND_PLAYER_CHAT = clientbound("player_chat");
    public static final PacketType<ClientboundPlayerInfoUpdatePacket> CLIENTBOUND_PLAYER_INFO_UPDATE =
            clientbound("player_info_update");
    public static final PacketType<ClientboundPlayerPositionPacket> CLIENTBOUND_PLAYER_POSITION =
            clientbound("player_position");
    public static final PacketType<ClientboundRotateHeadPacket> CLIENTBOUND_ROTATE_HEAD = clientbound("rotate_head");
    public static final PacketType<ClientboundSetChunkCacheCenterPacket> CLIENTBOUND_SET_CHUNK_CACHE_CENTER =
            clientbound("set_chunk_cache_center");
    public static final PacketType<ClientboundSetDisplayObjectivePacket> CLIENTBOUND_SET_DISPLAY_OBJECTIVE =
            clientbound("set_display_objective");
    public static final PacketType<ClientboundSetEntityDataPacket> CLIENTBOUND_SET_ENTITY_DATA =
            clientbound("set_entity_data");
    public static final PacketType<ClientboundSetEquipmentPacket> CLIENTBOUND_SET_EQUIPMENT =
            clientbound("set_equipment");
    public static final PacketType<ClientboundSetExperiencePacket> CLIENTBOUND_SET_EXPERIENCE =
            clientbound("set_experience");
    public static final PacketType<ClientboundSetHealthPacket> CLIENTBOUND_SET_HEALTH = clientbound("set_health");
    public static final PacketType<ClientboundSetHeldSlotPacket> CLIENTBOUND_SET_HELD_SLOT =
            clientbound("set_held_slot");
    public static final PacketType<ClientboundSetObjectivePacket> CLIENTBOUND_SET_OBJECTIVE =
            clientbound("set_objective");
    public static final PacketType<ClientboundSetPassengersPacket> CLIENTBOUND_SET_PASSENGERS =
            clientbound("set_passengers");
    public static final PacketType<ClientboundSetPlayerTeamPacket> CLIENTBOUND_SET_PLAYER_TEAM =
            clientbound("set_player_team");
    public static final PacketType<ClientboundSetScorePacket> CLIENTBOUND_SET_SCORE = clientbound("set_score");
    public static final PacketType<ClientboundTickingStatePacket> CLIENTBOUND_TICKING_STATE =
            clientbound("ticking_state");
    public static final PacketType<ClientboundUpdateAttributesPacket> CLIENTBOUND_UPDATE_ATTRIBUTES =
            clientbound("update_attributes");
    public static final PacketType<ClientboundUpdateMobEffectPacket> CLIENTBOUND_UPDATE_MOB_EFFECT =
            clientbound("update_mob_effect");

    private GamePacketTypes() {}

    private static <T extends Packet<ClientGamePacketListener>> PacketType<T> clientbound(String name) {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace(name));
    }
}
