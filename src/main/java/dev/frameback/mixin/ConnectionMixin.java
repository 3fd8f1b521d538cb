package dev.frameback.mixin;

import dev.frameback.record.FrameTap;
import dev.frameback.replay.ReplaySession;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Connection.class)
public abstract class ConnectionMixin {
    @Shadow
    private Channel channel;

    @Shadow
    public abstract PacketFlow getReceiving();

    // taps clientbound traffic just before the packet decoder (or, when there is
    // none, the config-phase decoder), once per pipeline and never on a
    // connection being created for a replay
    @Inject(method = "configurePacketHandler", at = @At("TAIL"))
    private void frameback$installTap(ChannelPipeline pipeline, CallbackInfo ci) {
        // There are three exits: the serverbound side, a pipeline that already carries the tap
        // because this can run again, and a connection being made for a replay.
        if (getReceiving() != PacketFlow.CLIENTBOUND || pipeline.get(FrameTap.NAME) != null
                || ReplaySession.creatingConnection) {
            return;
        }
        // If neither handler exists, no tap is added, because addBefore needs the named handler to
        // be present.
        String decoder = pipeline.get("decoder") != null ? "decoder" : "inbound_config";
        if (pipeline.get(decoder) != null) {
            // The fixed name is what both the duplicate check and markLogin look up.
            pipeline.addBefore(decoder, FrameTap.NAME, new FrameTap());
        }
    }

    // a replay connection reports itself as remote rather than in-memory
    @Inject(method = "isMemoryConnection", at = @At("HEAD"), cancellable = true)
    private void frameback$replayIsRemote(CallbackInfoReturnable<Boolean> cir) {
        // Only replay connections are overridden; all others keep the vanilla result.
        if (ReplaySession.isReplayConnection((Connection) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    // tells the tap when the clientbound side switches to the login protocol
    @Inject(method = "setupInboundProtocol", at = @At("HEAD"))
    private void frameback$onInboundProtocol(ProtocolInfo<?> protocol, PacketListener listener,
            CallbackInfo ci) {
        // The channel may still be null. The instanceof test checks both that the tap is present
        // and its type. HEAD tells the tap before the new protocol is set up.
        if (protocol.id() == ConnectionProtocol.LOGIN && getReceiving() == PacketFlow.CLIENTBOUND
                && channel != null && channel.pipeline().get(FrameTap.NAME) instanceof FrameTap tap) {
            tap.markLogin();
        }
    }
}
