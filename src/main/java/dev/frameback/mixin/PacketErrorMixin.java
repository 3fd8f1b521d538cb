/*
 * Hooks the common client listener's error handler and checks its connection at the start; outside
 * a replay the normal handling runs untouched.
 */
package dev.frameback.mixin;

import dev.frameback.FramebackClient;
import dev.frameback.replay.ReplaySession;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A replayed packet that fails to apply shouldn't end the replay: on a replay
 * connection the error is logged and the packet skipped.
 */
@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class PacketErrorMixin {
    @Shadow
    @Final
    protected Connection connection;

    @Inject(method = "onPacketError", at = @At("HEAD"), cancellable = true)
    private void frameback$skipInReplay(Packet<?> packet, Exception error, CallbackInfo ci) {
        if (!ReplaySession.isReplayConnection(connection)) {
            return;
        }
        // Logs the packet type and the exception's string form, not its stack trace.
        FramebackClient.LOGGER.warn("Frameback: replay skipped a packet it couldn't apply ({}): {}",
            packet.type(), error.toString());
        // Cancelling at the head skips the handler's own error handling for this packet.
        ci.cancel();
    }
}
