// Stand-in for the host (Minecraft): collects one frame's GUI drawing; here every draw call is a no-op.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    // Mods reach this by reflection to submit their own elements.
    private final GuiRenderState guiRenderState = new GuiRenderState();

    /** A frame of 960x540 GUI units (1920x1080 at GUI scale 2). */
    public GuiGraphicsExtractor() {
        this(960, 540);
    }

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int regionWidth, int regionHeight,
                     int textureWidth, int textureHeight, int argb) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }
}
