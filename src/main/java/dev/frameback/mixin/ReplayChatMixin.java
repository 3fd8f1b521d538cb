package dev.frameback.mixin;

import dev.frameback.replay.ReplaySession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On a replay connection, player chat is shown as a system message decorated
 * with its chat type instead of going through the vanilla handler.
 */
@Mixin(ClientPacketListener.class)
public abstract class ReplayChatMixin {
    @Inject(method = "handlePlayerChat", at = @At("HEAD"), cancellable = true)
    private void frameback$replayChat(ClientboundPlayerChatPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Calls off the client thread, or on other connections, fall through to the vanilla
        // handler untouched.
        if (!mc.isSameThread() || !ReplaySession.isReplayConnection(((ClientPacketListener) (Object) this)
                .getConnection())) {
            return;
        }
        // the unsigned content when there is one, else the plain body
        Component content = packet.unsignedContent() != null
            ? packet.unsignedContent()
            : Component.literal(packet.body().content());
        // The false flag shows the message in the chat area rather than as an overlay.
        mc.gui.chatListener().handleSystemMessage(
            packet.chatType().decorate(content), false);
        // Cancelling skips the vanilla player-chat handling for this packet.
        ci.cancel();
    }
}
