package dev.frameback.ui.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.WindowRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Thin wrapper over the non-SDF GuiGraphicsExtractor surface: matrices, scissor, and
 * {@link DynamicTexture} art.
 */
public final class Gfx {
    private Gfx() {
    }

    /** Minecraft's current GUI scale, rounded. */
    public static int guiScale() {
        // Math.round rounds halves up, so a fractional scale such as 2.5 reports as 3.
        return Math.round(Minecraft.getInstance().getWindow().getGuiScale());
    }

    public static void push(GuiGraphicsExtractor g) {
        g.pose().pushMatrix();
    }

    public static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    public static void translate(GuiGraphicsExtractor g, float x, float y) {
        g.pose().translate(x, y);
    }

    public static void scale(GuiGraphicsExtractor g, float s) {
        g.pose().scale(s, s);
    }

    /**
     * Enables a scissor for a rect and returns the rect actually applied (which may differ from the
     * requested one), so callers can clip hit-tests to exactly what was drawn.
     *
     * <p>The rect is clamped to the framebuffer (and to the size recorded in the current
     * {@code WindowRenderState}, if smaller), kept non-inverted and at least one pixel in each
     * direction, then snapped to {@code gs × gs} cells so it is always a positive multiple of
     * {@code gs} in size.
     *
     * @return the applied rect as {@code {x0, y0, x1, y1}}
     */
    public static float[] enableScissor(GuiGraphicsExtractor g, float x0, float y0,
                                        float x1, float y1, int gs) {
        Window window = Minecraft.getInstance().getWindow();
        int winW = window.getWidth();
        int winH = window.getHeight();
        // The size recorded in the window render state, when set, acts as an upper bound.
        WindowRenderState saved = Minecraft.getInstance().gameRenderer.gameRenderState().windowRenderState;
        if (saved.width > 0 && saved.height > 0) {
            winW = Math.min(winW, saved.width);
            winH = Math.min(winH, saved.height);
        }
        x0 = Math.max(0f, Math.min(winW, x0));
        // Each far edge is clamped to at least its near edge, so the rect can shrink to zero but
        // never invert.
        x1 = Math.max(x0, Math.min(winW, x1));
        y0 = Math.max(0f, Math.min(winH, y0));
        y1 = Math.max(y0, Math.min(winH, y1));
        if (x1 - x0 < 1f) {
            // A sliver under one pixel grows to exactly one pixel, pulled back from the right edge
            // so it still fits.
            x0 = Math.min(x0, winW - 1);
            x1 = x0 + 1f;
        }
        if (y1 - y0 < 1f) {
            y0 = Math.min(y0, winH - 1);
            y1 = y0 + 1f;
        }
        // Snap to the gs grid: top/left round down, bottom/right round up, at least one cell each way.
        x0 = (float) Math.floor(x0 / gs) * gs;
        y0 = (float) Math.floor(y0 / gs) * gs;
        x1 = Math.max(x0 + gs, (float) Math.ceil(x1 / gs) * gs);
        y1 = Math.max(y0 + gs, (float) Math.ceil(y1 / gs) * gs);
        // Keep it inside the framebuffer by moving back a whole, still aligned, gs-cell.
        if (y0 > winH - gs) {
            // Example: winH = 100 and gs = 3 gives y0 = 96 and y1 = 99. This keeps the whole cell
            // inside and stays aligned, but never goes below 0.
            y0 = Math.max(0f, (float) Math.floor((float) (winH - gs) / gs) * gs);
            y1 = y0 + gs;
        }
        if (x0 > winW - gs) {
            x0 = Math.max(0f, (float) Math.floor((float) (winW - gs) / gs) * gs);
            x1 = x0 + gs;
        }
        // Every edge is now a whole multiple of gs, so these casts drop nothing.
        g.enableScissor((int) x0, (int) y0, (int) x1, (int) y1);
        // Callers hit-test against these values, which can differ from the arguments.
        return new float[] {x0, y0, x1, y1};
    }

    /**
     * Builds a transient runtime texture from an ARGB int array and returns its id. Release it with
     * {@link #releaseTexture} when no longer needed.
     */
    public static Identifier createTexture(String path, int[] argb, int width, int height) {
        NativeImage image = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are read row-major, so argb must hold at least width × height entries.
                image.setPixel(x, y, argb[y * width + x]);
            }
        }

        // The id lives in this mod's namespace, so the same path always maps to the same id.
        Identifier id = Identifier.fromNamespaceAndPath("frameback", path);
        DynamicTexture texture = new DynamicTexture(() -> "Spotify Island artwork", image);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return id;
    }

    /**
     * Releases a texture created by {@link #createTexture} (avoids leaking GPU textures).
     */
    public static void releaseTexture(Identifier id) {
        Minecraft.getInstance().getTextureManager().release(id);
    }

    public static int getArgb(NativeImage image, int x, int y) {
        return image.getPixel(x, y);
    }

    public static void setArgb(NativeImage image, int x, int y, int argb) {
        image.setPixel(x, y, argb);
    }

    /** Draws a whole source texture into an {@code w×h} GUI rect at ({@code x},{@code y}). */
    public static void blitWhole(GuiGraphicsExtractor g, Identifier tex, int x, int y,
                                 int w, int h, int texW, int texH, int argb) {
        // The UV starts at 0,0 and the region is the full texture size, so the whole image is
        // stretched into w × h.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0f, 0f, w, h, texW, texH, texW, texH, argb);
    }

    /**
     * Draws a sub-region {@code rw×rh} starting at ({@code u},{@code v}) of a {@code texW×texH} source into a {@code w×h} GUI rect.
     */
    public static void blitRegion(GuiGraphicsExtractor g, Identifier tex, int x, int y,
                                  int w, int h, int u, int v, int rw, int rh, int texW, int texH, int argb) {
        // The source region rw × rh is scaled to fill w × h, so a mismatch stretches the art.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, w, h, rw, rh, texW, texH, argb);
    }

    /**
     * Draws a {@code regionSize} square starting at {@code (u,v)} of a {@code texSize} texture scaled into a {@code size} box — for icon atlases.
     */
    public static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, int size,
                            int u, int v, int regionSize, int texSize, int argb) {
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, size, size, regionSize, regionSize, texSize, texSize, argb);
    }
}
