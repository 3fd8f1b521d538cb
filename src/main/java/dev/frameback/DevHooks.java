/*
 * Drives scripted client behaviour for development runs, all of it registered by install() only
 * when the frameback.dev system property is set. install() picks a mode from further system
 * properties, such as the library, editor, settings, replay or bench walkthroughs; most of them
 * return early, while rejoinTest, shareTest and acceptPacks fall through to the default in-world
 * handler. Each mode registers Fabric screen-init and end-of-tick callbacks that keep their
 * counters in one-element arrays and act at fixed tick numbers, often grabbing screenshots and
 * then calling mc.stop(). The default handler counts in-world ticks, can steer the player through
 * act(), auto-saves a clip and stops. frame() and logBench() share the static benchFrames list for
 * frame-time statistics.
 */
package dev.frameback;

import dev.frameback.clip.ClipWriter;
import dev.frameback.export.Share;
import dev.frameback.live.LiveCapture;
import dev.frameback.mixin.CreativeScreenAccessor;
import dev.frameback.record.Recorder;
import dev.frameback.screen.LibraryScreen;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

/**
 * Dev harness, gated behind -Dframeback.dev: scripted player actions, a frame-time benchmark and
 * screen walkthroughs that take screenshots and then stop the client.
 */
public final class DevHooks {
    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private DevHooks() {
    }
    /**
     * Called by act() on each tick from 100 to 180 when the player is in creative mode. It opens
     * the creative inventory at tick 100, selects the combat tab at 110 through the mixin
     * accessor, clicks picker slots 3 and 47 at 130 and 150, and closes the screen at 180.
     */
    private static void creativeRoutine(Minecraft mc, LocalPlayer p, int t) {
        if (t == 100) mc.gui.setScreen(new CreativeModeInventoryScreen(
                p, p.connection.enabledFeatures(), (Boolean) mc.options.operatorItemsTab().get()));

        // Runs on every tick of the window, so if the creative screen is not open (not yet shown,
        // or closed by the user), the tab, click and close steps below are skipped for that tick.
        if (!(mc.gui.screen() instanceof CreativeModeInventoryScreen screen)) return;
        if (t == 110) ((CreativeScreenAccessor) screen).frameback$selectTab(
                (CreativeModeTab) BuiltInRegistries.CREATIVE_MODE_TAB.getValueOrThrow(CreativeModeTabs.COMBAT));

        // Centres a 195 by 136 area on the screen to get the origin that slot x and y are offset
        // from; for example, a screen 427 wide gives left = (427 - 195) / 2 = 116.
        int left = (screen.width - 195) / 2;
        int top = (screen.height - 136) / 2;
        // click the centre of a picker slot, in screen coordinates
        java.util.function.IntConsumer click = slot -> {
            // The cast goes through Object to reach the picker menu's slots list; the slot index
            // picks the slot whose position is clicked.
            var s = ((net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen.ItemPickerMenu)
                    (Object) screen.getMenu()).slots.get(slot);
            var ev = new net.minecraft.client.input.MouseButtonEvent(
                    left + s.x + 8, top + s.y + 8, new net.minecraft.client.input.MouseButtonInfo(0, 0));
            // A press followed at once by a release, so the screen handles a complete click on the
            // same tick.
            screen.mouseClicked(ev, false);
            screen.mouseReleased(ev);
        };
        if (t == 130) click.accept(3);
        if (t == 150) click.accept(47);
        // Closing at tick 180 matches the end of act()'s inventory window, after which act() falls
        // through to walking or fighting.
        if (t == 180) mc.gui.setScreen(null);
    }

    /** Fights the nearest living entity within 8 blocks: aims at it, walks in, and cycles through
     * jump hits, plain hits and sprint hits with the first hotbar slot. */
    private static void fight(Minecraft mc, LocalPlayer p, int t) {
        net.minecraft.world.entity.Entity target = null;
        // Distances are squared, so the start value 64 limits the search to 8 blocks; an entity 5
        // blocks away gives 25 and replaces it, and each closer entity then lowers best again.
        double best = 64;
        for (var e : mc.level.entitiesForRendering()) {
            if (e == p || !(e instanceof net.minecraft.world.entity.LivingEntity) || !e.isAlive()) continue;
            if (e.distanceToSqr(p) < best) {
                best = e.distanceToSqr(p);
                target = e;
            }
        }
        if (target == null) return;
        double dx = target.getX() - p.getX();
        double dz = target.getZ() - p.getZ();
        // Aims 0.4 below the target's eye height rather than straight at the eyes.
        double dy = target.getEyeY() - 0.4 - p.getEyeY();
        // Yaw from atan2(-dx, dz): a target straight along +z (dx 0) gives 0 degrees, and one
        // along +x gives -90 degrees.
        p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // The pitch is negated because in Minecraft a negative X rotation looks up, so a target
        // above (dy > 0) gives a negative angle.
        p.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        p.getInventory().setSelectedSlot(0);

        // Three 30-tick phases: jump hit, plain hit, sprint hit.
        int phase = (t / 30) % 3;
        // k is the tick within the current 30-tick phase; for example, t = 95 gives phase (95 /
        // 30) % 3 = 0 and k = 5.
        int k = t % 30;
        // best holds the squared distance, so close means within 3 blocks.
        boolean close = best < 9;
        // Walks forward only while out of reach and only during the first 20 ticks of each phase,
        // then coasts.
        mc.options.keyUp.setDown(!close && k < 20);
        if (phase == 0) {
            // The jump at k 10 puts the attack at k 17 on the way down; the jump needs the player
            // on the ground.
            if (k == 10 && p.onGround()) p.jumpFromGround();
            if (k == 17 && close) mc.gameMode.attack(p, target); // descending = crit
        } else if (phase == 1) {
            // Clears the sprint flag that phase 2 of the previous cycle left on.
            p.setSprinting(false);
            if (k == 15 && close) mc.gameMode.attack(p, target);
        } else {
            // Sprinting starts three ticks before the hit at k 15.
            if (k == 12) p.setSprinting(true);
            if (k == 15 && close) mc.gameMode.attack(p, target);
        }
        // The swing animation plays on the same tick as each phase's attack, even when the target
        // is out of reach and no attack was sent.
        if ((k == 17 && phase == 0) || (k == 15 && phase != 0)) p.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * Runs once per in-world tick when frameback.dev.actor is set, with t counting those ticks
     * from 1. The chat, respawn and camera hooks combine with anything else; blocks, armor and
     * uses return at once, so only the first of them that is set runs.
     */
    private static void act(Minecraft mc, int t) {
        LocalPlayer p = mc.player;
        if (p == null || mc.gameMode == null) return;

        // Dev hook: send a numbered chat message every 2 s.
        if (Boolean.getBoolean("frameback.dev.chat") && t % 40 == 20) p.connection.sendChat("frameback chat test " + t / 40);

        // Respawns as soon as the death screen shows, so the script keeps going after the player
        // dies.
        if (mc.gui.screen() instanceof net.minecraft.client.gui.screens.DeathScreen) p.respawn();

        // Dev hook: cycle camera modes: third person back, then front, then first person.
        if (Boolean.getBoolean("frameback.dev.f5")) {
            // Ticks 60 to 199 use third person back, 200 to 249 third person front, and every
            // other tick, including those before 60, first person.
            mc.options.setCameraType(t >= 60 && t < 200 ? CameraType.THIRD_PERSON_BACK
                    : t >= 200 && t < 250 ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON);
        }

        // Dev hook: walk forward, then use and attack while looking down.
        if (Boolean.getBoolean("frameback.dev.blocks")) {
            p.setXRot(55); // look at the ground
            if (t == 40) p.getInventory().setSelectedSlot(1);
            mc.options.keyUp.setDown(t >= 40 && t < 70);
            // Use is held only on ticks that are multiples of 10, giving single-tick presses at
            // 80, 90 and so on up to 130. Attack is held for the first 5 of every 10 ticks from
            // 150 to 219.
            mc.options.keyUse.setDown(t >= 80 && t < 140 && t % 10 == 0);
            mc.options.keyAttack.setDown(t >= 150 && t < 220 && t % 10 < 5);
            return;
        }

        // Dev hook: use hotbar slots 4 and 5, logging what is worn on head and feet.
        if (Boolean.getBoolean("frameback.dev.armor")) {
            p.setXRot(10);
            if (t == 60) p.getInventory().setSelectedSlot(4);
            if (t == 100) p.getInventory().setSelectedSlot(5);
            if (t == 140) p.getInventory().setSelectedSlot(0);
            // Each use pulse lasts 4 ticks and starts 10 ticks after slot 4 or slot 5 is selected;
            // slot 0 is restored at 140.
            mc.options.keyUse.setDown((t >= 70 && t < 74) || (t >= 110 && t < 114)); // short use pulses
            // Logs once a second (every 20 ticks), showing what is worn on head and feet after
            // each use.
            if (t % 20 == 0)
                FramebackClient.LOGGER.info("[dev] armor t={} head={} feet={}", t, p.getItemBySlot(EquipmentSlot.HEAD), p.getItemBySlot(EquipmentSlot.FEET));
            return;
        }

        // Dev hook: item-use probe, holding use with slot 0 and then with slot 2 while looking up,
        // logging the use state every second.
        if (Boolean.getBoolean("frameback.dev.uses")) {
            // The pitch changes from 10 to -20 at tick 120, before slot 2 is selected at 140.
            p.setXRot(t < 120 ? 10 : -20);
            if (t == 50) p.getInventory().setSelectedSlot(0);
            // Two 50-tick holds: 60 to 109 with slot 0, and 150 to 199, which starts 10 ticks
            // after slot 2 is selected.
            mc.options.keyUse.setDown((t >= 60 && t < 110) || (t >= 150 && t < 200));
            if (t == 140) p.getInventory().setSelectedSlot(2);
            if (t % 20 == 0)
                FramebackClient.LOGGER.info("[dev] uses t={} using={} hand={} main={} off={} keyDown={} screen={} overlay={} active={}",
                        t, p.isUsingItem(), p.getUsedItemHand(), p.getMainHandItem(), p.getOffhandItem(),
                        mc.options.keyUse.isDown(), mc.gui.screen(), mc.gui.overlay(), mc.isWindowActive());
            return;
        }

        // Dev hook: inventory-interaction probe (open, cursor-drag swings, cross-slot and creative moves).
        if (t >= 100 && t <= 180) {
            // Stops any forward walking so the player stays still while the inventory is open.
            mc.options.keyUp.setDown(false);
            var window = mc.getWindow();
            double cx = window.getScreenWidth() / 2.0;
            double cy = window.getScreenHeight() / 2.0;

            if (p.isCreative()) {
                creativeRoutine(mc, p, t);
                return;
            }

            if (t == 100) mc.gui.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(p));

            // phase goes from 0 to 1 over the window. The cursor moves 160 px to the right,
            // starting 120 px left of centre, and bobs up and down by up to 30 px. At t = 140,
            // phase is 0.5, so x = cx - 40 and y = cy + 40 + sin(3) * 30, which is about cy +
            // 44.2.
            double phase = (t - 100) / 80.0;
            org.lwjgl.glfw.GLFW.glfwSetCursorPos(window.handle(),
                    cx - 120 + phase * 160, cy + 40 + Math.sin(phase * 6) * 30);

            // PICKUP clicks with button 0 alternate between taking and putting down the cursor
            // stack: the stack taken from slot 36 at tick 120 is put at slot 9 at 135, and the one
            // taken from 37 at 150 is put at 36 at 165.
            int id = p.containerMenu.containerId;
            if (t == 120) mc.gameMode.handleContainerInput(id, 36, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, p);
            if (t == 135) mc.gameMode.handleContainerInput(id, 9, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, p);
            if (t == 150) mc.gameMode.handleContainerInput(id, 37, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, p);
            if (t == 165) mc.gameMode.handleContainerInput(id, 36, 0, net.minecraft.world.inventory.ContainerInput.PICKUP, p);
            if (t == 180) mc.gui.setScreen(null);
            return;
        }

        // After tick 40, fight mode replaces the default wandering below.
        if (Boolean.getBoolean("frameback.dev.fight") && t > 40) {
            fight(mc, p, t);
            return;
        }

        // Default wandering: walk after tick 40, turn 3 degrees a tick, and swing the pitch within
        // plus or minus 15 degrees over about 126 ticks (2 * pi * 20).
        mc.options.keyUp.setDown(t > 40);
        p.setYRot(p.getYRot() + 3f);
        p.setXRot((float) Math.sin(t / 20.0) * 15f);
        // Moves through hotbar slots 0, 1 and 2 every 40 ticks; from slot 2 the modulo wraps back
        // to 0.
        if (t % 40 == 0) p.getInventory().setSelectedSlot((p.getInventory().getSelectedSlot() + 1) % 3);
        if (t % 10 == 0) {
            // Strike the nearest living entity within 6 blocks, if any.
            net.minecraft.world.entity.Entity target = null;
            // 36 is 6 squared. Unlike fight(), this search does not skip dead entities.
            double best = 36;
            for (var e : mc.level.entitiesForRendering()) {
                if (e == p || !(e instanceof net.minecraft.world.entity.LivingEntity)) continue;
                if (e.distanceToSqr(p) < best) {
                    best = e.distanceToSqr(p);
                    target = e;
                }
            }
            if (target != null) mc.gameMode.attack(p, target);
            // Swings every 10 ticks even when no target was found.
            p.swing(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Frame timestamps from System.nanoTime. frame() appends to it, the bench tick handler clears
     * it at each phase boundary, and logBench() reads it.
     */
    static final java.util.List<Long> benchFrames = new java.util.ArrayList<>();
    /**
     * Read once, when the class is loaded, so the property must be set at startup.
     */
    private static final boolean BENCH = Boolean.getBoolean("frameback.dev.bench");

    /** Records a frame timestamp while benchmarking. */
    public static void frame() {
        // Adds nothing unless the bench property was set, so outside bench runs the list stays
        // empty.
        if (BENCH) benchFrames.add(System.nanoTime());
    }

    /**
     * Computes frame-time statistics for the phase that has just ended, from the intervals between
     * consecutive stored timestamps.
     */
    private static void logBench(int phase) {
        // Evaluated on the client thread; the first 2 s of the phase are skipped as warm-up.
        Minecraft.getInstance().execute(() -> {
            java.util.List<Long> f = benchFrames;
            // With fewer than 20 frames recorded, nothing is logged.
            if (f.size() < 20) return;
            // The cutoff is 2 seconds (2e9 ns) after the first recorded frame.
            long from = f.get(0) + 2_000_000_000L;
            java.util.List<Long> dt = new java.util.ArrayList<>();
            for (int i = 1; i < f.size(); i++)
                if (f.get(i - 1) >= from) dt.add(f.get(i) - f.get(i - 1));
            dt.sort(null);
            double avg = dt.stream().mapToLong(Long::longValue).average().orElse(0) / 1e6;
            // The 99th percentile is taken from the sorted intervals; with 1000 intervals this is
            // index 990. The FPS fields are 1000 divided by a time in ms, so an average of 4 ms
            // reports 250 FPS.
            double p99 = dt.get((int) (dt.size() * 0.99)) / 1e6;
            // The even-phase "on" label matches the bench handler, which turns instant clips on
            // for even phases.
            FramebackClient.LOGGER.info("[bench] phase {} instant={} live={} avgFps={} avgMs={} p99Ms={} lows1%Fps={}",
                    phase, phase % 2 == 0 ? "on" : "off", LiveCapture.active(),
                    String.format("%.0f", 1000 / avg), String.format("%.2f", avg),
                    String.format("%.2f", p99), String.format("%.0f", 1000 / p99));
        });
    }

    /**
     * Called once at startup. Without frameback.dev it registers nothing. Otherwise it registers
     * the handlers for the first matching mode in the order below.
     */
    static void install() {
        if (!Boolean.getBoolean("frameback.dev")) return;
        if (Boolean.getBoolean("frameback.dev.library")) {
            // Opens the real Library (share/select/export/play) on real clips and shoots it.
            boolean[] opened = {false};
            int[] t = {0};
            boolean[] shot = {false};
            ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
                // Reacts only to the first title-screen init; mc.execute queues the screen change
                // as a client task, so it does not run inside the current init call.
                if (!opened[0] && screen instanceof TitleScreen) {
                    opened[0] = true;
                    mc.execute(() -> mc.gui.setScreen(new LibraryScreen(screen)));
                }
            });
            ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                // Ticks are counted only once the library has been opened and while no overlay,
                // such as a loading overlay, is showing, so tick numbers measure time spent on the
                // screens.
                if (mc.gui.overlay() != null || !opened[0]) return;
                t[0]++;
                if (t[0] == 40) net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
                // At tick 50 one action is chosen, in this order of priority: share, open the
                // export menu, export. Otherwise the first clip is played, unless hoverFirst is
                // set.
                if (t[0] == 50) {
                    Screen currentScreen = mc.gui.screen();
                    if (currentScreen instanceof LibraryScreen lib) {
                        if (Boolean.getBoolean("frameback.dev.shareTest")) lib.devShareFirst();
                        else if (Boolean.getBoolean("frameback.dev.exportMenu")) lib.devOpenExportMenu();
                        else if (Boolean.getBoolean("frameback.dev.export")) lib.devExportFirst();
                        else if (!Boolean.getBoolean("frameback.dev.hoverFirst")
                                && !Boolean.getBoolean("frameback.dev.shareTest"))
                            lib.devPlayFirst();
                    }
                }
                // share test: screenshots at fixed ticks while the share runs
                if (Boolean.getBoolean("frameback.dev.shareTest") && (t[0] == 60 || t[0] == 200 || t[0] == 400))
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
                // once sharing is idle and no export runs, shoot the library and stop
                if (Boolean.getBoolean("frameback.dev.shareTest") && t[0] > 100 && t[0] % 20 == 0 && Share.idle()
                        && dev.frameback.export.ExportJob.current() == null
                        && mc.gui.screen() instanceof LibraryScreen) {
                    // A screenshot every 20 ticks once sharing is idle, but the client stops only
                    // on multiples of 40: if idle is first seen at 140, it shoots at 140 and stops
                    // at 160; at 120 the shot and the stop fall on the same tick.
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
                    if (t[0] % 40 == 0) mc.stop();
                }
                // shoot the open export menu
                if (Boolean.getBoolean("frameback.dev.exportMenu") && t[0] == 62)
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
                // select the first clip, then shoot the grid
                if (Boolean.getBoolean("frameback.dev.select") && t[0] == 55) {
                    Screen currentScreen = mc.gui.screen();
                    if (currentScreen instanceof LibraryScreen lib) lib.devSelectFirst();
                }
                if (Boolean.getBoolean("frameback.dev.select") && t[0] == 64)
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
                // hover test: nothing is played, just stop
                if (Boolean.getBoolean("frameback.dev.hoverFirst") && !Boolean.getBoolean("frameback.dev.export")
                        && !Boolean.getBoolean("frameback.dev.exportMenu") && !Boolean.getBoolean("frameback.dev.shareTest")
                        && t[0] == 70) {
                    // The hover run plays nothing and ends at tick 70, as long as no export or
                    // share flag is also set.
                    mc.stop();
                }
                // export test: once rendering is done and the library is back, shoot it and stop
                if (Boolean.getBoolean("frameback.dev.export")) {
                    // Every 20 ticks after tick 60, while no export is rendering and the library
                    // is showing, it takes a shot, then stops 10 ticks later if a shot was taken.
                    // The return keeps the replay pause and the stop at 160 below from applying to
                    // export runs.
                    if (t[0] > 60 && !dev.frameback.export.Exports.rendering() && mc.gui.screen() instanceof LibraryScreen) {
                        if (t[0] % 20 == 0) {
                            net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
                            shot[0] = true;
                        }
                        if (t[0] % 20 == 10 && shot[0]) mc.stop();
                    }
                    return;
                }
                // For played clips, the replay is paused at tick 130 and shot at 145, but only if
                // its session is ready by then.
                dev.frameback.replay.ReplaySession r = dev.frameback.replay.ReplaySession.current();
                if (r != null && r.ready()) {
                    if (t[0] == 130) r.setPaused(true);
                    if (t[0] == 145) net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
                }
                // Play, hover, select and export-menu runs end at tick 160; share runs are left to
                // stop on the idle check above.
                if (t[0] == 160 && !Boolean.getBoolean("frameback.dev.shareTest")) mc.stop();
            });
            return;
        }
        // Editor mode: from the title screen it opens the editor on the .fbclip file modified most
        // recently.
        if (Boolean.getBoolean("frameback.dev.editor")) {
            boolean[] opened = {false};
            ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
                if (!opened[0] && screen instanceof TitleScreen) {
                    opened[0] = true;
                    mc.execute(() -> {
                        // try-with-resources closes the directory stream. If there is no .fbclip
                        // file, ifPresent opens nothing.
                        try (var files = java.nio.file.Files.list(
                                net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir()
                                        .resolve("frameback").resolve("clips"))) {
                            files.filter(f -> f.toString().endsWith(".fbclip"))
                                    .max(java.util.Comparator.comparingLong(f -> f.toFile().lastModified()))
                                    .ifPresent(dev.frameback.edit.EditorScreen::open);
                        } catch (java.io.IOException e) {
                            // Thrown when the clips directory cannot be listed, for example
                            // because it does not exist.
                            FramebackClient.LOGGER.warn("[dev] no clips to edit", e);
                        }
                    });
                }
            });
            // stop once back on the library screen with no export or replay running
            ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                // Checked every tick. The opened flag keeps the client from stopping before the
                // title screen has been seen, and the library-screen check means it stops once the
                // editor has returned there with no export or replay running.
                if (dev.frameback.export.ExportJob.current() == null
                        && mc.gui.screen() instanceof dev.frameback.screen.LibraryScreen
                        && !dev.frameback.replay.ReplaySession.active() && opened[0]) mc.stop();
            });
            return;
        }
        // Dev hook: auto-open Settings from the title screen and walk its tabs + search.
        if (Boolean.getBoolean("frameback.dev.settings")) {
            boolean[] opened = {false};
            int[] t = {0};
            ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
                if (!opened[0] && screen instanceof TitleScreen) {
                    opened[0] = true;
                    mc.execute(() -> mc.gui.setScreen(new dev.frameback.screen.SettingsScreen(screen)));
                }
            });
            ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                Screen currentScreen = mc.gui.screen();
                // Counts only while the settings screen is open and no overlay is showing.
                if (!(currentScreen instanceof dev.frameback.screen.SettingsScreen settings) || mc.gui.overlay() != null) return;
                t[0]++;
                // Moves to the next tab at ticks 50, 100 and 150. The search at 200 and the
                // first-entry open at 250 follow. The scroll at 52 runs two ticks after the first
                // tab switch. The step log at 8 past each multiple of 50 reports t / 50, so tick
                // 58 logs step 1.
                if (t[0] % 50 == 0 && t[0] > 0 && t[0] < 200) settings.devNextTab();
                if (t[0] == 200) settings.devSearch("fps");
                if (t[0] == 52) settings.devScroll(100000f); // scroll the list to the bottom
                if (t[0] % 50 == 8) FramebackClient.LOGGER.info("[dev] settings step {}", t[0] / 50);
                if (t[0] == 250) settings.devOpenFirst();
                if (t[0] == 320) mc.stop();
            });
            return;
        }
        // Dev hook: leave the server to watch the newest clip, close it, and log whether the client
        // got back onto a server.
        if (Boolean.getBoolean("frameback.dev.rejoinTest")) {
            int[] t = {0};
            ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                // The counter stays at 0 until the client is in a level on a server; after that it
                // keeps counting every tick, including while disconnected.
                if (t[0] == 0 && (mc.level == null || !dev.frameback.replay.Rejoin.onServer(mc))) return;
                t[0]++;
                // At tick 100 it takes the clip that comes last in file-name order, remembers the
                // server, disconnects and starts the replay with a new title screen to return to.
                // Any failure, including an empty directory, is logged and the test carries on.
                if (t[0] == 100) try (var files = java.nio.file.Files.list(ClipWriter.clipsDir())) {
                    Path latest = files.filter(p -> p.toString().endsWith(".fbclip")).sorted()
                            .reduce((a, b) -> b).orElseThrow();
                    FramebackClient.LOGGER.info("[dev] rejoin test: leaving {} to watch {}",
                            mc.getCurrentServer().ip, latest.getFileName());
                    dev.frameback.replay.Rejoin.remember(mc);
                    mc.disconnectWithProgressScreen();
                    dev.frameback.replay.ReplaySession.start(dev.frameback.replay.ClipReader.read(latest),
                            new TitleScreen());
                } catch (Exception e) {
                    FramebackClient.LOGGER.error("[dev] rejoin test failed", e);
                }
                // The clip is closed at tick 340, if a replay session still exists.
                if (t[0] == 340 && dev.frameback.replay.ReplaySession.current() != null) {
                    FramebackClient.LOGGER.info("[dev] rejoin test: closing the clip");
                    dev.frameback.replay.ReplaySession.current().exit();
                }
                if (t[0] == 600) {
                    // Counts as back on a server only when a server entry is set, no replay is
                    // active and a level is loaded.
                    FramebackClient.LOGGER.info("[dev] rejoin test: back on a server = {} ({})",
                            mc.getCurrentServer() != null && !dev.frameback.replay.ReplaySession.active() && mc.level != null,
                            mc.getCurrentServer() == null ? "none" : mc.getCurrentServer().ip);
                    mc.stop();
                }
            });
        }
        // Dev hook: share the newest clip that already has a quality export.
        if (Boolean.getBoolean("frameback.dev.shareTest")) {
            // Share mode: once per run, from the first title-screen init. It has no return, so
            // later handlers are registered too.
            boolean[] started = {false};
            // start once the title screen is up
            ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
                if (started[0] || !(screen instanceof net.minecraft.client.gui.screens.TitleScreen)) return;
                started[0] = true;
                mc.execute(() -> {
                    try (var files = java.nio.file.Files.list(ClipWriter.clipsDir())) {
                        // Keeps only clips whose QUALITY export file already exists and takes the
                        // last one in file-name order. If there is none, orElseThrow ends up in
                        // the catch block below.
                        Path clip = files.filter(p -> p.toString().endsWith(".fbclip"))
                                .filter(p -> java.nio.file.Files.exists(
                                        dev.frameback.export.Exports.output(p, FramebackConfig.SizeTarget.QUALITY)))
                                .sorted().reduce((a, b) -> b).orElseThrow();
                        FramebackClient.LOGGER.info("[dev] share test: sharing {} (already shared: {})",
                                clip.getFileName(), Share.shared(clip) != null);
                        Share.share(clip, dev.frameback.export.Exports.output(clip, FramebackConfig.SizeTarget.QUALITY));
                        mc.execute(() -> FramebackClient.LOGGER.info("[dev] share test: clipboard now {}",
                                mc.keyboardHandler.getClipboard()));
                    } catch (Exception e) {
                        FramebackClient.LOGGER.error("[dev] share test failed", e);
                    }
                });
            });
        }
        // Replay mode: opens the clip that comes last in file-name order, with the title screen as
        // the screen to return to.
        if ("latest".equals(System.getProperty("frameback.dev.replay"))) {
            // Dev hook: open the newest clip from the title screen.
            boolean[] opened = {false};
            ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
                if (!opened[0] && screen instanceof TitleScreen) {
                    opened[0] = true;
                    mc.execute(() -> {
                        try (var files = java.nio.file.Files.list(dev.frameback.clip.ClipWriter.clipsDir())) {
                            Path latest = files.filter(p -> p.toString().endsWith(".fbclip"))
                                    .sorted().reduce((a, b) -> b).orElseThrow();
                            FramebackClient.LOGGER.info("[dev] replaying {}", latest);
                            dev.frameback.replay.ReplaySession.start(dev.frameback.replay.ClipReader.read(latest), screen);
                        } catch (Exception e) {
                            FramebackClient.LOGGER.error("[dev] couldn't open latest clip", e);
                        }
                    });
                }
            });
            // Counts only ticks on which a replay session exists and is ready, so loading time is
            // excluded.
            int[] replayTicks = {0};
            ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                // after the replay was exited, keep counting to shoot the result and stop
                if (Boolean.getBoolean("frameback.dev.exitTest") && replayTicks[0] >= 90) {
                    replayTicks[0]++;
                    if (replayTicks[0] == 130) net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
                    if (replayTicks[0] == 140) mc.stop();
                    return;
                }
                dev.frameback.replay.ReplaySession r = dev.frameback.replay.ReplaySession.current();
                if (r == null || !r.ready()) return;
                replayTicks[0]++;
                int t = replayTicks[0];
                // The shot at 60 comes while the replay is paused (ticks 50 to 79); the later ones
                // at 130, 165 and 230 are during playback. The log gives the replay clock in ms.
                if (t == 60 || t == 130 || t == 165 || t == 230) {
                    FramebackClient.LOGGER.info("[dev] replay at {} ms, screenshot", (long) r.clock());
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
                }
                if (Boolean.getBoolean("frameback.dev.exitTest") && t == 90) {
                    // leave the replay
                    r.exit();
                }
                if (t == 50) r.setPaused(true);
                if (t == 80) r.setPaused(false);
                // Ends a normal replay run; exit-test runs stop at 140 instead.
                if (t == 250) mc.stop();
            });
            return;
        }
        // Dev hook: frame times with instant clips alternately on and off, the number to
        // have before and after any change in the capture path.
        if (Boolean.getBoolean("frameback.dev.bench")) {
            int[] t = {0};
            ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                if (mc.level == null || mc.player == null) return;
                t[0]++;
                // Set once, on the first in-world tick: no vsync and a 260 FPS cap, so frame times
                // reflect rendering cost.
                if (t[0] == 1) {
                    mc.options.enableVsync().set(false);
                    mc.options.framerateLimit().set(260);
                    // only throttle when minimized, so an unfocused window keeps rendering at full rate
                    mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
                }
                // keep the view turning, same as a player looking around
                mc.player.setYRot(mc.player.getYRot() + 4);
                mc.player.setXRot(10); // look toward the terrain

                // For example, t = 800 gives phase 2 with instant clips on, and logs phase 1,
                // which had them off. At t = 400 nothing is logged, so phase 0 serves as warm-up.
                // The logged phases 1 to 5 alternate off, on, off, on, off.
                int phase = t[0] / 400; // 400 ticks (20 s) per phase
                boolean on = phase % 2 == 0;
                if (t[0] % 400 == 0) {
                    if (phase >= 2) logBench(phase - 1);
                    FramebackConfig.get().instantClips = on;
                    benchFrames.clear();
                }
                // Stops one tick after the boundary at 2400, where phase 5 was logged.
                if (t[0] == 2401) mc.stop();
            });
            return;
        }
        // pre-accept whatever resource pack the current server offers
        if (Boolean.getBoolean("frameback.dev.acceptPacks")) {
            // Every tick, while connected to a server and not in a replay, the server's
            // resource-pack status is set to enabled.
            ClientTickEvents.START_CLIENT_TICK.register(mc -> {
                if (mc.getCurrentServer() != null && !dev.frameback.replay.ReplaySession.active())
                    mc.getCurrentServer().setResourcePackStatus(net.minecraft.client.multiplayer.ServerData.ServerPackStatus.ENABLED);
            });
        }
        // Also reached after the rejoin, share and accept-packs modes, which do not return, so
        // those runs get this auto-save and stop as well. The default of 30 seconds gives 600
        // ticks.
        int clipAfterTicks = Integer.getInteger("frameback.dev.clipAfterSeconds", 30) * 20;
        boolean actor = Boolean.getBoolean("frameback.dev.actor");
        int[] inWorldTicks = {0};

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.level == null || mc.player == null) return; // only tick once we're actually in a world
            inWorldTicks[0]++;

            if (actor) act(mc, inWorldTicks[0]);

            // Logs recorder statistics every 200 ticks (10 s) while a recorder exists.
            if (inWorldTicks[0] % 200 == 0 && Recorder.current() != null) {
                FramebackClient.LOGGER.info("[dev] recording: {}", Recorder.current().debugStats());
            }

            // Dev hooks: switch the buffer mode or toggle buffering at a given tick, without the
            // settings screen.
            if (inWorldTicks[0] == Integer.getInteger("frameback.dev.modeSwitchAt", -1)) {
                FramebackConfig.get().bufferMode = FramebackConfig.BufferMode.WHILE_PLAYING;
                FramebackClient.LOGGER.info("[dev] buffer mode switched to while playing");
            }
            if (inWorldTicks[0] == Integer.getInteger("frameback.dev.manualOnAt", -1)) {
                FramebackClient.LOGGER.info("[dev] buffering turned {}", Recorder.toggleBuffering() ? "on" : "off");
            }

            // With the default of 600, the clip is saved at tick 600, shots are taken at 606 and
            // 630, and the client stops at 700.
            if (inWorldTicks[0] == clipAfterTicks) {
                FramebackClient.LOGGER.info("[dev] auto-saving clip");
                FramebackClient.saveClip(Minecraft.getInstance(), FramebackConfig.get().bufferSeconds);
            }
            if (inWorldTicks[0] == clipAfterTicks + 6 || inWorldTicks[0] == clipAfterTicks + 30) {
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, mc.gameRenderer.mainRenderTarget(), msg -> {});
            }
            if (inWorldTicks[0] == clipAfterTicks + 100) mc.stop();
        });
    }
}
