// Stand-in for the host (Minecraft): a packet kind, identified by its direction and id.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

public record PacketType<T extends Packet<?>>(PacketFlow flow, Identifier id) {
}
