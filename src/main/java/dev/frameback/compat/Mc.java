package dev.frameback.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

/**
 * Version seam: Minecraft API calls routed through one class so the rest of the mod doesn't
 * depend on them directly.
 */
public final class Mc {
    private Mc() {
    }

    /**
     * The game renderer's main render target.
     */
    public static RenderTarget mainTarget(Minecraft mc) {
        // Routed through here so that callers don't touch gameRenderer directly.
        return mc.gameRenderer.mainRenderTarget();
    }

    /**
     * Recomputes the scaled GUI size and resizes the game renderer to the window's current size.
     */
    public static void resizeDisplay(Minecraft mc) {
        // Both calls read the window's current size, so call this after the window itself has been
        // resized.
        mc.resizeGui();
        // recreates the renderer's targets at the window's size
        mc.gameRenderer.resize(mc.getWindow().getWidth(), mc.getWindow().getHeight());
    }
}
