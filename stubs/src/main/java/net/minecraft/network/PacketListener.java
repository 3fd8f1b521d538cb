// Stand-in for the host (Minecraft): the receiver of one protocol phase's packets.
package net.minecraft.network;

public interface PacketListener {
}
