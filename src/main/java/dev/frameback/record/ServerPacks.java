package dev.frameback.record;

import dev.frameback.FramebackClient;
import dev.frameback.clip.ClipMeta;
import dev.frameback.edit.TimelineScreen;
import dev.frameback.export.MontageExport;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.server.packs.repository.PackSource;

/**
 * The server's current resource packs, from recording (so clips show what the player saw).
 * Pushed packs are remembered; a later pop/pop-all forgets them.
 */
public final class ServerPacks {

    /**
     * Keyed by pack id, so pushing the same id again replaces its entry while keeping its
     * position.
     */
    private static final Map<UUID, ClipMeta.ServerPack> active = new LinkedHashMap<>();
    private static boolean applying;

    private ServerPacks() {
    }

    public static void pushed(UUID id, URL url, String hash) {
        // applying is set while replay code pushes or pops packs itself, so those calls leave the
        // recorded set alone.
        if (applying) return; // ours, pushed for a replay
        var p = new ClipMeta.ServerPack();
        p.id = id.toString();
        p.url = url.toString();
        p.hash = hash;
        active.put(id, p);
    }

    public static void popped(UUID id) {
        if (!applying) active.remove(id);
    }

    public static void poppedAll() {
        if (!applying) active.clear();
    }

    /** The packs to store in a new clip, if the game currently shows a server pack. */
    public static List<ClipMeta.ServerPack> forClip() {
        // Returns null rather than an empty list when nothing is stored.
        if (active.isEmpty()) return null;
        // Packs pushed but not currently shown from a server source are not stored.
        boolean shown = Minecraft.getInstance().getResourcePackRepository().getSelectedPacks().stream()
            .anyMatch(p -> p.getPackSource() == PackSource.SERVER);
        return shown ? new ArrayList<>(active.values()) : null;
    }

    // --- replay side ---

    private static final List<String> applied = new ArrayList<>(); // hashes/urls currently pushed for a replay
    private static boolean keepForNext;

    /** Keep loaded packs across replays while the timeline editor or a montage export works with the level. */
    public static boolean keepAcrossReplays() {
        return !applied.isEmpty() && (keepForNext || TimelineScreen.keepsScreen()
            || MontageExport.running());
    }

    /** Keep the loaded packs for the next replay too. */
    public static void keepForNextReplay() {
        keepForNext = true;
    }

    /** The game dropped the pushed packs on its own: forget ours. */
    public static void replayPacksCleared() {
        applied.clear();
    }

    /** Push the clip's packs for a replay; the future completes once the game reports on each of them. */
    public static CompletableFuture<Void> apply(List<ClipMeta.ServerPack> packs) {
        // The keep flag lasts for one replay only.
        keepForNext = false;
        DownloadedPackSource source = Minecraft.getInstance().getDownloadedPackSource();
        List<String> wanted = new ArrayList<>();
        // A pack is identified by its hash, or by its URL when there is no hash; order matters for
        // the comparison below.
        if (packs != null) for (var p : packs) wanted.add(p.hash != null && !p.hash.isEmpty() ? p.hash : p.url);
        // The same list as already loaded skips reloading; two empty lists complete at once.
        if (wanted.equals(applied)) return CompletableFuture.completedFuture(null);
        if (!applied.isEmpty()) {
            applying = true;
            try { source.popAll(); } finally { applying = false; }
            applied.clear();
        }
        if (packs == null || packs.isEmpty()) return CompletableFuture.completedFuture(null);
        // Recorded even if some pushes below fail.
        applied.addAll(wanted);

        List<CompletableFuture<Void>> waits = new ArrayList<>();
        applying = true;
        try {
            source.allowServerPacks(); // the option may be off
            for (var p : packs) {
                try {
                    UUID id = UUID.fromString(p.id);
                    // Registered before the push so early feedback isn't missed; a failed pack
                    // completes as null instead of failing the whole wait.
                    waits.add(source.waitForPackFeedback(id).exceptionally(e -> null));
                    source.pushPack(id, URI.create(p.url).toURL(), p.hash);
                } catch (Exception e) {
                    FramebackClient.LOGGER.warn("Frameback: couldn't load the clip's server pack {}", p.url, e);
                }
            }
        } finally {
            applying = false;
        }
        FramebackClient.LOGGER.info("Frameback: loading {} server resource pack(s) for the replay", waits.size());
        return CompletableFuture.allOf(waits.toArray(CompletableFuture[]::new));
    }
}
