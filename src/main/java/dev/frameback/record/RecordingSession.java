package dev.frameback.record;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;

/**
 * In-memory rolling buffer of the recorded connection.
 */
public final class RecordingSession {

    /** Time between keyframes, so each clip carries just a few of them. */
    static final long KEYFRAME_INTERVAL_MS = 5000;

    /**
     * Reference point for now(), so all timestamps in the session are monotonic milliseconds since
     * construction.
     */
    private final long startNanos = System.nanoTime();
    private final String serverName;

    // Configuration snapshot (replaced each time configuration completes)
    private List<byte[]> pendingConfig = new ArrayList<>();
    /**
     * Empty until the first enterPlay, so a clip cut before that carries no configuration frames.
     */
    private List<byte[]> config = List.of();
    // Registry data ever seen this session. A server may not resend every registry on a later
    // configuration, so the missing ones are replayed into every clip; a fresh copy in the same
    // session replaces the older one.
    private final Map<String, byte[]> registries = new LinkedHashMap<>();
    private byte[] knownPacks, tags; // the last seen known-packs and update-tags packets
    private boolean configHasTags; // whether the clip's configuration already carries update-tags
    // Most recent life
    private byte[] login;
    private byte[] respawn;
    /**
     * Keyed by packet id, so only the latest frame of each sticky kind is kept.
     */
    private final Map<Integer, byte[]> sticky = new HashMap<>();
    private final ChunkStore chunks = new ChunkStore();
    private boolean inBundle;
    private boolean playing;
    // Whether new segments are kept. Turning this off wipes the buffer.
    private volatile boolean capturing = true;

    // Rolling segments (oldest first)
    private final List<Segment> segments = new ArrayList<>();

    // Player camera samples (same rolling window)
    final SelfTrack self = new SelfTrack();

    RecordingSession(String serverName) {
        this.serverName = serverName;
    }

    public String serverName() {
        return serverName;
    }

    public long now() {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }

    public boolean capturing() {
        return capturing;
    }

    /** Start or stop keeping new segments. Either way the buffer is wiped. */
    synchronized void setCapturing(boolean on) {
        // Setting the current value again is a no-op, so it never wipes the buffer.
        if (on == capturing) return;
        capturing = on;
        segments.clear();
        // Long.MAX_VALUE as the cutoff drops every camera sample.
        self.trimBefore(Long.MAX_VALUE);
        if (on && playing) {
            long t = now();
            // Without a login there is no state to build a keyframe from, so capture resumes with
            // a join-start segment, as at entering play.
            if (login == null) segments.add(new Segment(t, Keyframe.joinStart(t))); else startSegment(t);
        }
    }

    /** Whether the connection is in the play phase rather than configuration. */
    public synchronized boolean isPlaying() {
        return playing;
    }

    // --- configuration phase ---

    synchronized void configFrame(byte[] frame) {
        pendingConfig.add(frame);
    }

    synchronized void enterPlay() {
        // Registries are backfilled before the snapshot is frozen, and the next configuration
        // starts from an empty pending list.
        config = List.copyOf(withEarlierRegistries(pendingConfig));
        pendingConfig = new ArrayList<>();
        // A new play phase starts a new life, so all per-life state and the buffer are reset.
        login = null;
        respawn = null;
        sticky.clear();
        chunks.clear();
        inBundle = false;
        segments.clear();
        // While capturing, segments is never empty from here on; playFrame appends only to a
        // non-empty list.
        if (capturing) segments.add(new Segment(now(), Keyframe.joinStart(now())));
        playing = true;
    }

    /**
     * Backfill registry data from earlier in the session. Every recording carries the latest copy
     * of each registry it has ever seen that the server didn't resend, placed after the server's
     * frames.
     */
    private List<byte[]> withEarlierRegistries(List<byte[]> frames) {
        if (Boolean.getBoolean("frameback.dev.dropTags"))
            frames = frames.stream().map(f -> Bytes.packetId(f) == PacketIds.CONFIG_UPDATE_TAGS ? devDropSomeTags(f) : f).toList();
        Set<String> sent = new HashSet<>();
        boolean packs = false;
        boolean hasTags = false;
        for (byte[] f : frames) {
            int id = Bytes.packetId(f);
            if (id == PacketIds.REGISTRY_DATA) {
                String key = registryKey(f);
                if (key != null) {
                    sent.add(key);
                    registries.put(key, f);
                }
            } else if (id == PacketIds.SELECT_KNOWN_PACKS) {
                packs = true;
                knownPacks = f;
            } else if (id == PacketIds.CONFIG_UPDATE_TAGS) {
                hasTags = true;
                tags = f;
            }
        }
        // Room for the server's frames, every remembered registry and one known-packs frame.
        List<byte[]> out = new ArrayList<>(frames.size() + registries.size() + 1);
        // Known packs go before the server's frames, so they precede the registry data as in a
        // normal configuration.
        if (!packs && knownPacks != null) out.add(knownPacks);
        out.addAll(frames);
        int restored = 0;
        // LinkedHashMap keeps first-seen order even when a later copy replaces a value, so
        // backfilled registries always come in the same order.
        for (var e : registries.entrySet()) {
            if (!sent.contains(e.getKey())) {
                out.add(e.getValue());
                restored++;
            }
        }
        if (restored > 0) FramebackClient.LOGGER.info("Frameback: kept {} registries the server didn't resend", restored);
        // Same for the tags: keep the last ones if the server didn't resend them.
        if (!hasTags && tags != null) {
            out.add(tags);
            hasTags = true;
            FramebackClient.LOGGER.info("Frameback: kept the tags the server didn't resend");
        }
        // Read by playFrame to append tags that only arrive after joining, at most once per
        // configuration.
        configHasTags = hasTags;
        return out;
    }

    /** Remove a few tag types from an update-tags packet (dev aid, {@code -Dframeback.dev.dropTags=true}). */
    private static byte[] devDropSomeTags(byte[] frame) {
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(frame));
        // Skips the packet id so the codec sees only the body.
        in.readVarInt();
        var packet = ClientboundUpdateTagsPacket.STREAM_CODEC.decode(in);
        var kept = new HashMap<>(packet.getTags());
        kept.keySet().removeIf(k -> Set.of("dialog", "enchantment", "timeline").contains(k.toString().replaceAll(".*/ minecraft:(.*)]", "$1")));
        var out = new FriendlyByteBuf(Unpooled.buffer());
        out.writeVarInt(PacketIds.CONFIG_UPDATE_TAGS);
        ClientboundUpdateTagsPacket.STREAM_CODEC.encode(out, new ClientboundUpdateTagsPacket(kept));
        byte[] b = new byte[out.readableBytes()];
        out.readBytes(b);
        FramebackClient.LOGGER.info("[dev] dropped tags: {} -> {} registries", packet.getTags().size(), kept.size());
        return b;
    }

    /** The registry ID at the start of a raw registry data frame body, or {@code null} if unreadable. */
    private static String registryKey(byte[] frame) {
        try {
            // Any RuntimeException, such as an out-of-bounds read on a truncated frame, yields
            // null; that frame is then neither remembered nor counted as resent.
            int o = Bytes.bodyOffset(frame);
            long len = Bytes.readVarInt(frame, o);
            int start = o + Bytes.varIntSize(len);
            int n = Bytes.varIntValue(len);
            return new String(frame, start, n, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Segments and config are left as they are, but cut returns null and camera samples are
     * ignored until play resumes.
     */
    synchronized void enterConfiguration() {
        playing = false;
        pendingConfig = new ArrayList<>();
    }

    // --- play phase ---

    synchronized void playFrame(byte[] frame) {
        long t = now();
        int id = Bytes.packetId(frame);

        // Start a new segment with a keyframe every few seconds, outside bundles.
        if (capturing && !segments.isEmpty()) maybeStartSegment(t);

        // State updates
        if (id == PacketIds.GAME_LOGIN) {
            login = frame;
            respawn = null;
            chunks.clear(); // dimension change wipes the world
        } else if (id == PacketIds.RESPAWN) {
            respawn = frame;
            chunks.clear();
        } else if (PacketIds.STICKY.contains(id)) {
            sticky.put(id, frame);
            if (id == PacketIds.PLAY_UPDATE_TAGS) {
                // Tags the server only sent after joining must still reach the clip's configuration.
                tags = Bytes.withId(frame, PacketIds.CONFIG_UPDATE_TAGS);
                if (!configHasTags) {
                    var withTags = new ArrayList<>(config);
                    withTags.add(tags);
                    config = List.copyOf(withTags);
                    configHasTags = true;
                    FramebackClient.LOGGER.info("Frameback: the server sent its tags after joining; added them to the clip's setup");
                }
            }
        } else {
            chunks.accept(id, frame);
        }
        // Both delimiters count as inside the bundle: the opening one by the state after it, the
        // closing one by the state before it.
        boolean wasInBundle = inBundle;
        if (id == PacketIds.BUNDLE_DELIMITER) inBundle = !inBundle;

        if (capturing && !segments.isEmpty()) segments.get(segments.size() - 1).frames.add(new Frame(t, frame, wasInBundle || inBundle));
    }

    private void maybeStartSegment(long t) {
        Segment current = segments.get(segments.size() - 1);
        // With the current segment started at 10000, t = 14999 keeps it and t = 15000 starts a new
        // one.
        if (inBundle || login == null || t - current.startMs < KEYFRAME_INTERVAL_MS) return;
        startSegment(t);
    }

    private void startSegment(long t) {
        // Inputs are copied under the lock, so frames arriving while the keyframe is built don't
        // change it.
        KeyframeBuilder.Inputs inputs = new KeyframeBuilder.Inputs(login, respawn, chunks.snapshot(), List.copyOf(sticky.values()));
        Segment next = new Segment(t, null);
        segments.add(next);
        trim(t);
        int radius = FramebackConfig.get().recordRadiusChunks;
        // The keyframe is built later on the client thread and stays null until then; trim and cut
        // skip segments without one.
        Minecraft.getInstance().execute(() -> next.keyframe = KeyframeBuilder.build(inputs, t, radius));
    }

    private long holdFromMs = -1;

    /** Keep everything from {@code t} onward; a negative value releases the hold. */
    public synchronized void holdFrom(long t) {
        holdFromMs = t;
    }

    /** Drop segments before the newest keyframe at or before the buffer window's start (or the hold). */
    private void trim(long t) {
        // With bufferSeconds 60 and t = 100000, the cutoff is 40000.
        long cutoff = t - FramebackConfig.get().bufferSeconds * 1000L;
        // A hold can only move the cutoff earlier, never later.
        if (holdFromMs >= 0) cutoff = Math.min(cutoff, holdFromMs);

        // Index 0 is never chosen, so with no keyframe at or before the cutoff nothing is dropped.
        // Keyframes at 30000, 35000 and 40000 and a cutoff of 40000 give keep = 2.
        int keep = 0;
        for (int i = 1; i < segments.size(); i++) {
            Segment s = segments.get(i);
            if (s.startMs > cutoff) break; // the whole rest is new enough to keep
            if (s.keyframe != null) keep = i;
        }
        if (keep > 0) segments.subList(0, keep).clear();
        // While holding, drop the keyframes of the middle segments.
        if (holdFromMs >= 0)
            for (int i = 1; i < segments.size() - 2; i++) segments.get(i).keyframe = null;
        // Drop samples before the oldest kept segment
        self.trimBefore(segments.get(0).startMs);
    }

    /**
     * Snapshot the last {@code seconds} as clip data, or {@code null} if no keyframe is available
     * yet. Starts at the newest keyframe at least {@code seconds} old, or the oldest keyframe if
     * none is that old.
     */
    public synchronized ClipData cut(int seconds) {
        if (!playing || segments.isEmpty()) return null;
        long end = now();
        long wantedStart = end - seconds * 1000L;
        int startIndex = -1;
        for (int i = 0; i < segments.size(); i++) {
            Segment s = segments.get(i);
            if (s.keyframe == null) continue;
            // Keyframes at 10000, 15000 and 20000 with wantedStart 17000 choose 15000; with
            // wantedStart 5000 they choose 10000.
            if (s.startMs <= wantedStart || startIndex < 0) startIndex = i;
            if (s.startMs > wantedStart) break;
        }
        if (startIndex < 0) return null;
        Segment start = segments.get(startIndex);

        List<Frame> frames = new ArrayList<>();
        for (int i = startIndex; i < segments.size(); i++) frames.addAll(segments.get(i).frames);

        // Offsets are relative to the keyframe: start 15000, wantedStart 17000 and end 47000 give
        // 2000 and 32000.
        long clipStart = Math.max(start.startMs, wantedStart);
        return new ClipData(
            serverName, List.copyOf(config), start.keyframe, frames,
            self.copyFrom(start.startMs),
            clipStart - start.startMs, end - start.startMs);
    }

    /** Frame and keyframe size, counting shared frames once, plus the camera samples. */
    public synchronized long bufferBytes() {
        // Identity set, so an array referenced from several segments or keyframes is counted once.
        Set<byte[]> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        long total = 0;
        for (Segment s : segments) {
            for (var f : s.frames) if (seen.add(f.bytes())) total += f.bytes().length;
            if (s.keyframe != null) for (byte[] b : s.keyframe.frames()) if (seen.add(b)) total += b.length;
        }
        return total + self.samples * 41L;
    }

    /** Average byte rate of the buffered play frames. */
    public synchronized double bytesPerSecond() {
        if (segments.isEmpty()) return 0;
        long bytes = 0;
        for (Segment s : segments) for (var f : s.frames) bytes += f.bytes().length;
        // At least one second, so a buffer just started never divides by zero or reports a huge
        // rate.
        double seconds = Math.max(1.0, (now() - segments.get(0).startMs) / 1000.0);
        return bytes / seconds;
    }

    /** One-line summary of what the recorder is holding. */
    public synchronized String debugStats() {
        long frames = 0, bytes = 0;
        int keyframes = 0;
        long keyframeBytes = 0;
        for (Segment s : segments) {
            frames += s.frames.size();
            for (var f : s.frames) bytes += f.bytes().length;
            if (s.keyframe != null) {
                keyframes++;
                for (byte[] b : s.keyframe.frames()) keyframeBytes += b.length;
            }
        }
        return "%d segments, %d keyframes (%.1f MB total), %d frames (%.1f MB), %d camera samples"
            .formatted(segments.size(), keyframes, keyframeBytes / 1e6, frames, bytes / 1e6, self.samples);
    }

    // --- self-player sampling ---

    public synchronized void sample(double x, double y, double z, float yaw, float pitch, byte flags) {
        if (playing) self.sample(now(), x, y, z, yaw, pitch, flags);
    }

    public synchronized void camera(double x, double y, double z, float yaw, float pitch, byte mode) {
        if (playing) self.camera(now(), x, y, z, yaw, pitch, mode);
    }

    public synchronized void cursor(float x, float y) {
        if (playing) self.cursor(now(), x, y);
    }

    public synchronized void blob(byte type, byte[] data) {
        if (playing) self.blob(now(), type, data);
    }

    public synchronized void event(byte type, int arg) {
        if (playing) self.event(now(), type, arg);
    }
}
