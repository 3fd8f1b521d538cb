package dev.frameback.replay;

import com.mojang.blaze3d.platform.InputConstants;

import dev.frameback.compat.Hitboxes;
import dev.frameback.export.ExportJob;
import dev.frameback.mixin.MinecraftAccessor;
import dev.frameback.record.PacketIds;
import dev.frameback.record.SelfTrack;
import dev.frameback.screen.LibraryScreen;

import java.net.SocketAddress;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;

/**
 * Plays one clip: starts a local ReplayServer, joins it through the client's normal
 * networking path, and streams the recorded packets to it in step with the replay clock.
 */
public final class ReplaySession {

    /**
     * speedIndex starts at 3, which is 1.0x; changeSpeed keeps the index within this array.
     */
    public static final float[] SPEEDS = {0.1f, 0.25f, 0.5f, 1.0f, 2.0f, 4.0f};

    private static volatile ReplaySession current;
    // True only while the replay's local connection is being created.
    public static volatile boolean creatingConnection;

    public static boolean isReplayConnection(Connection c) {
        // current is read once, because another thread may clear it between the check and the use.
        ReplaySession s = current;
        return s != null && s.connection == c;
    }

    public static ReplaySession current() {
        return current;
    }

    public static boolean active() {
        return current != null;
    }

    private final Clip clip;
    private final ReplayServer server;
    private volatile Connection connection;
    private final double startAt; // where this playback begins (a seek restarts it mid-clip)
    // Replay time at which the world arrives; before entry the clock runs no further.
    private final double worldAt;
    private volatile boolean ready;
    private static volatile boolean rewinding;
    public static boolean rewinding() { return rewinding; }
    private boolean entered;   // in the clip's world and taken over by the replay
    private boolean uiHidden;  // user hid the replay UI
    private double clock; //           milliseconds within the clip
    private boolean devFroze; //       dev-only one-shot freeze (frameback.dev.loadFreeze)
    private boolean paused;
    private int speedIndex = 3; // 1.0x
    private float exactSpeed;   // exact speed; 0 = use SPEEDS
    private Screen controller;  // screen shown instead of ReplayScreen (e.g. an editor)
    // Settings changed for the clip and restored when it ends.
    private Boolean hitboxesBefore;
    // The clip's server resource packs being applied.
    private java.util.concurrent.CompletableFuture<Void> packs;
    private CameraType cameraBefore;
    private int nextFrame, nextEvent, nextBlob;
    private Screen back;              // returned to on exit (otherwise the library)
    private int inventoryIndex = -1;
    private net.minecraft.world.item.ItemStack[] inventoryItems; // the last decoded full inventory
    private long lastNanos;
    private ExportJob export; // set when an export job drives this session
    private final long createdAt = System.nanoTime();
    private int loadingLogged;

    /**
     * watchLoading sets this to 60 when it falls back to the library.
     */
    public static volatile int backToLibraryTicks = 0;

    private ReplaySession(Clip clip, double startAt) {
        this.clip = clip;
        this.startAt = startAt;
        this.server = new ReplayServer(clip, this::onPlayReady);
        this.worldAt = worldArrives(clip, startAt);
    }

    // When this playback's world first exists: at once when the clip has a keyframe,
    // otherwise at the clip's own login packet (never before startAt).
    private static double worldArrives(Clip clip, double startAt) {
        // With a keyframe the world exists at once. Otherwise the time of the first GAME_LOGIN
        // frame is used: a login at 1200 gives 1200 for startAt 500 and 3000 for startAt 3000.
        // With no login frame at all, startAt is used.
        if (!clip.keyframe().isEmpty()) return startAt;
        long[] times = clip.frameTimes();
        for (int i = 0; i < times.length; i++) {
            if (PacketIds.of(clip.frames().get(i)) == PacketIds.GAME_LOGIN) {
                return Math.max(startAt, times[i]);
            }
        }
        return startAt;
    }

    /** Starts a clip for an export job, with the UI hidden and the job driving the clock. */
    public static void startForExport(Clip clip, ExportJob job) {
        Minecraft mc = Minecraft.getInstance();
        if (current != null) {
            current.stop();
            if (mc.level != null) mc.disconnectWithProgressScreen();
        }
        // start() always sets current, so the export fields below land on the new session.
        start(clip, job.startTime(), new TitleScreen());
        current.export = job;
        current.uiHidden = true;
    }

    public Clip clip() { return clip; }

    /** Starts a clip playing from its start offset. */
    public static void start(Clip clip, Screen parent) {
        start(clip, clip.meta().startOffsetMs, parent);
    }


    // Starts the local replay server and joins it like any server, showing the loading screen.
    private static void start(Clip clip, double at, Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        if (current != null) current.stop();

        ReplaySession session = new ReplaySession(clip, at);
        current = session;
        session.packs = dev.frameback.record.ServerPacks.apply(clip.meta().serverPacks);

        // The local server streams the clip's packets.
        SocketAddress address = session.server.start();
        // session.connection is still null during this call, so isReplayConnection cannot
        // recognise it yet; this flag covers that window. The finally clears it even if connecting
        // throws.
        creatingConnection = true;
        Connection connection;
        try {
            connection = Connection.connectToLocalServer(address);
        } finally {
            creatingConnection = false;
        }
        session.connection = connection;

        LevelLoadTracker tracker = new LevelLoadTracker();
        connection.initiateServerboundPlayConnection(address.toString(), 0, new ClientHandshakePacketListenerImpl(
                connection, mc, null, parent, false, null, c -> {}, tracker, null));
        connection.send(new ServerboundHelloPacket(mc.getUser().getName(), mc.getUser().getProfileId()));
        ((MinecraftAccessor) mc).frameback$setPendingConnection(connection);
        mc.gui.setScreen(new LevelLoadingScreen(tracker, LevelLoadingScreen.Reason.OTHER));
    }

    private void onPlayReady() {
        // A dev option for testing the won't-load case: nothing is sent, so no world ever
        // arrives and the watchdog gets to show its screen. Never set in a normal run.
        if (Boolean.getBoolean("frameback.dev.neverLoad")) return;
        server.send(filtered(clip.keyframe()));
        // A keyframe carries chunks: tell the client they are loading.
        if (!clip.keyframe().isEmpty()) {
            server.sendPacket(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.LEVEL_CHUNKS_LOAD_START, 0.0f));
        }
        // This may run off the client thread, so the clock and session state change only inside
        // the task posted to the client.
        Minecraft.getInstance().execute(() -> {
            clock = 0;
            lastNanos = System.nanoTime();
            // ready must be set before applyTickRate, which does nothing while ready is false. The
            // catch-up starts from clock 0 with events off, so no sounds play, and the clock is
            // placed at startAt only afterwards.
            ready = true;
            rewinding = false;
            applyTickRate();
            pumpTo(startAt, false);
            clock = startAt;
        });
    }

    public void stop() {
        restoreCamera();
        if (hitboxesBefore != null) {
            dev.frameback.compat.Hitboxes.show(hitboxesBefore);
            hitboxesBefore = null;
        }
        server.stop();
        // This is cleared only when this session is still current, so stopping an old session
        // never clears a newer one.
        if (current == this) current = null;
    }

    public dev.frameback.replay.SelfPlayback.CameraPose cameraOverride() {
        return entered ? clip.self().cameraAt(clock) : null;
    }

    // Waits (at most 30 s) until the clip's server packs are selected and no reload is running.
    private boolean packsReady() {
        // 30_000_000_000 ns is 30 s. With no packs, finished packs or the timeout reached, entry
        // goes ahead.
        if (packs == null || packs.isDone() || System.nanoTime() - createdAt > 30_000_000_000L) return true;
        Minecraft mc = Minecraft.getInstance();
        boolean reloading = mc.gui.overlay() != null;
        // The selected "server/" packs are counted and compared with the number recorded for the
        // clip.
        long on = mc.getResourcePackRepository().getSelectedIds().stream()
                .filter(id -> id.startsWith("server/")).count();
        return !reloading && on >= clip.meta().serverPacks.size();
    }

    private void restoreCamera() {
        if (cameraBefore != null) {
            Minecraft.getInstance().options.setCameraType(cameraBefore);
            cameraBefore = null;
        }
    }

    /** Leaves the replay for the back screen, a rejoin, or else the library. */
    public void exit() {
        Minecraft mc = Minecraft.getInstance();
        // current is cleared first, so the disconnect below no longer counts as the replay's
        // connection.
        if (current == this) current = null;
        restoreCamera();
        if (hitboxesBefore != null) {
            Hitboxes.show(hitboxesBefore);
            hitboxesBefore = null;
        }
        if (mc.level != null || mc.getConnection() != null) mc.disconnectWithProgressScreen();
        server.stop();
        if (back != null) mc.gui.setScreen(back);
        else if (!Rejoin.go(mc)) mc.gui.setScreen(new dev.frameback.screen.LibraryScreen(new TitleScreen()));
    }

    // Logs while waiting and gives up after the watchdog (or on Escape), so a world that never
    // arrives shows an explanation instead of spinning forever. Returns true once it has taken
    // over the screen; the caller then skips the rest of the frame.
    private boolean watchLoading(Minecraft mc) {
        long waited = System.nanoTime() - createdAt;
        // One log line every 10 s of waiting: at 25 s, 25/10 = 2 > 1 logs "20 s". Only one line is
        // logged per call.
        if (waited / 10_000_000_000L > loadingLogged) {
            loadingLogged++;
            dev.frameback.FramebackClient.LOGGER.warn("Frameback: replay still loading the clip's world after {} s ({})",
                    loadingLogged * 10, loadState());
        }
        // Escape counts only after the first second, so a key still held from the previous screen
        // does not cancel the load.
        boolean esc = waited > 1_000_000_000L
                && InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_ESCAPE);
        // The watchdog gives up after 45 s.
        if (!esc && waited < 45_000_000_000L) return false;
        dev.frameback.FramebackClient.LOGGER.warn("Frameback: {} the replay while loading ({})",
                esc ? "cancelled" : "gave up on", loadState());
        if (current == this) current = null;
        if (connection != null) {
            connection.disconnect(Component.translatable("frameback.replay.no_world"));
        }
        if (mc.level != null || mc.getConnection() != null) mc.disconnectWithProgressScreen();
        server.stop();
        if (!Rejoin.go(mc)) {
            // This is set only when no rejoin took place.
            backToLibraryTicks = 60;
            mc.gui.setScreen(new dev.frameback.screen.LibraryScreen(new TitleScreen()));
        }
        // The explanation is shown only on timeout, not when the user pressed Escape.
        if (!esc) dev.frameback.ui.Island.show(false,
                net.minecraft.network.chat.Component.translatable("frameback.replay.no_world"),
                net.minecraft.network.chat.Component.translatable("frameback.replay.no_world.detail").getString());
        return true;
    }

    // Where the load stands right now, for the log.
    public String loadState() {
        Minecraft mc = Minecraft.getInstance();
        return "configured=" + ready
                + ", world=" + (mc.level != null)
                + ", connected=" + (mc.getConnection() != null)
                + ", screen=" + (mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName())
                + ", packets sent=" + nextFrame + "/" + clip.frames().size()
                + ", keyframe=" + clip.keyframe().size();
    }

    public boolean uiHidden() { return uiHidden; }
    public void setUiHidden(boolean hidden) { uiHidden = hidden; }

    public String clipLabel() {
        // Uses the system time zone; the server name is prefixed only when it was recorded.
        String when = DateTimeFormatter.ofPattern("MMM d, HH:mm")
                .format(Instant.ofEpochMilli(clip.meta().createdAt).atZone(ZoneId.systemDefault()));
        return (clip.meta().server == null ? "" : clip.meta().server + "  ·  ") + when;
    }

    /**
     * Advances the clock, pumps packets up to it and applies the recorded player's own state.
     */
    public void frame() {
        Minecraft mc = Minecraft.getInstance();
        // Before entry the watchdog may take over the screen and end the session.
        if (!entered && export == null && watchLoading(mc)) return;
        if (!ready) return;

        if (mc.getConnection() != null && mc.level != null) {
            // Enter once the clip's server packs are in place.
            if (!entered && packsReady()) {
                entered = true;
                if (clip.meta().hitboxes != null) {
                    // The previous setting is saved only when the clip records hitboxes; stop()
                    // and exit() restore it.
                    hitboxesBefore = Hitboxes.shown();
                    Hitboxes.show(clip.meta().hitboxes);
                }
                cameraBefore = mc.options.getCameraType();
                if (export != null) {
                    setPaused(true);
                    mc.gui.setScreen(null);
                    // Catch up to the first recorded pose and send the chunks around it early.
                    long seen = clip.self().firstPoseTime();
                    if (seen > clock) {
                        pumpTo(seen, false);
                        preloadJoinChunks(seen + 5000);
                    }
                    export.onWorldReady(this);
                } else if (controller != null) mc.gui.setScreen(controller);
                else if (!uiHidden) mc.gui.setScreen(new ReplayScreen());
            }
        } else if (entered) {
            // The world is gone: end the replay.
            stop();
            mc.execute(() -> Rejoin.go(mc));
            return;
        }
        // The camera type follows the recorded view mode.
        if (entered) {
            var cam = cameraOverride();
            // Mode 0, or no pose, gives first person; 2 gives front; any other value gives back.
            var want = cam == null || cam.mode() == 0 ? CameraType.FIRST_PERSON
                    : cam.mode() == 2 ? CameraType.THIRD_PERSON_FRONT : CameraType.THIRD_PERSON_BACK;
            if (mc.options.getCameraType() != want) mc.options.setCameraType(want);
        }
        // Dev-only reproduction of a long load hang during an export: only with the JVM
        // property frameback.dev.loadFreeze=true, and only once.
        if (export != null && !entered && Boolean.getBoolean("frameback.dev.loadFreeze") && !devFroze) {
            devFroze = true;
            try { Thread.sleep(20_000); } catch (InterruptedException e) { /* abort the freeze */ }
        }
        long now = System.nanoTime();
        // Nanoseconds to milliseconds: 16_666_667 ns gives about 16.67 ms.
        double dt = (now - lastNanos) / 1_000_000.0;
        lastNanos = now;
        if (!entered) {
            // Before entry the clock only runs up to the world's arrival.
            clock = Math.min(worldAt, clock + Math.min(dt, 50));
            pumpTo(clock, false);
            return;
        }
        if (export != null) {
            // The export owns the clock; no loading screen stays up.
            if (loadingScreen(mc.gui.screen())) mc.gui.setScreen(null);
            if (export.rendering()) {
                clock = Math.min(end(), export.replayTime());
                setExactSpeed(export.replaySpeed());
                pumpTo(clock, true);
            }
            applySelf(mc.player);
            if (mc.getCameraEntity() != mc.player && mc.player != null) mc.setCameraEntity(mc.player);
            return;
        }
        // Leave a loading screen for the replay's own UI.
        if (loadingScreen(mc.gui.screen())) {
            mc.gui.setScreen(controller != null ? controller : (uiHidden ? null : new ReplayScreen()));
        }
        if (!paused) {
            double end = clip.meta().durationMs;
            // At 2x a 16 ms frame moves the clock by 32 ms. The clock is clamped to the clip's
            // duration.
            clock = Math.min(end, clock + dt * speed());
            pumpTo(clock, true);
            if (clock >= end) setPaused(true); // hold on the last frame
        }
        // The player's own state is set from the recording every frame.
        applySelf(mc.player);
        if (mc.getCameraEntity() != mc.player && mc.player != null) mc.setCameraEntity(mc.player);
    }

    // Sends the packets due up to t and applies the recorded blobs and events; a catch-up
    // (applyEvents false) plays no sounds and defers screen opens and closes.
    private void pumpTo(double t, boolean applyEvents) {
        List<byte[]> due = new java.util.ArrayList<>();
        // While catching up, screen opens before the last close in the jump are dropped.
        double lastClose = applyEvents ? -1 : lastCloseBefore(t);
        while (nextFrame < clip.frames().size() && clip.frameTimes()[nextFrame] <= t) {
            byte[] f = clip.frames().get(nextFrame);
            // nextFrame is advanced inside this condition on every pass, whether or not the frame
            // is kept, so the loop always ends; keep the increment in the left operand of the ||.
            if (clip.frameTimes()[nextFrame++] >= lastClose
                    || PacketIds.of(f) != PacketIds.OPEN_SCREEN) due.add(f);
        }
        server.send(filtered(due));
        dev.frameback.replay.SelfPlayback self = clip.self();
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        while (nextBlob < self.blobCount() && self.blobTime(nextBlob) <= t) {
            byte type = self.blobType(nextBlob);
            if (player != null && type == SelfTrack.BLOB_MENU) applyMenu(player, self.blob(nextBlob));
            // Sounds only in live playback and only when recent, so a jump does not dump
            // everything it passes over.
            if (applyEvents && (type == SelfTrack.BLOB_SOUND || type == SelfTrack.BLOB_LEVEL_EVENT) && self.blobTime(nextBlob) >= t - 250)
                dev.frameback.record.SelfSounds.play(type, self.blob(nextBlob));
            nextBlob++;
        }
        while (nextEvent < self.eventCount() && self.eventTime(nextEvent) <= t) {
            byte type = self.eventType(nextEvent);
            // An open seen while catching up is remembered for restoreScreen.
            if (type == SelfTrack.EVENT_INVENTORY_OPEN) {
                openScreenEvent = applyEvents ? -1 : nextEvent;
            } else if (type == SelfTrack.EVENT_SCREEN_CLOSE) {
                openScreenEvent = -1;
                // A close seen while catching up is applied later by restoreScreen.
                if (!applyEvents) closeSkipped = true;
            }
            // While catching up, only type 3 (the hotbar slot) is applied; other events need live
            // playback.
            if (applyEvents && player != null) applyEvent(player, type, self.eventArg(nextEvent));
            else if (player != null && self.eventType(nextEvent) == SelfTrack.EVENT_SLOT)
                // While catching up, only the hotbar selection is applied.
                player.getInventory().setSelectedSlot(self.eventArg(nextEvent));
            nextEvent++;
        }
    }

    // Sends the chunk and light packets due up to `until` ahead of time.
    private void preloadJoinChunks(double until) {
        List<byte[]> chunks = new java.util.ArrayList<>();
        // nextFrame is not advanced here, so these chunk and light packets are sent again when
        // pumpTo reaches their time.
        for (int i = nextFrame; i < clip.frames().size() && clip.frameTimes()[i] <= until; i++) {
            int id = PacketIds.of(clip.frames().get(i));
            if (id == PacketIds.CHUNK_WITH_LIGHT || id == PacketIds.LIGHT_UPDATE)
                chunks.add(clip.frames().get(i));
        }
        server.send(chunks);
    }

    // Client-bound packets that are dropped before reaching the replayed client.
    private static List<byte[]> filtered(List<byte[]> frames) {
        List<byte[]> out = new java.util.ArrayList<>(frames.size());
        for (byte[] f : frames)
            if (!PacketIds.REPLAY_SKIP_PLAY.contains(PacketIds.of(f))) out.add(f);
        return out;
    }

    // Every frame, sets the player's inventory slots that differ from the recorded full inventory.
    private void applyInventory(net.minecraft.client.player.LocalPlayer p) {
        int i = clip.self().inventoryAt(clock);
        if (i < 0) return;
        if (i != inventoryIndex) {
            inventoryItems = decodeSlots(clip.self().blob(i));
            // Returning before inventoryIndex is updated leaves the index different from i, so the
            // decode is tried again next frame. This happens with no connection or a malformed
            // blob.
            if (inventoryItems == null) return; // keep the old index: decode retried next frame
            inventoryIndex = i;
        }
        if (inventoryItems == null) return;
        net.minecraft.core.NonNullList<net.minecraft.world.inventory.Slot> slots = p.inventoryMenu.slots;
        // Inventories of a different size are left untouched.
        if (slots.size() != inventoryItems.length) return;
        for (int s = 0; s < inventoryItems.length; s++) {
            if (!net.minecraft.world.item.ItemStack.matches(slots.get(s).getItem(), inventoryItems[s]))
                slots.get(s).set(inventoryItems[s].copy());
        }
    }

    /**
     * Blob layout: container id varint, slot count varint, then that many optional stacks. Returns
     * null with no connection or on a decode error.
     */
    private static net.minecraft.world.item.ItemStack[] decodeSlots(byte[] data) {
        net.minecraft.client.multiplayer.ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) return null;
        var buf = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.wrappedBuffer(data), conn.registryAccess());
        try {
            buf.readVarInt(); // container id
            net.minecraft.world.item.ItemStack[] items =
                    new net.minecraft.world.item.ItemStack[buf.readVarInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            }
            return items;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // A spectator game mode without flight is shown as survival.
    private static void fixGameMode(net.minecraft.client.player.LocalPlayer p) {
        var gm = Minecraft.getInstance().gameMode;
        if (gm != null && gm.getPlayerMode() == net.minecraft.world.level.GameType.SPECTATOR
                && !p.getAbilities().mayfly) {
            gm.setLocalMode(net.minecraft.world.level.GameType.SURVIVAL);
        }
    }

    // Held slot and item use are set from the recording every frame.
    private void applyHeld(net.minecraft.client.player.LocalPlayer p) {
        int[] held = clip.self().heldAt(clock);
        // Only hotbar slots 0..8 are applied.
        if (held[0] >= 0 && held[0] < 9 && p.getInventory().getSelectedSlot() != held[0]) {
            p.getInventory().setSelectedSlot(held[0]);
        }
        // held[1] is 1 for the off hand and any other non-negative value for the main hand; a
        // negative value stops use.
        if (held[1] >= 0) {
            var hand = held[1] == 1 ? net.minecraft.world.InteractionHand.OFF_HAND
                    : net.minecraft.world.InteractionHand.MAIN_HAND;
            // Only start using when that hand holds an item.
            if (!p.isUsingItem() && !p.getItemInHand(hand).isEmpty()) p.startUsingItem(hand);
        } else if (p.isUsingItem()) {
            p.stopUsingItem();
        }
    }

    // Applies a recorded menu's state (its slot contents and the cursor stack) to the menu the
    // client has open, when it is the same menu.
    private static void applyMenu(net.minecraft.client.player.LocalPlayer player, byte[] data) {
        net.minecraft.client.multiplayer.ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) return;
        var buf = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.wrappedBuffer(data), conn.registryAccess());
        try {
            int containerId = buf.readVarInt();
            int slots = buf.readVarInt();
            var menu = player.containerMenu;
            // The recorded state is applied only when the container id and the slot count both
            // match the open menu.
            boolean matches = menu.containerId == containerId && menu.slots.size() == slots;
            // Every stack is decoded even when the menu does not match, so the buffer reaches the
            // carried stack that follows the slots.
            for (int i = 0; i < slots; i++) {
                var stack = net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                if (matches) menu.slots.get(i).set(stack);
            }
            var carried = net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            if (shownScreen() instanceof net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen creative) {
                // The creative screen draws the cursor from its own picker menu.
                creative.getMenu().setCarried(carried);
            } else if (matches) {
                menu.setCarried(carried);
            }
        } catch (RuntimeException e) {
            // tolerate a malformed blob
        }
    }

    /** Recorded cursor position as GUI coordinates, or null when none is recorded. */
    public double[] cursorGui() {
        final float[] f = clip.self().cursorAt(clock);
        if (f == null) return null;
        var window = Minecraft.getInstance().getWindow();
        // The recorded values are scaled by the GUI size: (0.5, 0.25) on a 480×270 GUI gives (240,
        // 67.5).
        return new double[] {f[0] * window.getGuiScaledWidth(), f[1] * window.getGuiScaledHeight()};
    }

    // Replays one recorded player event on the client.
    private void applyEvent(net.minecraft.client.player.LocalPlayer player, byte type, int arg) {
        Minecraft mc = Minecraft.getInstance();
        switch (type) {
            case SelfTrack.EVENT_SWING_MAIN -> player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            case SelfTrack.EVENT_SWING_OFF -> player.swing(net.minecraft.world.InteractionHand.OFF_HAND);
            case SelfTrack.EVENT_SLOT -> player.getInventory().setSelectedSlot(arg);
            case SelfTrack.EVENT_USE_START -> player.startUsingItem(arg == 1
                    ? net.minecraft.world.InteractionHand.OFF_HAND : net.minecraft.world.InteractionHand.MAIN_HAND);
            case SelfTrack.EVENT_USE_STOP -> player.stopUsingItem();
            case SelfTrack.EVENT_ATTACK, SelfTrack.EVENT_ATTACK_COOLDOWN -> player.resetAttackStrengthTicker();
            // Open the inventory as a client-side screen: creative for arg 1, otherwise survival.
            case SelfTrack.EVENT_INVENTORY_OPEN -> { if (arg == SelfTrack.INVENTORY_CREATIVE && player.connection != null)
                            mc.gui.setScreen(new net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen(
                                    player, player.connection.enabledFeatures(), false));
                        else mc.gui.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(player)); }
            // Close a shown container screen, back to the replay UI when that is wanted.
            case SelfTrack.EVENT_SCREEN_CLOSE -> {
                net.minecraft.client.gui.screens.Screen now = shownScreen();
                if (now instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen) {
                    // ReplayScreen comes back only when not exporting, the UI is shown and no
                    // controller is set; otherwise no screen.
                    mc.gui.setScreen(export == null && !uiHidden && controller == null ? new ReplayScreen() : null);
                }
            }
            // Creative tab / scroll: only when the creative screen is what is shown.
            case SelfTrack.EVENT_CREATIVE_TAB -> {
                if (shownScreen() instanceof net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen creative) {
                    var tab = net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB.byId(arg);
                    // byId may give null for an id that is not registered; that event is skipped.
                    if (tab != null) ((dev.frameback.mixin.CreativeScreenAccessor) creative).frameback$selectTab(tab);
                }
            }
            case SelfTrack.EVENT_CREATIVE_SCROLL -> {
                if (shownScreen() instanceof net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen creative) {
                    // The arg is stored in thousandths: 500 gives 0.5. The screen and its menu get
                    // the same value so they agree.
                    float scroll = arg / 1000.0f;
                    ((dev.frameback.mixin.CreativeScreenAccessor) creative).frameback$setScroll(scroll);
                    creative.getMenu().scrollTo(scroll);
                }
            }
            default -> {}
        }
    }

    private static boolean loadingScreen(net.minecraft.client.gui.screens.Screen s) {
        return s instanceof net.minecraft.client.gui.screens.LevelLoadingScreen;
    }

    // Time of the last screen close among the pending events up to t, or -1.
    private double lastCloseBefore(double t) {
        dev.frameback.replay.SelfPlayback self = clip.self();
        double last = -1;
        // Only the events not yet applied (from nextEvent on) are scanned.
        for (int i = nextEvent; i < self.eventCount() && self.eventTime(i) <= t; i++) {
            if (self.eventType(i) == SelfTrack.EVENT_SCREEN_CLOSE) last = self.eventTime(i);
        }
        return last;
    }

    // Index of a screen-open event passed while catching up, or -1.
    private int openScreenEvent = -1;

    private boolean closeSkipped; // a close passed while catching up, applied by restoreScreen
    // Applies a close and reopens the screen passed while catching up, with the tab and scroll
    // events that followed it.
    private void restoreScreen(net.minecraft.client.player.LocalPlayer p) {
        // A skipped close runs before any reopen.
        if (closeSkipped) {
            closeSkipped = false;
            applyEvent(p, SelfTrack.EVENT_SCREEN_CLOSE, 0);
        }
        if (openScreenEvent < 0) return;
        dev.frameback.replay.SelfPlayback self = clip.self();
        // The creative inventory only reopens once the client is in creative mode.
        var gm = Minecraft.getInstance().gameMode;
        // A creative open waits while the client is not in creative mode; openScreenEvent is kept,
        // so it is tried again next frame.
        if (self.eventArg(openScreenEvent) == SelfTrack.INVENTORY_CREATIVE
                && (gm == null || gm.getPlayerMode() != net.minecraft.world.level.GameType.CREATIVE))
            return;
        int from = openScreenEvent;
        openScreenEvent = -1;
        // The open and the tab and scroll events after it up to nextEvent are replayed, so the
        // screen ends up as it was at the target.
        for (int i = from; i < nextEvent; i++) {
            byte type = self.eventType(i);
            if (type == SelfTrack.EVENT_INVENTORY_OPEN || type == SelfTrack.EVENT_CREATIVE_TAB || type == SelfTrack.EVENT_CREATIVE_SCROLL) applyEvent(p, type, self.eventArg(i));
        }
    }

    private boolean sneaking;

    /** Whether the recorded player is sneaking right now. */
    public static boolean recordedSneak() {
        ReplaySession s = current;
        return s != null && s.sneaking;
    }

    private void applySelf(net.minecraft.client.player.LocalPlayer p) {
        if (p == null) return;
        // A pending screen change is applied before the pose; the pose is skipped when none is
        // recorded at the clock.
        restoreScreen(p);
        fixGameMode(p);
        applyInventory(p);
        applyHeld(p);
        dev.frameback.replay.SelfPlayback.Pose pose = clip.self().poseAt(clock);
        if (pose == null) return;
        double py = pose.y();
        p.setPos(pose.x(), py, pose.z());
        // The old and current positions and rotations are set equal, so rendering does not
        // interpolate and the player sits exactly on the pose.
        p.xo = p.xOld = pose.x();  p.yo = p.yOld = py;  p.zo = p.zOld = pose.z();
        p.setYRot(pose.yaw());   p.setXRot(pose.pitch());
        p.yRotO = pose.yaw();   p.xRotO = pose.pitch();
        p.setYHeadRot(pose.yaw());  p.yHeadRotO = pose.yaw();
        sneaking = (pose.flags() & SelfTrack.FLAG_SNEAK) != 0;
        p.setShiftKeyDown(sneaking);
        p.setSprinting((pose.flags() & SelfTrack.FLAG_SPRINT) != 0);
        p.setDeltaMovement(velocity(pose));
        // Riders follow the player, with their previous positions reset so nothing
        // interpolates from a stale start.
        for (var e : p.getPassengers()) {
            p.positionRider(e);
            e.xo = e.xOld = e.getX();  e.yo = e.yOld = e.getY();  e.zo = e.zOld = e.getZ();
        }
    }

    private net.minecraft.world.phys.Vec3 velocity(dev.frameback.replay.SelfPlayback.Pose now) {
        // No motion while paused.
        if (paused) return net.minecraft.world.phys.Vec3.ZERO;
        // The pose one game tick earlier on the timeline (at least one tick at speeds below 1x).
        dev.frameback.replay.SelfPlayback.Pose before = clip.self().poseAt(
                clock - 50.0f * Math.max(1.0f, speed()));
        if (before == null) return net.minecraft.world.phys.Vec3.ZERO;
        double dx = now.x() - before.x(), dy = now.y() - before.y(), dz = now.z() - before.z();
        // Jumps over 8 blocks are not movement.
        if (dx * dx + dy * dy + dz * dz > 64.0) return net.minecraft.world.phys.Vec3.ZERO;
        // minus one tick of gravity
        dy -= 0.08;
        return new net.minecraft.world.phys.Vec3(dx, dy, dz);
    }

    public double clock() { return clock; }
    /**
     * This is the clip's start offset, not where this playback began.
     */
    public double start() { return clip.meta().startOffsetMs; }
    public double end() { return clip.meta().durationMs; }
    /**
     * A positive exactSpeed wins over the SPEEDS entry.
     */
    public float speed() { return exactSpeed > 0 ? exactSpeed : SPEEDS[speedIndex]; }
    public boolean paused() { return paused; }
    public boolean ready() { return ready; }

    public void setPaused(boolean value) {
        paused = value;
        // lastNanos is reset so the time spent paused is not added as dt when playback resumes.
        lastNanos = System.nanoTime();
        applyTickRate();
    }

    public void changeSpeed(int delta) {
        // exactSpeed 0 makes speed() use SPEEDS again.
        exactSpeed = 0; // the quick index wins over a leftover exact speed
        // The index is clamped to 0..5: index 5 plus 1 stays at 4x.
        speedIndex = Math.max(0, Math.min(SPEEDS.length - 1, speedIndex + delta));
        applyTickRate();
    }

    /**
     * Relocates playback: a backward seek restarts the session at the target; a forward seek
     * keeps streaming in place.
     */
    public void seek(double t) {
        // The target is clamped to the clip's start offset and duration, not to this session's
        // startAt.
        t = Math.max(start(), Math.min(end(), t));
        // Packets already sent cannot be taken back, so only a backward seek rebuilds the session
        // from the target.
        if (t < clock) {
            Minecraft mc = Minecraft.getInstance();
            Screen parent = mc.gui.screen();
            double target = t;
            // State carried over into the new session.
            boolean wasPaused = paused;
            Screen keep = controller;
            Screen backTo = back;
            float speed = exactSpeed;
            int index = speedIndex;
            if (keep != null)
                parent = backTo != null ? backTo : new LibraryScreen(new TitleScreen());
            // This must come before start(), which applies the clip's server packs again.
            dev.frameback.record.ServerPacks.keepForNextReplay(); // same clip: same packs
            // This stays true until the new session's onPlayReady clears it.
            rewinding = true;
            // Cover the rejoin unless the timeline editor is in control.
            if (!(keep instanceof dev.frameback.edit.TimelineScreen)) dev.frameback.replay.RewindCover.begin();
            stop();
            mc.disconnectWithProgressScreen();
            start(clip, target, parent);
            if (current != null) {
                if (wasPaused) current.paused = true;
                current.controller = keep;
                current.exactSpeed = speed;
                current.speedIndex = index;
                current.back = backTo;
            }
            return;
        }
        pumpTo(t, false);
        clock = t;
    }

    public void setExactSpeed(float speed) {
        // An equal speed sends no tick-state packet.
        if (speed == exactSpeed) return;
        exactSpeed = speed;
        applyTickRate();
    }

    /** Starts a clip straight into the editor - the watchable replay never shows. */
    public static void startEditing(Clip clip, double at, Screen editor) {
        startEditing(clip, at, editor, new LibraryScreen(new TitleScreen()));
    }

    public static void startEditing(Clip clip, double at, Screen editor, Screen back) {
        Minecraft mc = Minecraft.getInstance();
        if (current != null) current.stop();
        if (mc.level != null) mc.disconnectWithProgressScreen();
        start(clip, at, back);
        // A LibraryScreen back is not stored, so exit() tries a rejoin before falling back to the
        // library.
        if (!(back instanceof LibraryScreen)) current.back = back;
        current.controller = editor;
        current.paused = true;
    }

    public Screen controller() { return controller; }

    /** The screen the user actually operates - the editor's child while flying behind the editor. */
    public static Screen shownScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof dev.frameback.edit.ReplayHost editor) return editor.child();
        return mc.gui.screen();
    }

    // Game ticks run at the replay speed (at most 20 per second) and freeze while paused.
    private void applyTickRate() {
        if (!ready) return;
        // The tick rate is 20 × min(1, speed): 0.5x gives 10 ticks per second and 4x gives 20. A
        // paused state freezes ticks.
        server.sendPacket(new net.minecraft.network.protocol.game.ClientboundTickingStatePacket(
                20.0f * Math.min(1.0f, speed()), paused));
    }

    static UUID uuidOr(String s) {
        // A string that is not a UUID gives a random UUID.
        try { return UUID.fromString(s); } catch (RuntimeException e) { return UUID.randomUUID(); }
    }
}
