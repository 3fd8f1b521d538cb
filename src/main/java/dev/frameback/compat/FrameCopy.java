package dev.frameback.compat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL30;

/**
 * Copies a render target into a texture registered under {@link #id}, for use as a preview.
 */
public final class FrameCopy implements AutoCloseable {
    /** Overwritable texture holder behind {@link #id}. */
    private static final class Holder extends AbstractTexture {
        /**
         * Null clears both texture and view. Otherwise a fresh view is made over t on each call.
         */
        void set(GpuTexture t) {
            if (textureView != null) textureView.close();
            texture = t;
            textureView = t == null ? null : RenderSystem.getDevice().createTextureView(t);
        }
    }

    private final Identifier id;
    private int width;
    private int height;
    private final Holder holder = new Holder();
    /** Copy target, allocated lazily at the source's size. */
    private GpuTexture texture;
    private GpuTextureView view;
    private boolean has;
    private int readFbo;
    private int drawFbo;
    /** CPU-uploaded preview texture, see {@link #show}. */
    private DynamicTexture shown;

    /**
     * Fullscreen copy pipeline: {@code TRACY_BLIT}'s vertex shader, topology and bind group layouts
     * with the {@code core/frame_copy} fragment shader. Built on first use.
     */
    private static RenderPipeline pipeline;

    public FrameCopy(String name) {
        // For example, name "main" gives frameback:frame/main. The holder is registered at once,
        // so the id resolves even before the first copy.
        id = Identifier.fromNamespaceAndPath("frameback", "frame/" + name);
        Minecraft.getInstance().getTextureManager().register(id, holder);
    }

    public Identifier id() {
        return id;
    }

    public boolean has() {
        return has;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Blits {@code source}'s color texture into the copy texture on the GPU, reallocating it when
     * the size changes. Empty targets are skipped.
     */
    public void copy(RenderTarget source) {
        int w = source.width, h = source.height;
        // A zero or negative size leaves the previous copy, size and has untouched.
        if (w <= 0 || h <= 0) return;
        // Width starts at 0, so the first non-empty copy always allocates.
        if (w != width || h != height) allocate(w, h);
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Frameback preview copy", view, Optional.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(pipeline());
            pass.bindTexture("InSampler", source.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.draw(3, 1, 0, 0); // no VBO — the vertex shader generates the fullscreen triangle
        }
        // Set only after the render pass has been closed.
        has = true;
    }

    private static RenderPipeline pipeline() {
        // Static and shared by every instance, so it is built once.
        if (pipeline == null) {
            var blit = RenderPipelines.TRACY_BLIT;
            var b = RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("frameback", "pipeline/frame_copy"))
                    .withVertexShader(blit.getVertexShader())
                    .withFragmentShader(Identifier.fromNamespaceAndPath("frameback", "core/frame_copy"))
                    .withPrimitiveTopology(blit.getPrimitiveTopology());
            // Every bind group layout of TRACY_BLIT is carried over, so this pipeline takes the
            // same bindings as that blit.
            for (var layout : blit.getBindGroupLayouts()) b.withBindGroupLayout(layout);
            pipeline = b.build();
        }
        return pipeline;
    }

    /**
     * Forces {@code img} opaque and shows it under {@link #id}, reusing the preview texture when
     * the size matches.
     */
    private void show(NativeImage img) {
        // ORing 0xff000000 sets the top byte of each pixel. For example, 0x00336699 becomes
        // 0xff336699.
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                img.setPixel(x, y, img.getPixel(x, y) | 0xff000000);
        // The width and height compared here are shared with the GPU copy texture.
        if (shown != null && img.getWidth() == width && img.getHeight() == height) {
            shown.setPixels(img);
            shown.upload();
        } else {
            width = img.getWidth();
            height = img.getHeight();
            shown = new DynamicTexture(() -> "Frameback preview", img);
            // Registers under the same id as holder, so the id now resolves to this texture
            // instead of the holder.
            Minecraft.getInstance().getTextureManager().register(id, shown);
        }
        has = true;
    }

    private void allocate(int w, int h) {
        // Closes the old texture and view before new ones are made.
        release();
        width = w;
        height = h;
        texture = RenderSystem.getDevice().createTexture("Frameback preview", 15,
                GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        view = RenderSystem.getDevice().createTextureView(texture);
        // Points the registered holder at the new texture, so the id shows this copy.
        holder.set(texture);
    }

    private void release() {
        if (texture != null) {
            // The holder is cleared before the texture is closed, so it never refers to a closed
            // texture.
            holder.set(null);
            view.close();
            texture.close();
            texture = null;
        }
    }

    @Override
    public void close() {
        shown = null;
        release();
        // Both framebuffers are deleted together and reset to 0, so a second close skips this
        // step.
        if (readFbo != 0) {
            GL30.glDeleteFramebuffers(readFbo);
            GL30.glDeleteFramebuffers(drawFbo);
            readFbo = drawFbo = 0;
        }
        Minecraft.getInstance().getTextureManager().release(id);
        has = false;
    }
}
