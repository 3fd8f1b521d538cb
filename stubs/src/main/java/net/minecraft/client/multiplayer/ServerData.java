// Stand-in for the host (Minecraft): a multiplayer server entry (name and address).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }

    /** Whether to use the server's resource packs; the stand-in downloads none, so it keeps nothing. */
    public void setResourcePackStatus(ServerPackStatus status) {
    }

    /** Whether the server's resource packs are used. */
    public enum ServerPackStatus {
        ENABLED
    }
}
