package dev.frameback.mixin;

import dev.frameback.record.ServerPacks;

import java.net.URL;
import java.util.UUID;

import net.minecraft.client.resources.server.DownloadedPackSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link ServerPacks} when server resource packs are pushed and popped. The cleanup after a
 * disconnect is skipped while the packs are to be kept across replays.
 */
@Mixin(DownloadedPackSource.class)
public abstract class DownloadedPackSourceMixin {
    /**
     * At HEAD, ServerPacks hears of the push before the vanilla code runs.
     */
    @Inject(method = "pushPack", at = @At("HEAD"))
    private void frameback$push(UUID id, URL url, String hash, CallbackInfo ci) {
        ServerPacks.pushed(id, url, hash);
    }

    @Inject(method = "popPack", at = @At("HEAD"))
    private void frameback$pop(UUID id, CallbackInfo ci) {
        ServerPacks.popped(id);
    }

    @Inject(method = "popAll", at = @At("HEAD"))
    private void frameback$popAll(CallbackInfo ci) {
        ServerPacks.poppedAll();
    }

    /**
     * Cancelling skips the whole vanilla cleanup, so the pushed packs stay loaded.
     */
    @Inject(method = "cleanupAfterDisconnect", at = @At("HEAD"), cancellable = true)
    private void frameback$cleanup(CallbackInfo ci) {
        if (ServerPacks.keepAcrossReplays()) {
            ci.cancel();
            return;
        }
        // Otherwise forget every pushed pack and the replay's packs before the vanilla cleanup.
        ServerPacks.poppedAll();
        // Called after poppedAll, so both the pushed packs and the replay's packs are forgotten
        // before vanilla cleans up.
        ServerPacks.replayPacksCleared();
    }
}
