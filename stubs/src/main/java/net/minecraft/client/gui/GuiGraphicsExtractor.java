// Stand-in for the host (Minecraft): collects one frame's GUI drawing; it keeps the text drawn, and nothing else.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    // Mods reach this by reflection to submit their own elements.
    private final GuiRenderState guiRenderState = new GuiRenderState();
    /** Host side: each text drawn, as "x,y text" at its GUI position after the pose. */
    public final List<String> texts = new ArrayList<>();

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
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        texts.add(Math.round(at.x) + "," + Math.round(at.y) + " " + text);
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
