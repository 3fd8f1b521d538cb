/*
 * Assembles a replay keyframe as an ordered list of encoded clientbound game packets, mixing raw
 * packet bytes the recorder kept (login, respawn, sticky packets, chunk payloads with their
 * deltas) with packets synthesized from the live client's current state. build reads the Minecraft
 * singleton and binds the clientbound game protocol to the connection's registries. Every
 * synthesized packet passes through an Encoder lambda that encodes it at once and appends it to
 * the same list, so output order is exactly call order. Tab list comes before entities, vehicles
 * before passenger links, and objectives before display slots. Any RuntimeException discards the
 * whole keyframe and returns null.
 */
package dev.frameback.record;

import com.mojang.datafixers.util.Pair;

import dev.frameback.FramebackClient;
import dev.frameback.mixin.BossOverlayAccessor;
import dev.frameback.mixin.PlayerInfoUpdatePacketAccessor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Builds a {@link Keyframe} from the recorded {@link ChunkStore} entries and the game's current state.
 *
 * <p>Entity data doesn't need serialization here: {@code getNonDefaultValues()} hands back the
 * {@code DataValue} entries for an entity-data packet, and the same encoder then turns them into bytes.
 */
final class KeyframeBuilder {

    /** The recorder's retained raw packet state. */
    record Inputs(byte[] login, byte[] respawn, Map<Long, ChunkStore.Entry> chunks, List<byte[]> sticky) {}

    /**
     * Sink for synthesized packets; scoreboard receives the same sink that build uses, so its
     * packets land in the shared list in call order.
     */
    @FunctionalInterface
    private interface Encoder {
        void add(Packet<? super ClientGamePacketListener> packet);
    }

    private KeyframeBuilder() {}

    /**
     * Returns null when there is no connection, level, player or recorded login packet.
     * radiusChunks bounds chunks as a square of chunk coordinates, while entities are bounded by a
     * block distance one chunk wider.
     */
    static Keyframe build(Inputs in, long timeMs, int radiusChunks) {
        var mc = Minecraft.getInstance();
        var conn = mc.getConnection();
        var level = mc.level;
        var player = mc.player;
        if (conn == null || level == null || player == null || in.login == null) return null;

        try {
            // Binding to the connection's registry access gives the codec buffers that can write
            // registry-backed values such as item stacks and entity types.
            var protocol = GameProtocols.CLIENTBOUND_TEMPLATE
                    .bind(RegistryFriendlyByteBuf.decorator(conn.registryAccess()));
            var out = new ArrayList<byte[]>();
            // Each packet is encoded immediately, so raw recorded bytes and synthesized packets
            // interleave in the order they are added.
            Encoder enc = p -> out.add(encode(protocol, p));

            // 1. login, the last respawn if any, the retained session-level packets, then the
            //    chunk center, game mode, abilities and tab list
            out.add(in.login);
            // Respawn is optional and skipped when null; sticky packets go in as stored, after
            // login and respawn.
            if (in.respawn != null) out.add(in.respawn);
            out.addAll(in.sticky);
            // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives,
            // e.g. block 17 gives chunk 1 and block -1 gives chunk -1.
            enc.add(new ClientboundSetChunkCacheCenterPacket(player.getBlockX() >> 4, player.getBlockZ() >> 4));
            // Without a game mode controller the game-mode event is left out.
            if (mc.gameMode != null) {
                enc.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE,
                        mc.gameMode.getPlayerMode().getId()));
            }
            enc.add(new ClientboundPlayerAbilitiesPacket(player.getAbilities()));
            // Sent before any entity is spawned, so player entities added later already have
            // tab-list entries.
            enc.add(playerInfo(conn));

            // 2. chunks near the player + the mutations since each one's base
            var centerX = player.getBlockX() >> 4;
            var centerZ = player.getBlockZ() >> 4;
            // Inclusion test is per axis: with radius 4 and center (10, -3), chunk (14, -7) is
            // kept and (15, -3) is not. Each kept chunk's base bytes are followed directly by its
            // own deltas.
            in.chunks.forEach((key, entry) -> {
                if (Math.abs(ChunkPos.getX(key) - centerX) <= radiusChunks
                        && Math.abs(ChunkPos.getZ(key) - centerZ) <= radiusChunks) {
                    out.add(entry.chunk());
                    out.addAll(entry.deltas());
                }
            });

            // 3. other entities within one chunk beyond the radius
            var maxDist = (radiusChunks + 1) * 16.0;
            var spawned = new ArrayList<Entity>();
            for (var e : level.entitiesForRendering()) {
                // The local player is skipped here because section 4 restores it separately.
                if (e == player || e.distanceToSqr(player) > maxDist * maxDist) continue;
                enc.add(addEntity(e));
                // Only values that differ from defaults are sent; a null result means there is
                // nothing to send.
                var data = e.getEntityData().getNonDefaultValues();
                if (data != null) enc.add(new ClientboundSetEntityDataPacket(e.getId(), data));
                if (e instanceof LivingEntity living) {
                    var gear = new ArrayList<Pair<EquipmentSlot, ItemStack>>();
                    // Empty slots are left out, and an entity with no gear gets no equipment
                    // packet.
                    for (var slot : EquipmentSlot.values()) {
                        var stack = living.getItemBySlot(slot);
                        if (!stack.isEmpty()) gear.add(Pair.of(slot, stack.copy()));
                    }
                    if (!gear.isEmpty()) enc.add(new ClientboundSetEquipmentPacket(e.getId(), gear));
                    // Degrees are scaled to 256 steps per turn: 90 becomes 64, and 270 becomes
                    // 192, which the byte cast wraps to -64, the same angle.
                    enc.add(new ClientboundRotateHeadPacket(e,
                            (byte) Math.floor(living.getYHeadRot() * 256.0F / 360.0F)));
                }
                spawned.add(e);
            }
            // Passenger links are sent in a second pass so each in-range vehicle and rider has
            // already been added when the link is applied.
            for (var e : spawned) {
                if (!e.getPassengers().isEmpty()) enc.add(new ClientboundSetPassengersPacket(e));
            }

            // 4. local player: teleport, riding, metadata, inventory, attributes, health,
            //    experience and effects
            enc.add(new ClientboundPlayerPositionPacket(0, new PositionMoveRotation(
                    player.position(), player.getDeltaMovement(), player.getYRot(), player.getXRot()), Set.of()));
            if (!player.getPassengers().isEmpty()) enc.add(new ClientboundSetPassengersPacket(player));
            // Local player metadata uses the same non-default-only rule as other entities.
            var selfData = player.getEntityData().getNonDefaultValues();
            if (selfData != null) enc.add(new ClientboundSetEntityDataPacket(player.getId(), selfData));
            // Rebuilds the player's inventory menu from copies of every slot and the carried
            // stack, keeping the menu's container id and state id.
            enc.add(new ClientboundContainerSetContentPacket(player.inventoryMenu.containerId,
                    player.inventoryMenu.getStateId(), copyItems(player.inventoryMenu.getItems()),
                    player.inventoryMenu.getCarried().copy()));
            enc.add(new ClientboundSetHeldSlotPacket(player.getInventory().getSelectedSlot()));
            enc.add(new ClientboundUpdateAttributesPacket(player.getId(),
                    player.getAttributes().getSyncableAttributes()));
            enc.add(new ClientboundSetHealthPacket(player.getHealth(), player.getFoodData().getFoodLevel(),
                    player.getFoodData().getSaturationLevel()));
            enc.add(new ClientboundSetExperiencePacket(player.experienceProgress, player.totalExperience,
                    player.experienceLevel));
            // One packet per active effect on the local player.
            for (var effect : player.getActiveEffects()) {
                enc.add(new ClientboundUpdateMobEffectPacket(player.getId(), effect, false));
            }

            // 5. world-level state: weather + border
            if (level.getRainLevel(1) > 0) {
                // Weather packets are sent only when rain level is above zero, and the thunder
                // level is sent only inside that branch.
                enc.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.START_RAINING, 0));
                enc.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE,
                        level.getRainLevel(1)));
                enc.add(new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE,
                        level.getThunderLevel(1)));
            }
            // World border is always sent as a full initialization.
            enc.add(new ClientboundInitializeBorderPacket(level.getWorldBorder()));
            // Scoreboard: teams, objectives, scores, display slots — also full snapshots.
            scoreboard(level.getScoreboard(), enc);
            // Boss bars still on screen at the keyframe.
            for (var bar : ((BossOverlayAccessor) Minecraft.getInstance().gui.hud.getBossOverlay()).frameback$events().values()) {
                enc.add(ClientboundBossEventPacket.createAddPacket(bar));
            }

            // Time and the packet list together make the keyframe; the list order is the order of
            // the sections above.
            return new Keyframe(timeMs, out);
        } catch (RuntimeException e) {
            FramebackClient.LOGGER.warn("Frameback: couldn't build a keyframe", e);
            return null;
        }
    }

    /**
     * Encodes one packet with the bound protocol's codec into a fresh unpooled buffer and copies
     * out exactly the readable bytes. The buffer is released in finally even when encoding throws,
     * and the exception then reaches build's catch.
     */
    private static byte[] encode(ProtocolInfo<ClientGamePacketListener> protocol,
                                 Packet<? super ClientGamePacketListener> packet) {
        var buf = Unpooled.buffer();
        try {
            protocol.codec().encode(buf, packet);
            var bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            buf.release();
        }
    }

    /**
     * Builds one info packet covering every online player with all eight actions, so each entry
     * carries profile, listed flag, latency, game mode, display name, hat, list order and chat
     * session.
     */
    private static ClientboundPlayerInfoUpdatePacket playerInfo(ClientPacketListener conn) {
        var actions = EnumSet.of(
                ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                ClientboundPlayerInfoUpdatePacket.Action.INITIALIZE_CHAT,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_HAT,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LIST_ORDER,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME);
        var listed = conn.getListedOnlinePlayers();
        var entries = new ArrayList<ClientboundPlayerInfoUpdatePacket.Entry>();
        for (var info : conn.getOnlinePlayers()) {
            var chatSession = info.getChatSession();
            var id = info.getProfile().id();
            // The listed flag comes from membership in the connection's listed-player set; a
            // player without a chat session gets null chat data.
            entries.add(new ClientboundPlayerInfoUpdatePacket.Entry(id, info.getProfile(), listed.contains(info),
                    info.getLatency(), info.getGameMode(), info.getTabListDisplayName(), info.showHat(),
                    info.getTabListOrder(), chatSession == null ? null : chatSession.asData()));
        }
        // The constructor receives an empty list and the real entries are then written through the
        // accessor mixin.
        var pkt = new ClientboundPlayerInfoUpdatePacket(actions, List.of());
        ((PlayerInfoUpdatePacketAccessor) (Object) pkt).frameback$setEntries(entries);
        return pkt;
    }

    /**
     * Chooses the spawn packet's data value by type, first match winning: falling block gives its
     * block state id, hanging entity its 3D direction value, and a projectile with an owner the
     * owner's entity id; anything else gets 0.
     */
    private static ClientboundAddEntityPacket addEntity(Entity e) {
        int data = 0;
        if (e instanceof FallingBlockEntity falling) {
            data = Block.getId(falling.getBlockState());
        } else if (e instanceof HangingEntity hanging) {
            data = hanging.getDirection().get3DDataValue();
        } else if (e instanceof Projectile projectile && projectile.getOwner() != null) {
            data = projectile.getOwner().getId();
        }
        // Living entities report their head yaw; other entities reuse body yaw.
        var headYaw = e instanceof LivingEntity living ? (double) living.getYHeadRot() : e.getYRot();
        return new ClientboundAddEntityPacket(e.getId(), e.getUUID(),
                e.getX(), e.getY(), e.getZ(), e.getXRot(), e.getYRot(), e.getType(), data,
                e.getDeltaMovement(), headYaw);
    }

    /**
     * Returns a list of the same size, prefilled with empty stacks and then filled slot by slot
     * with copies of the input.
     */
    private static NonNullList<ItemStack> copyItems(List<ItemStack> items) {
        var copy = NonNullList.withSize(items.size(), ItemStack.EMPTY);
        for (int i = 0; i < items.size(); i++) copy.set(i, items.get(i).copy());
        return copy;
    }

    /**
     * Sends teams first, then each objective as an add (method 0) followed by its scores, and
     * display slots last so every slot points at an objective already sent.
     */
    private static void scoreboard(Scoreboard scoreboard, Encoder enc) {
        for (var team : scoreboard.getPlayerTeams()) {
            enc.add(ClientboundSetPlayerTeamPacket.createAddOrModifyPacket(team, true));
        }
        for (var objective : scoreboard.getObjectives()) {
            enc.add(new ClientboundSetObjectivePacket(objective, 0)); // METHOD_ADD
            for (var score : scoreboard.listPlayerScores(objective)) {
                // Missing display names and number formats become empty Optionals rather than
                // null.
                enc.add(new ClientboundSetScorePacket(score.owner(), objective.getName(), score.value(),
                        Optional.ofNullable(score.display()), Optional.ofNullable(score.numberFormatOverride())));
            }
        }
        for (var slot : DisplaySlot.values()) {
            var shown = scoreboard.getDisplayObjective(slot);
            // Slots with no objective shown are skipped.
            if (shown != null) enc.add(new ClientboundSetDisplayObjectivePacket(slot, shown));
        }
    }
}
