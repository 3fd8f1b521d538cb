// Stand-in for the host (Minecraft): another player's chat session; only its network form is read.
package net.minecraft.network.chat;

public class RemoteChatSession {
    public Data asData() {
        return new Data();
    }

    /** The session as sent in player info packets. */
    public record Data() {
    }
}
