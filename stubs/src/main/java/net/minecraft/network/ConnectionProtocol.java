// Stand-in for the host (Minecraft): the phases of a connection.
package net.minecraft.network;

public enum ConnectionProtocol {
    LOGIN,
    CONFIGURATION,
    PLAY
}
