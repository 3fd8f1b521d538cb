// Stand-in for the host (Minecraft): the client's listener for packets shared by configuration and play.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ClientCommonPacketListener extends PacketListener {
}
