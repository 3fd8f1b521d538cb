// Stand-in for the host (Minecraft): the game renderer. It draws no world; it gathers the GUI's frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.frameback.export.ExportJob;
import dev.frameback.record.SelfRecorder;
import dev.frameback.replay.ReplaySession;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** GameRendererMixin's hooks are made at the points it names: render HEAD and RETURN, renderLevel HEAD and TAIL. */
public class GameRenderer {
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final GameRenderState gameRenderState = new GameRenderState();
    /** Host side: the GUI the last frame drew. */
    public GuiGraphicsExtractor lastFrame = new GuiGraphicsExtractor();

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

    /** One frame: the world when asked for and there is one, then the HUD, the open screen and overlay. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (!ExportJob.progressPass()) {
            ReplaySession replay = ReplaySession.current();
            if (replay != null) replay.frame();
            else SelfRecorder.onFrame(deltaTracker.getGameTimeDeltaPartialTick(true));
        }
        Minecraft mc = Minecraft.getInstance();
        if (renderLevel && mc.level != null) renderLevel(deltaTracker);

        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        int mouseX = (int) (mc.mouseHandler.xpos() / mc.getWindow().getGuiScale());
        int mouseY = (int) (mc.mouseHandler.ypos() / mc.getWindow().getGuiScale());
        HudElementRegistry.elements().values().forEach(h -> h.render(g, deltaTracker));
        Screen screen = mc.gui.screen();
        mc.gui.extractRenderState(g, mouseX, mouseY, 0f);
        if (screen != null) ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, g, mouseX, mouseY, 0f);
        lastFrame = g;
        ExportJob.afterRender();
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        if (ExportJob.devBlocksWorld()) return;
        ExportJob.worldDrawn();
    }
}
