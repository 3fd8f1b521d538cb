/*
 * Blurs frames on the GPU by summing weighted, gamma-linearized copies of source frames into
 * per-slot half-float textures, then writing their normalized mean, with gamma reapplied, into an
 * 8-bit target. The constructor builds the shared pipelines and allocates slots plus one
 * accumulation texture, the last one kept for check. Each slot expects an add with first set,
 * which clears it, then further adds, then resolve. Every add and resolve goes through draw, which
 * takes the next slice of the parameter ring and renders one full-screen triangle. check runs a
 * known round trip on the spare slot and reports its mean difference from the source through a
 * callback.
 */
package dev.frameback.compat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.DoubleConsumer;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Production {@link GpuBlur}: additive accumulation of taps in a half-float target, one resolve.
 * Its two pipelines are compiled once from the shader sources below and shared by all instances.
 * Parameters go in through a dynamic uniform buffer: one small write per draw, a fresh offset each time, so a
 * tap never stomps one the GPU hasn't read yet.
 */
final class GpuBlurPipeline extends GpuBlur {
    /**
     * With 256 slices of STRIDE bytes the parameter buffer is 65536 bytes, and a slice's offset
     * comes round again only after 256 further draws.
     */
    private static final int RING = 256;
    private static final int STRIDE = 256; // keeps each parameter slice on a 256-byte offset
    /**
     * Builds one triangle covering the viewport from gl_VertexID alone, with no vertex buffer: IDs
     * 0, 1 and 2 give uv (0,0), (2,0) and (0,2), which map to clip positions (-1,-1), (3,-1) and
     * (-1,3).
     */
    private static final String VERTEX =
            """
                    #version 330
                    void main() {
                        vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                        gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
                    }
                    """;
    /**
     * Reads the source texel under each fragment, raises it to Params.y to linearize it and scales
     * it by the tap weight in Params.x; the pipeline's additive blend then sums the taps.
     */
    private static final String ADD =
            """
                    #version 330
                    uniform sampler2D InSampler;
                    layout(std140) uniform BlurParams {
                        vec4 Params;
                    };
                    out vec4 fragColor;
                    void main() {
                        vec3 c = texelFetch(InSampler, ivec2(gl_FragCoord.xy), 0).rgb;
                        fragColor = vec4(Params.x * pow(c, vec3(Params.y)), 1.0);
                    }
                    """;
    /**
     * Scales the sum by Params.x, clamps negatives to zero before the fractional power and raises
     * to 1/Params.y to restore gamma; with gamma off Params.y is 1.0, so both powers leave colors
     * unchanged.
     */
    private static final String RESOLVE = """
            #version 330
            uniform sampler2D InSampler;
            layout(std140) uniform BlurParams {
                vec4 Params;
            };
            out vec4 fragColor;
            void main() {
                vec3 c = texelFetch(InSampler, ivec2(gl_FragCoord.xy), 0).rgb * Params.x;
                fragColor = vec4(pow(max(c, vec3(0.0)), vec3(1.0 / Params.y)), 1.0);
            }
            """;
    /**
     * Both stay null until both pipelines compile, and are set together at the end of pipelines().
     */
    private static RenderPipeline addPipeline, resolvePipeline;

    private final int width, height;
    private final float gamma;
    /**
     * Half floats keep sums above 1.0 that an 8-bit target would clip.
     */
    private final GpuTexture[] acc;
    private final GpuTextureView[] accView;
    private final GpuBuffer params;
    /**
     * Native staging memory for one std140 vec4 of parameters, reused by every draw and freed in
     * close or after a failed construction.
     */
    private final ByteBuffer scratch = MemoryUtil.memAlloc(16);
    /**
     * Index of the next ring slice, wrapping at RING.
     */
    private int nextParam;

    GpuBlurPipeline(int width, int height, int slots, boolean gamma) {
        this.width = width;
        this.height = height;
        // The value is used as a power in both shaders; 1.0 leaves colors untouched.
        this.gamma = gamma ? 2.2f : 1.0f;
        try {
            pipelines();
            GpuDevice device = RenderSystem.getDevice();
            acc = new GpuTexture[slots + 1];
            accView = new GpuTextureView[slots + 1];
            for (int i = 0; i < acc.length; i++) {
                // Each texture has the blur's width and height because the shaders fetch texels
                // one-to-one by fragment position.
                acc[i] = device.createTexture("Frameback blur sum", 15, GpuFormat.RGBA16_FLOAT, width, height, 1, 1);
                accView[i] = device.createTextureView(acc[i]);
            }
            params = device.<String>createBuffer(() -> "Frameback blur params", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, (long) STRIDE * RING);
            if (Boolean.getBoolean("frameback.dev.breakGpuBlur")) // test hook (-PbreakGpuBlur) that forces the failure path
                throw new IllegalStateException("broken on purpose (-PbreakGpuBlur)");
        } catch (RuntimeException | Error e) {
            // Frees whatever was allocated before the failure; fields not yet assigned are still
            // null and are skipped, then the error propagates.
            releasePartial();
            throw e;
        }
    }

    private void releasePartial() {
        for (int i = 0; acc != null && accView != null && i < acc.length; i++) {
            if (accView[i] != null) accView[i].close();
            if (acc[i] != null) acc[i].close();
        }
        if (params != null) params.close();
        MemoryUtil.memFree(scratch);
    }

    private static void pipelines() {
        // Returns once a previous call has succeeded; a failed compile leaves both fields null, so
        // the next construction tries again.
        if (addPipeline != null) return;
        BindGroupLayout layout = BindGroupLayout.builder().withSampler("InSampler").withUniform("BlurParams", UniformType.UNIFORM_BUFFER).build();
        Identifier vsh = Identifier.fromNamespaceAndPath("frameback", "core/blur");
        Identifier add = Identifier.fromNamespaceAndPath("frameback", "core/blur_add");
        Identifier resolve = Identifier.fromNamespaceAndPath("frameback", "core/blur_resolve");
        RenderPipeline addPipe = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("frameback", "pipeline/blur_add"))
                .withVertexShader(vsh)
                .withFragmentShader(add)
                .withBindGroupLayout(layout)
                .withColorTargetState(new ColorTargetState(Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE)), GpuFormat.RGBA16_FLOAT, 0xF))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .build();
        RenderPipeline resolvePipe = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("frameback", "pipeline/blur_resolve"))
                .withVertexShader(vsh)
                .withFragmentShader(resolve)
                .withBindGroupLayout(layout)
                .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0xF))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .build();
        // Maps each shader id to an inline source; any id other than the vertex or add shader gets
        // RESOLVE.
        ShaderSource source = (id, type) -> id.equals(vsh) ? VERTEX : id.equals(add) ? ADD : RESOLVE;
        GpuDevice device = RenderSystem.getDevice();
        // Both must precompile before either field is published.
        if (!device.precompilePipeline(addPipe, source).isValid() || !device.precompilePipeline(resolvePipe, source).isValid())
            throw new IllegalStateException("blur pipeline didn't compile");
        addPipeline = addPipe;
        resolvePipeline = resolvePipe;
    }

    private void draw(RenderPipeline pipeline, GpuTextureView from, GpuTextureView to, float x) {
        CommandEncoder commands = RenderSystem.getDevice().createCommandEncoder();
        // Each draw gets a 16-byte slice at nextParam * 256; for example the third draw uses
        // offset 512, and the 257th wraps back to 0.
        GpuBufferSlice slice = params.slice((long) nextParam * STRIDE, 16);
        nextParam = (nextParam + 1) % RING;
        // clear resets position and limit so writeToBuffer sees all 16 bytes; the absolute puts
        // below don't move the position.
        scratch.clear();
        // Matches vec4 Params: x is the weight or reciprocal sum, y the gamma, and z and w are
        // unused padding.
        scratch.putFloat(0, x).putFloat(4, gamma).putFloat(8, 0).putFloat(12, 0);
        commands.writeToBuffer(slice, scratch);
        try (RenderPass pass = commands.createRenderPass(() -> "Frameback blur", to, Optional.empty())) {
            pass.setPipeline(pipeline);
            pass.bindTexture("InSampler", from, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setUniform("BlurParams", slice);
            // Three vertices and one instance form the full-screen triangle from VERTEX.
            pass.draw(3, 1, 0, 0);
        }
    }

    @Override public void add(RenderTarget source, int slot, float weight, boolean first) {
        // The first tap of a slot wipes earlier sums to zero; later taps blend on top of what is
        // already there.
        if (first) RenderSystem.getDevice().createCommandEncoder().clearColorTexture(acc[slot], new Vector4f(0, 0, 0, 0));
        draw(addPipeline, source.getColorTextureView(), accView[slot], weight);
    }

    @Override public void resolve(RenderTarget target, int slot, float sum) {
        // Scaling by 1/sum turns the weighted total into a weighted mean when sum equals the
        // weights added since the slot's first tap; for example, weights 1.0 and 0.5 with sum 1.5
        // give a factor of about 0.667.
        draw(resolvePipeline, accView[slot], target.getColorTextureView(), 1 / sum);
    }

    @Override public void check(RenderTarget source, IntUnaryOperator cpu, DoubleConsumer result) {
        GpuDevice device = RenderSystem.getDevice();
        int test = acc.length - 1; // the extra slot reserved for the check
        // RGBA8_UNORM uses 4 bytes per pixel, so a 1920x1080 target needs 8294400 bytes per
        // readback buffer.
        int bytes = width * height * 4;
        GpuTexture raw = device.createTexture("Frameback blur check", 15, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        GpuTexture out = device.createTexture("Frameback blur check", 15, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        GpuTextureView rawView = device.createTextureView(raw);
        GpuTextureView outView = device.createTextureView(out);
        // Copies the source unchanged into raw, giving the reference image for the comparison.
        try (RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "Frameback blur check", rawView, Optional.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(RenderPipelines.TRACY_BLIT);
            pass.bindTexture("InSampler", source.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.draw(3, 1, 0, 0);
        }
        // Round trip with known weights: 1.0 + 0.3984375 = 1.3984375, and 0.7150838 is its
        // reciprocal, so the resolved image should match the source up to half-float and 8-bit
        // rounding.
        add(source, test, 1.0f, true);
        add(source, test, 0.3984375f, false);
        draw(resolvePipeline, accView[test], outView, 0.7150838f);
        GpuBuffer rawBuf = device.createBuffer(() -> "Frameback blur check", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, bytes);
        GpuBuffer outBuf = device.createBuffer(() -> "Frameback blur check", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, bytes);
        CommandEncoder commands = device.createCommandEncoder();
        // The first copy has no callback; the second copy's callback maps and reads both buffers.
        commands.copyTextureToBuffer(raw, rawBuf, 0L, () -> {}, 0);
        commands.copyTextureToBuffer(out, outBuf, 0L, () -> {
            double diff;
            try (GpuBufferSlice.MappedView a = rawBuf.map(true, false); GpuBufferSlice.MappedView b = outBuf.map(true, false)) {
                diff = meanDiff(a.data(), b.data(), bytes, cpu);
            } finally {
                rawBuf.close();
                outBuf.close();
                rawView.close();
                outView.close();
                raw.close();
                out.close();
            }
            // The difference is reported only after all check resources are closed.
            result.accept(diff);
        }, 0);
    }

    @Override public void close() {
        // The pipelines are shared at class level and stay.
        for (int i = 0; i < acc.length; i++) {
            // Each view is closed before its texture, as in releasePartial; the ring buffer and
            // the scratch memory follow.
            accView[i].close();
            acc[i].close();
        }
        params.close();
        MemoryUtil.memFree(scratch);
    }
}
