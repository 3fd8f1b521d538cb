// Stand-in for the host (Minecraft): the client's listener for configuration-phase packets.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientConfigurationPacketListener extends ClientCommonPacketListener {
}
