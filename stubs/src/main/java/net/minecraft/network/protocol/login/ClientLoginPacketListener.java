// Stand-in for the host (Minecraft): the client's listener for login-phase packets.
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;

public interface ClientLoginPacketListener extends PacketListener {
}
