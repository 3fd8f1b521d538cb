// Stand-in for the host (Minecraft): server resource packs pushed to the client. Nothing is downloaded.
package net.minecraft.client.resources.server;

import java.net.URL;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class DownloadedPackSource {
    public DownloadedPackSource() {
    }

    public void pushPack(UUID id, URL url, String hash) {
    }

    public void popPack(UUID id) {
    }

    public void popAll() {
    }

    public void allowServerPacks() {
    }

    public void cleanupAfterDisconnect() {
    }

    /** Completes once the pack has been handled; the stand-in loads nothing, so at once. */
    public CompletableFuture<Void> waitForPackFeedback(UUID id) {
        return CompletableFuture.completedFuture(null);
    }
}
