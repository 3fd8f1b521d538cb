// Stand-in for the host (Minecraft): a game state change such as weather or game mode.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type START_RAINING = new Type();
    public static final Type CHANGE_GAME_MODE = new Type();
    public static final Type RAIN_LEVEL_CHANGE = new Type();
    public static final Type THUNDER_LEVEL_CHANGE = new Type();
    public static final Type LEVEL_CHUNKS_LOAD_START = new Type();

    @Override
    public PacketType<ClientboundGameEventPacket> type() {
        return GamePacketTypes.CLIENTBOUND_GAME_EVENT;
    }

    /** A kind of game event; the constants above are compared by identity. */
    public static final class Type {
    }
}
