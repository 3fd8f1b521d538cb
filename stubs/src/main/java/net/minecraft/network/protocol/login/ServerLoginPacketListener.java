// Stand-in for the host (Minecraft): the server's listener for login-phase packets.
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;

public interface ServerLoginPacketListener extends PacketListener {
}
