package dev.frameback.replay;

import dev.frameback.compat.FrameCopy;
import dev.frameback.compat.Mc;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.widget.Style;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Hides world rebuilds during playback, seeks in particular.
 *
 * <p>Snapshots the live scene onto a texture once, covers the screen with it, and keeps the cover
 * up through the rebuild. The cover lifts once the replay world has been back for a few frames,
 * or when there is no replay and no level left to cover.
 */
public final class RewindCover extends Overlay {
    /**
     * Static, so a single FrameCopy is created once and reused by every cover.
     */
    private static FrameCopy frame;
    private static RewindCover shown;

    private int readyFrames;

    /** Snapshots the scene and covers the screen with it, unless a cover is already up. */
    public static void begin() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is nothing to snapshot. While a cover is up, the first snapshot is
        // kept.
        if (mc.level == null || shown != null) return;
        if (frame == null) frame = new FrameCopy("rewind");
        frame.copy(Mc.mainTarget(mc));
        shown = new RewindCover();
        set(shown);
    }

    private static void set(Overlay overlay) {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setOverlay(overlay);
    }

    /** The loading screens shown while the world is being rebuilt. */
    private static boolean loadingScreen(Screen s) {
        return s instanceof GenericMessageScreen || s instanceof ProgressScreen
            || s instanceof LevelLoadingScreen;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Minecraft mc = Minecraft.getInstance();
        ReplaySession s = ReplaySession.current();
        // Counts frames with the replay ready, the level back and no loading screen in front.
        boolean back = s != null && s.ready() && mc.level != null && !loadingScreen(mc.gui.screen());
        if (back) {
            readyFrames++;
        }
        // Ready frames are never reset, so the cover lifts on the 7th ready frame counted. It also
        // lifts when the replay and the level are both gone and no loading screen is showing.
        if (s == null && mc.level == null && !loadingScreen(mc.gui.screen()) || readyFrames > 6) {
            // The removal is deferred out of rendering. Several frames may queue it before it
            // runs; the identity check lets only the first take effect.
            mc.execute(() -> {
                if (shown == this) {
                    shown = null;
                    set(null);
                }
            });
        }

        Canvas c = Canvas.begin(g);
        try {
            float w = g.guiWidth(), h = g.guiHeight();
            // The black fill shows when no snapshot is available.
            c.rect(0, 0, w, h, 0, 0xFF000000);
            if (frame != null && frame.has()) {
                c.image(frame.id(), 0, 0, w, h, frame.width(), frame.height(), 1f);
            }
            String label = Component.translatable("frameback.replay.rewinding").getString();
            float lw = c.width(label, 1f) + 16;
            c.rect(8, 8, lw, 16, 8, 0xCC000000);
            c.text(label, 16, 16, 1f, Style.TEXT, false);
        } finally {
            c.end();
        }
    }
}
