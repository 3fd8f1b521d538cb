// Stand-in for the host (Minecraft): the game's built-in render pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/**
 * Builds only three of the game's render pipelines, each from a location, a shader pair, an
 * optional sampler and triangle topology; the game's class defines many more pipelines.
 */
public final class RenderPipelines {
    /** Copies a sampled texture ("InSampler") over the whole target with a generated triangle. */
    public static final RenderPipeline TRACY_BLIT = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/tracy_blit"))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/blit_screen"))
            .withBindGroupLayout(BindGroupLayout.builder().withSampler("InSampler").build())
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();
    /** Flat-coloured GUI geometry. */
    public static final RenderPipeline GUI = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui"))
            .withVertexShader(Identifier.withDefaultNamespace("core/gui"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/gui"))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();
    /** Textured GUI geometry. */
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withBindGroupLayout(BindGroupLayout.builder().withSampler("Sampler0").build())
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    private RenderPipelines() {
    }
}
