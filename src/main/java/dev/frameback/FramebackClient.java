package dev.frameback;

import dev.frameback.clip.ClipMeta;
import dev.frameback.clip.ClipWriter;
import dev.frameback.clip.Thumbnail;
import dev.frameback.compat.FlawlessFrames;
import dev.frameback.compat.Hitboxes;
import dev.frameback.export.ExportJob;
import dev.frameback.export.Exports;
import dev.frameback.export.FfmpegEncoder;
import dev.frameback.export.Share;
import dev.frameback.live.LiveCapture;
import dev.frameback.live.SoundTrack;
import dev.frameback.record.ClipData;
import dev.frameback.record.LongRecording;
import dev.frameback.record.Recorder;
import dev.frameback.record.RecordingSession;
import dev.frameback.record.SelfRecorder;
import dev.frameback.record.ServerPacks;
import dev.frameback.replay.ReplayControls;
import dev.frameback.replay.ReplaySession;
import dev.frameback.screen.EncoderSetupScreen;
import dev.frameback.screen.GuideScreen;
import dev.frameback.screen.LibraryScreen;
import dev.frameback.ui.ClipToast;
import dev.frameback.ui.Island;
import dev.frameback.ui.RecIndicator;
import dev.frameback.ui.Theme;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FramebackClient implements ClientModInitializer {
    public static final String MOD_ID = "frameback";
    public static final Logger LOGGER = LoggerFactory.getLogger("Frameback");

    /** Registered with Minecraft (the referenced ogg must exist), used for every clip sound. */
    public static final SoundEvent CLIP_SOUND =
            SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(MOD_ID, "clip"));

    /** Prompt to install the encoder at most once per launch (reset on every restart). */
    private static boolean askedThisLaunch;
    /**
     * The guide opens at most once per launch, and only until guideDone is set.
     */
    private static boolean guidedThisLaunch;
    /** Whether an encoder is present. Only ever turns true within a run: installing one
     *  flips it without asking the player to restart. */
    private static volatile boolean ready;
    /** In-world ticks since the world loaded, for the one-time key reminder below. */
    private static int inWorldTicks;
    /**
     * Stays true for the rest of the launch once the key tip has been shown.
     */
    private static boolean tippedThisLaunch;

    @Override
    public void onInitializeClient() {
        // Capture is shut down before the client exits.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> LiveCapture.shutdown());
        // Run AWT headless unless something already chose otherwise.
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
        FramebackConfig.get();
        Diag.startup();
        // Moving old exports touches the disk, so it runs off the main thread.
        CompletableFuture.runAsync(Exports::moveOldExports);
        SoundTrack.ignore(CLIP_SOUND.location());
        Keys.register();
        // Calling this makes Dev run its static block now, at startup, rather than on the first
        // frame.
        Dev.install();
        // Our own screens draw the clip toast on top of themselves.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) ->
                {
                    // Only this mod's own screens get the overlay. The listener is registered on
                    // each screen instance as it is initialised.
                    if (screen.getClass().getName().startsWith("dev.frameback."))
                        ScreenEvents.afterExtract(screen).register((s, g, mx, my, delta) -> ClipToast.render(g));
                });

        // Outside a world, the library key opens the library from any screen except
        // the library itself, unless a text box has focus.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            // Inside a world, OPEN_CLIPS is handled in the tick handler instead. This hook covers
            // menus outside a world.
            if (mc.level == null && !(screen instanceof LibraryScreen)) {
                ScreenKeyboardEvents.afterKeyPress(screen).register((s, key) -> {
                    int code = key.key();
                    // Compares the raw key code with the current binding. The last check skips the
                    // press if another screen has already replaced this one.
                    if (code == KeyMappingHelper
                            .getBoundKeyOf(Keys.OPEN_CLIPS).getValue()
                            && !(s.getFocused() instanceof EditBox)
                            && mc.gui.screen() == s)
                        mc.gui.setScreen(gate(new LibraryScreen(s), s));
                });
            }

            // The library button is left off the pause screen during a replay.
            if (screen instanceof PauseScreen && !ReplaySession.active()) {
                Screens.getWidgets(screen).add(
                        Button.builder(Component.translatable("frameback.library.button"),
                                        b -> mc.gui.setScreen(gate(new LibraryScreen(screen), screen)))
                                .bounds(w - 84, 6, 78, 20)
                                .build());
            }

            if (screen instanceof TitleScreen) {
                Screens.getWidgets(screen).add(
                        Button.builder(Component.translatable("frameback.library.button"),
                                        b -> mc.gui.setScreen(gate(new LibraryScreen(screen), screen)))
                                .bounds(w - 84, 6, 78, 20)
                                .build());

                // Without an encoder every capture would do nothing, so the title
                // screen asks once per launch; otherwise the guide shows until done.
                if (!askedThisLaunch && !encoderReady()) {
                    // The flags are set before the screen switch, so a title screen that
                    // initialises again does not prompt twice. mc.execute defers the switch until
                    // init has finished.
                    askedThisLaunch = true;
                    mc.execute(() -> mc.gui.setScreen(EncoderSetupScreen.required(screen)));
                } else if (!FramebackConfig.get().guideDone && !guidedThisLaunch) {
                    guidedThisLaunch = true;
                    mc.execute(() -> mc.gui.setScreen(new GuideScreen(screen)));
                }
            }
        });

        // Drawn last, on top of the rest of the HUD.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "toast"),
                (g, tick) -> {
                    ClipToast.render(g);
                    // Drawn after the toast, so the indicator sits above it.
                    RecIndicator.render(g);
                });

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            keysTip(mc);
            FlawlessFrames.update(ExportJob.current() != null);
            Share.tick();

            ReplayControls.tick(mc);
            // Live capture runs only in a world with a recording session, outside a replay and
            // while no export is running.
            LiveCapture.tick(mc, mc.level != null && Recorder.current() != null
                    && !ReplaySession.active()
                    && ExportJob.current() == null);
            Exports.tick(mc);

            // After leaving a replay, a disconnect screen turns into the library.
            int left = ReplaySession.backToLibraryTicks;
            // A countdown window. If a disconnect screen appears before it reaches 0, it is
            // swapped for the library; after that, disconnects are left alone.
            if (left > 0) {
                ReplaySession.backToLibraryTicks = left - 1;
                if (mc.gui.screen() instanceof DisconnectedScreen) {
                    ReplaySession.backToLibraryTicks = 0;
                    mc.gui.setScreen(new LibraryScreen(new TitleScreen()));
                }
            }
            // During a replay nothing is recorded and the keys below do nothing.
            if (ReplaySession.active()) return;

            Recorder.sync();
            SelfRecorder.onTick(mc);

            // No encoder → none of this can produce anything. Turn every key on the
            // floor into the install screen instead, rather than failing quietly.
            if (!encoderReady()) {
                // Every queued click is drained, so old presses don't all fire once an encoder
                // appears. The setup screen opens only if no other screen is up.
                boolean pressed = false;
                for (KeyMapping k : Keys.all())
                    while (k.consumeClick()) pressed = true;
                if (pressed && mc.gui.screen() == null)
                    mc.gui.setScreen(EncoderSetupScreen.required(null));
                return;
            }

            // Each queued press saves its own clip, so two quick presses give two saves.
            while (Keys.SAVE.consumeClick())
                saveClip(mc, FramebackConfig.get().bufferSeconds);
            while (Keys.SAVE_15.consumeClick()) saveClip(mc, 15);
            while (Keys.SAVE_30.consumeClick()) saveClip(mc, 30);

            while (Keys.RECORD.consumeClick()) toggleRecording(mc);
            // maximum recording length reached
            if (LongRecording.mustStop()) saveRecording(LongRecording.stop());

            while (Keys.TOGGLE_BUFFER.consumeClick()) {
                boolean on = Recorder.toggleBuffering();
                if (FramebackConfig.get().showClipToast)
                    Island.show(on,
                            Component.translatable(on ? "frameback.buffer.on" : "frameback.buffer.off"),
                            Component.translatable(on ? "frameback.buffer.on.detail" : "frameback.buffer.off.detail").getString());
            }
            // No gate is needed here: every path that reaches this line already has an encoder.
            while (Keys.OPEN_CLIPS.consumeClick()) {
                mc.gui.setScreen(new LibraryScreen(mc.gui.screen()));
            }
        });
    }

    public static boolean encoderReady() {
        // Once found, the result is cached and never turns back to false. Until then, every call
        // searches again.
        if (!ready) ready = FfmpegEncoder.find() != null;
        return ready;
    }

    /** Once, after 100 ticks in a world, shows the save and library keys —
     *  unless the library has been seen already. */
    private static void keysTip(Minecraft mc) {
        // Leaving the world or entering a replay resets the count. 100 ticks is 5 s at 20 ticks
        // per second.
        if (mc.level == null || ReplaySession.active()) { inWorldTicks = 0; return; }
        // Only the exact 100th tick can trigger the tip; later ticks keep counting but never
        // match.
        if (++inWorldTicks != 100 || tippedThisLaunch) return;
        if (FramebackConfig.get().seenLibrary) return;
        tippedThisLaunch = true;
        Island.show(true,
                Component.translatable("frameback.tip.title"),
                Component.translatable("frameback.tip.keys",
                        Keys.SAVE.getTranslatedKeyMessage().getString(),
                        Keys.OPEN_CLIPS.getTranslatedKeyMessage().getString()).getString());
    }

    /** Where the library button leads: on to what was wanted once the encoder is there,
     *  otherwise to the encoder setup screen. */
    public static Screen gate(Screen wanted, Screen parent) {
        return encoderReady() ? wanted : EncoderSetupScreen.required(parent);
    }

    /** Cuts the last {@code seconds} from the current session and saves them. */
    static void saveClip(Minecraft mc, int seconds) {
        RecordingSession session = Recorder.current();
        // With no session there is nothing to cut; a null clip leads to the "nothing to save"
        // notice.
        save(mc, session == null ? null : session.cut(seconds), false);
    }

    /** Starts a long recording, or stops one that is running. */
    public static void toggleRecording(Minecraft mc) {
        if (LongRecording.running()) {
            saveRecording(LongRecording.stop());
            return;
        }
        if (LongRecording.start()) {
            playClipSound(mc);
            Island.show(true,
                    Component.translatable("frameback.recording.started"),
                    Component.translatable("frameback.recording.started.detail",
                            Keys.RECORD.getTranslatedKeyMessage(),
                            FramebackConfig.get().recordingMaxMinutes).getString());
        } else {
            Island.show(false,
                    Component.translatable("frameback.recording.cant"),
                    Component.translatable("frameback.recording.cant.detail").getString());
        }
    }

    /** Hands a finished recording to the same save path a clip takes, marked as a recording. */
    public static void saveRecording(ClipData clip) {
        save(Minecraft.getInstance(), clip, true);
    }

    /** Shared tail of a clip save and a recording save: write the file, tell the player. */
    private static void save(Minecraft mc, ClipData clip, boolean recording) {
        // The sound plays even when nothing is saved, so every press gets audible feedback.
        playClipSound(mc);
        if (clip == null) {
            if (FramebackConfig.get().showClipToast) {
                // Tells apart a buffer the player switched off from one that simply holds nothing
                // yet.
                if (Recorder.switchedOff()) {
                    // Say how to turn the buffer back on: the key if bound, else the settings.
                    String hint = Keys.TOGGLE_BUFFER.isUnbound()
                            ? Component.translatable("frameback.clip.off.hint_settings").getString()
                            : Component.translatable("frameback.clip.off.hint_key",
                            Keys.TOGGLE_BUFFER.getTranslatedKeyMessage()).getString();
                    Island.show(false, Component.translatable("frameback.clip.off"), hint);
                } else {
                    Island.show(false, Component.translatable("frameback.clip.nothing"),
                            Component.translatable("frameback.clip.nothing.hint").getString());
                }
            }
            return;
        }
        if (FramebackConfig.get().showClipToast) Island.progress(
                Component.translatable("frameback.toast.saving"));

        ClipMeta meta = new ClipMeta();
        meta.hitboxes = Hitboxes.shown();
        meta.serverPacks = ServerPacks.forClip();
        meta.minecraftVersion = SharedConstants.getCurrentVersion().name();
        meta.createdAt = System.currentTimeMillis();
        meta.server = clip.serverName();
        if (mc.player != null) {
            meta.playerName = mc.player.getGameProfile().name();
            meta.playerUuid = mc.player.getUUID().toString();
        }
        meta.startOffsetMs = clip.startOffsetMs();
        meta.durationMs = clip.durationMs();
        if (recording) meta.recording = true;
        // Rounds to the nearest second with a floor of 1. Examples: 14,600 ms gives 15, and 300 ms
        // gives 1.
        long savedSeconds = Math.max(1, (meta.durationMs - meta.startOffsetMs + 500) / 1000);
        // Recordings get no instant MP4, only the .fbclip file.
        Path liveVideo = null;
        CompletableFuture<Path> instant = null;

        // Start the live MP4 before the .fbclip write so the two overlap.
        if (!recording && LiveCapture.active()) {
            try {
                liveVideo = Files.createTempFile("frameback", ".mp4");
                instant = LiveCapture.save(savedSeconds, liveVideo);
            } catch (IOException e) {
                FramebackClient.LOGGER.warn("Frameback: instant clip failed", e);
            }
        }
        // Final copies, so the lambdas below can capture them.
        final CompletableFuture<Path> video = instant;
        final Path liveTemp = liveVideo;
        // The result is {clip file, MP4 path or null}; a null second entry means there is no MP4.
        Thumbnail.capture(thumb -> ClipWriter.writeAsync(clip, meta, thumb)
                .thenCompose(file -> video == null
                        ? CompletableFuture.completedFuture(new Object[]{file, null})
                        : video.handle((mp4, error) -> {
                    // An instant MP4 is a bonus. Whatever goes wrong here must never
                    // cost the player the clip file above, which already carries everything.
                    Path target = Exports.output(file, FramebackConfig.SizeTarget.QUALITY);
                    try {
                        if (error != null) throw error;
                        Files.createDirectories(target.getParent());
                        // Overwrites any earlier file already at the export path.
                        Files.move(mp4, target,
                                StandardCopyOption.REPLACE_EXISTING);
                        try {
                            // Files.createTempFile makes an owner-only file on POSIX systems; this
                            // widens it to world-readable like other exports.
                            Files.setPosixFilePermissions(target,
                                    PosixFilePermissions.fromString("rw-r--r--"));
                        } catch (UnsupportedOperationException | IOException ignored) {
                            // non-POSIX file system: permissions stay as they are
                        }
                        return new Object[]{file, target};
                    } catch (Throwable t) {
                        FramebackClient.LOGGER.warn(
                                "Frameback: instant MP4 failed (the replay is saved; it can still be exported)", t);
                        try {
                            Files.deleteIfExists(mp4 != null ? mp4 : liveTemp);
                        } catch (IOException ignored) {
                            // at worst an orphaned temp holding a copy of a clip
                        }
                        // This stage always completes normally, so an MP4 failure never fails the
                        // clip save.
                        return new Object[]{file, null};
                    }
                }))
                .whenComplete((result, error) -> mc.execute(() -> {
                    // result is null when an earlier stage failed, so it is read only when error
                    // is null. The notices run on the main thread.
                    if (error == null) FramebackClient.LOGGER.info("Frameback: saved {}{}", result[0],
                            result[1] != null ? " + " + result[1] : "");
                    if (!FramebackConfig.get().showClipToast) return;
                    if (error == null && result[1] == null
                            && FramebackConfig.get().instantClips && FfmpegEncoder.find() == null) {
                        // Instant clips are on but there is no encoder: the replay is
                        // saved, and the notice explains the missing MP4.
                        Island.show(false, Component.translatable("frameback.clip.saved_replay"),
                                Component.translatable("frameback.clip.no_encoder").getString());
                    } else if (error == null) Island.show(true,
                            Component.translatable(recording ? "frameback.recording.saved"
                                    : result[1] != null ? "frameback.clip.saved_mp4" : "frameback.clip.saved"),
                            Component.translatable(
                                    "frameback.clip.saved.detail",
                                    formatLength(savedSeconds), meta.server)
                                    .getString());
                    else Island.show(false,
                            Component.translatable("frameback.clip.failed"), "");
                })));
    }

    /** Plays the in-game clip sound through the UI path (doesn't depend on the world). */
    private static void playClipSound(Minecraft mc) {
        FramebackConfig cfg = FramebackConfig.get();
        // Volume runs on a 0–100 scale; zero or below plays nothing, and 75 becomes 0.75f.
        if (!cfg.clipSound || cfg.clipSoundVolume <= 0) return;
        mc.getSoundManager().play(
                SimpleSoundInstance.forUI(CLIP_SOUND, Theme.chimePitch(), cfg.clipSoundVolume / 100.0f));
    }

    private static String formatLength(long seconds) {
        // Examples: 45 gives "45s", and 75 gives "1:15".
        return seconds < 60 ? seconds + "s" : String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
