/*
 * Holds one clip's metadata in public mutable fields. formatVersion starts at ClipFormat.VERSION,
 * and each server pack is kept as an id, url and hash string.
 */
package dev.frameback.clip;

import java.util.List;

/** Clip metadata. */
public final class ClipMeta {
    public int formatVersion = ClipFormat.VERSION;
    public String minecraftVersion;
    public long createdAt;
    public String server;
    public String playerName;
    public String playerUuid;
    public long startOffsetMs;
    public long durationMs;
    /** Whether hitboxes were on while recording. */
    public Boolean hitboxes;
    public Boolean recording;
    public List<ServerPack> serverPacks;

    public static final class ServerPack {
        public String id;
        public String url;
        public String hash;
    }
}
