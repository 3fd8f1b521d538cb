package dev.frameback.ui.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * Batches colored quads into one {@link GuiElementRenderState}, submitted in the GUI pass.
 *
 * <p>The reported bounds are the quads' extent mapped through the pose captured at submit time, so
 * culling matches the actual on-screen quads even under a scale transform.</p>
 *
 * <p>Packed layout per quad: {@code x0, y0, x1, y1, topColor, bottomColor} (ints reinterpreted as floats
 * so the whole batch is a single float[]).</p>
 */
public final class ShapeBatch implements GuiElementRenderState {

    /**
     * Floats per quad: four coordinates and two packed colors.
     */
    private static final int STRIDE = 6;

    private float[] quads = new float[64 * STRIDE]; // grows by doubling
    private int count;

    /**
     * The extent is kept in untransformed coordinates; submit maps it through the pose.
     */
    private float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

    private static Field guiRenderStateField;

    // transient, set per submit
    private Matrix3x2f pose;
    private ScreenRectangle bounds;
    private ScreenRectangle scissor;

    /** Adds a flat-colored quad. No-op for empty or fully transparent quads. */
    public void fill(float x0, float y0, float x1, float y1, int argb) {
        fill(x0, y0, x1, y1, argb, argb);
    }

    /** Adds a vertically-gradient quad (top color -> bottom color). */
    public void fill(float x0, float y0, float x1, float y1, int top, int bottom) {
        if (x1 <= x0 || y1 <= y0 || ((top | bottom) >>> 24) == 0) {
            return;
        }
        // Doubling always frees room for one more quad, since every quad is the same size.
        if ((count + 1) * STRIDE > quads.length) {
            quads = Arrays.copyOf(quads, quads.length * 2);
        }
        int i = count++ * STRIDE;
        quads[i] = x0;
        quads[i + 1] = y0;
        quads[i + 2] = x1;
        quads[i + 3] = y1;
        // Read back with floatToRawIntBits. floatToIntBits would collapse any color whose bits
        // form a NaN.
        quads[i + 4] = Float.intBitsToFloat(top);
        quads[i + 5] = Float.intBitsToFloat(bottom);
        minX = Math.min(minX, x0);
        minY = Math.min(minY, y0);
        maxX = Math.max(maxX, x1);
        maxY = Math.max(maxY, y1);
    }

    /**
     * Captures the current transform + scissor and hands the batch to the GUI render state.
     * Does nothing if the batch is empty or fully clipped.
     */
    public void submit(GuiGraphicsExtractor g, int[] clip) {
        if (count == 0) {
            return;
        }
        // Copy the matrix so later changes to the pose don't affect this batch.
        pose = new Matrix3x2f(g.pose());
        // clip holds x, y, width, height. Null means no scissor.
        scissor = clip == null ? null : new ScreenRectangle(clip[0], clip[1], clip[2], clip[3]);
        // Mapping two opposite corners and taking min/max is exact for scale and translate.
        Vector2f a = pose.transformPosition(minX, minY, new Vector2f());
        Vector2f b = pose.transformPosition(maxX, maxY, new Vector2f());
        int bx0 = (int) Math.floor(Math.min(a.x, b.x));
        int by0 = (int) Math.floor(Math.min(a.y, b.y));
        int bx1 = (int) Math.ceil(Math.max(a.x, b.x));
        int by1 = (int) Math.ceil(Math.max(a.y, b.y));
        // Width and height are kept at least 1, so a zero-size extent still makes a rectangle.
        ScreenRectangle full = new ScreenRectangle(bx0, by0, Math.max(1, bx1 - bx0), Math.max(1, by1 - by0));
        bounds = scissor != null ? full.intersection(scissor) : full;
        if (bounds == null) {
            return; // fully clipped
        }
        // The render state is a private field of GuiGraphicsExtractor, reached by reflection.
        renderState(g).addGuiElement(this);
    }

    private static GuiRenderState renderState(GuiGraphicsExtractor g) {
        try {
            // The field is found by its type once and cached for all batches.
            if (guiRenderStateField == null) {
                for (Field f : GuiGraphicsExtractor.class.getDeclaredFields()) {
                    if (f.getType() == GuiRenderState.class) {
                        f.setAccessible(true);
                        guiRenderStateField = f;
                        break;
                    }
                }
            }
            return (GuiRenderState) guiRenderStateField.get(g);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Spotify Island: can't reach the GUI render state", e);
        }
    }

    // GuiElementRenderState ----------------------------------------------------------------------

    @Override
    public void buildVertices(VertexConsumer consumer) {
        for (int q = 0; q < count; q++) {
            int i = q * STRIDE;
            float x0 = quads[i], y0 = quads[i + 1], x1 = quads[i + 2], y1 = quads[i + 3];
            int top = Float.floatToRawIntBits(quads[i + 4]);
            int bottom = Float.floatToRawIntBits(quads[i + 5]);
            // Vertex order is top-left, bottom-left, bottom-right, top-right. The y0 vertices take
            // the top color, giving the vertical gradient.
            vertex(consumer, x0, y0, top);
            vertex(consumer, x0, y1, bottom);
            vertex(consumer, x1, y1, bottom);
            vertex(consumer, x1, y0, top);
        }
    }

    private void vertex(VertexConsumer consumer, float x, float y, int color) {
        // The pose is applied per vertex, so stored quads stay in pre-transform coordinates.
        consumer.addVertexWith2DPose(pose, x, y).setColor(color);
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public TextureSetup textureSetup() {
        return TextureSetup.noTexture();
    }

    @Override
    public ScreenRectangle scissorArea() {
        // Null means the element is not clipped.
        return scissor;
    }

    @Override
    public ScreenRectangle bounds() {
        return bounds;
    }
}
