package dev.frameback.compat;

import dev.frameback.FramebackClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/// Flawless Frames support: every mod that supports it hands us a callback, which exports switch on
/// so that every frame gets rendered.
public final class FlawlessFrames implements Consumer<Function<String, Consumer<Boolean>>> {
    /**
     * Copy-on-write, so update can iterate while another mod registers.
     */
    private static final List<Consumer<Boolean>> MODS = new CopyOnWriteArrayList<>();
    private static boolean active;

    @Override
    public void accept(Function<String, Consumer<Boolean>> provider) {
        // Each provider is asked only once, with this mod's id, for its switch.
        MODS.add(provider.apply("frameback"));
        FramebackClient.LOGGER.info("Frameback: a mod supports Flawless Frames; exports will ask it to render every frame");
    }

    /// Edges only — the callbacks are told only when the exporting state changes.
    public static void update(boolean exporting) {
        // Repeated calls with an unchanged state notify nobody. A callback added during an export
        // is first told at the next change.
        if (exporting == active) return;
        active = exporting;
        for (Consumer<Boolean> mod : MODS) mod.accept(exporting);
        if (!MODS.isEmpty()) {
            FramebackClient.LOGGER.info("Frameback: Flawless Frames {}", exporting ? "on" : "off");
        }
    }
}
