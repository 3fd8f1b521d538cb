// Stand-in for the host (Minecraft): the game renderer. It draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.DeltaTracker;

public class GameRenderer {
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderer() {
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    /** Resizes the main target to the window's framebuffer size. */
    public void resize(int width, int height) {
        mainRenderTarget.width = width;
        mainRenderTarget.height = height;
    }

    /** Gathers what the next frame draws. */
    public void extract(DeltaTracker deltaTracker, boolean renderLevel) {
    }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
    }

    public void renderLevel(DeltaTracker deltaTracker) {
    }
}
