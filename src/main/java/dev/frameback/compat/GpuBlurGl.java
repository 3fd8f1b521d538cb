/*
 * Sums frames into half-float GL textures and resolves their weighted average back into a render
 * target, using raw OpenGL calls. The constructor builds a texture and framebuffer for each slot
 * plus one extra for check, then links an add and a resolve program that share one vertex shader.
 * Each add draws a fullscreen triangle into a slot with ONE/ONE blending. Resolve attaches the
 * target's texture to a shared framebuffer and overwrites it with the sum times 1/sum. Every draw
 * and readback saves the GL state it changes and restores it afterwards.
 */
package dev.frameback.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;
import java.util.function.DoubleConsumer;
import java.util.function.IntUnaryOperator;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * OpenGL backend: accumulates frames into half-float textures with raw GL calls, saving and
 * restoring the GL state it touches around each draw.
 */
final class GpuBlurGl extends GpuBlur {
    /**
     * Builds one triangle from gl_VertexID alone: ids 0, 1 and 2 give positions (-1,-1), (3,-1)
     * and (-1,3), which cover the whole viewport, so no vertex buffer is needed.
     */
    private static final String VERTEX = """
        #version 150
        void main() {
            vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
            gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
        }
        """;

    /**
     * Reads the source texel at the fragment's own pixel with no filtering, raises it to Gamma to
     * make it linear, and scales it by W. Alpha is written as 1, so blending adds 1 per frame to
     * the alpha channel.
     */
    private static final String ADD = """
        #version 150
        uniform sampler2D Src;
        uniform float W;
        uniform float Gamma;
        out vec4 o;
        void main() {
            vec3 c = texelFetch(Src, ivec2(gl_FragCoord.xy), 0).rgb;
            o = vec4(W * pow(c, vec3(Gamma)), 1.0);
        }
        """;

    /**
     * Scales the accumulated sum by W, which callers set to 1/sum. Negatives are clamped to zero
     * because pow is undefined for a negative base, and 1/Gamma converts the result back to
     * display values.
     */
    private static final String RESOLVE = """
        #version 150
        uniform sampler2D Src;
        uniform float W;
        uniform float Gamma;
        out vec4 o;
        void main() {
            vec3 c = texelFetch(Src, ivec2(gl_FragCoord.xy), 0).rgb * W;
            o = vec4(pow(max(c, vec3(0.0)), vec3(1.0 / Gamma)), 1.0);
        }
        """;

    private final int width;
    private final int height;
    private final float gamma;
    private final int[] accTex;
    private final int[] accFbo;
    private final int addProgram;
    private final int resolveProgram;
    private final int vao;
    /** FBO that resolve and read attach their texture to. */
    private final int targetFbo;
    private final int addW;
    private final int resolveW;

    GpuBlurGl(int width, int height, int slots, boolean gammaOn) {
        this.width = width;
        this.height = height;
        // A gamma of 2.2 makes ADD and RESOLVE convert to and from linear light; 1.0 turns both
        // pow calls into no-ops.
        this.gamma = gammaOn ? 2.2f : 1.0f;
        // check uses the last slot, so the slots for add and resolve are 0 to slots - 1.
        accTex = new int[slots + 1]; // +1 check slot
        accFbo = new int[slots + 1];
        // The bindings changed below are restored in the finally block, whether setup succeeds or
        // throws.
        int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        try {
            for (int i = 0; i < accTex.length; i++) {
                accTex[i] = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, accTex[i]);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                // RGBA16F holds sums above 1.0 without clipping; null data only allocates the
                // storage.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0,
                        GL11.GL_RGBA, GL30.GL_HALF_FLOAT, (ByteBuffer) null);
                accFbo[i] = GL30.glGenFramebuffers();
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, accFbo[i]);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                        GL11.GL_TEXTURE_2D, accTex[i], 0);
                int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
                if (status != GL30.GL_FRAMEBUFFER_COMPLETE)
                    throw new IllegalStateException("half-float target incomplete (0x" + Integer.toHexString(status) + ")");
            }
        } catch (RuntimeException e) {
            // close deletes only the non-zero names created so far. Fields not yet assigned read
            // as 0, and GL's delete calls ignore 0.
            close();
            throw e;
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
        }
        // When the system property frameback.dev.breakGpuBlur is true, everything is freed and the
        // same exception type as a real setup failure is thrown.
        if (Boolean.getBoolean("frameback.dev.breakGpuBlur")) {
            close();
            throw new IllegalStateException("broken on purpose (-PbreakGpuBlur)");
        }

        try {
            addProgram = link(ADD);
            resolveProgram = link(RESOLVE);
        } catch (RuntimeException e) {
            close();
            throw e;
        }
        // Only W changes per draw, so its locations are cached here; Src and Gamma are set once in
        // link.
        addW = GL20.glGetUniformLocation(addProgram, "W");
        resolveW = GL20.glGetUniformLocation(resolveProgram, "W");
        vao = GL30.glGenVertexArrays();
        targetFbo = GL30.glGenFramebuffers();
    }

    @Override
    public void add(RenderTarget source, int slot, float w, boolean setupAcc) {
        // setupAcc clears the slot to zero first. It must be set on a new sum's first add, or
        // older totals stay in the slot.
        draw(addProgram, addW, w, glTexture(source), accFbo[slot], setupAcc);
    }

    @Override
    public void resolve(RenderTarget target, int slot, float sum) {
        // Blending is off for the resolve program, so the result overwrites the target's attached
        // texture instead of adding to it.
        attach(glTexture(target));
        draw(resolveProgram, resolveW, 1.0f / sum, accTex[slot], targetFbo, false);
    }

    @Override
    public void check(RenderTarget source, IntUnaryOperator cpu, DoubleConsumer result) {
        // Round trip: the source is added with weights 1.0 and 0.3984375, resolved with their
        // reciprocal sum into RGBA8, and read back. Ideally this returns the original pixels, so
        // any remaining difference comes from half-float storage, gamma math and 8-bit rounding.
        int test = accTex.length - 1;
        ByteBuffer before = MemoryUtil.memAlloc(width * height * 4);
        ByteBuffer after = MemoryUtil.memAlloc(width * height * 4);
        try {
            // The source is read before any drawing, giving the raw bytes that cpu maps to
            // expected values.
            read(glTexture(source), before);
            add(source, test, 1.0f, true);        // clears the check slot first
            add(source, test, 0.3984375f, false);
            // A scratch RGBA8 texture receives the resolve, so the readback is rounded like an
            // ordinary 8-bit target. The previous texture binding is restored right after
            // allocation.
            int scratch = GL11.glGenTextures();     // RGBA8 target for the resolved result
            int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            try {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, scratch);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
                attach(scratch);
                draw(resolveProgram, resolveW, 0.7150838f, accTex[test], targetFbo, false); // 1 / (1.0 + 0.3984375)
                read(scratch, after);
            } finally {
                GL11.glDeleteTextures(scratch);
            }
            // meanDiff steps 28 bytes at a time, so it compares the RGB of every seventh pixel.
            result.accept(meanDiff(before, after, width * height * 4, cpu));
        } finally {
            MemoryUtil.memFree(before);
            MemoryUtil.memFree(after);
        }
    }

    /** Attaches {@code texture} to {@link #targetFbo} — and leaves it there. */
    private void attach(int texture) {
        // Binds targetFbo only long enough to change its attachment.
        int prev = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, targetFbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prev);
    }

    /** Reads {@code texture} back as RGBA8 into {@code into}, restoring the read and pack state. */
    private void read(int texture, ByteBuffer into) {
        attach(texture);
        int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int prevPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, targetFbo);
        // With no pixel pack buffer bound, glReadPixels writes into the client buffer instead of
        // into buffer memory.
        GL30.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        int[] names = {GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_SKIP_ROWS};
        int[] saved = new int[names.length];
        for (int i = 0; i < names.length; i++) saved[i] = GL11.glGetInteger(names[i]);
        // Alignment 4 with zero row length and skips packs rows tightly. An RGBA8 row is always a
        // multiple of 4 bytes, so exactly width*height*4 bytes arrive, matching the buffers in
        // check.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        for (int i = 1; i < names.length; i++) GL11.glPixelStorei(names[i], 0);
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, into);
        for (int i = 0; i < names.length; i++) GL11.glPixelStorei(names[i], saved[i]);
        GL30.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPack);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
    }

    private void draw(int program, int wLoc, float w, int texture, int fbo, boolean clear) {
        // The blend mode is chosen by program: add sums into the slot with ONE/ONE, while resolve
        // overwrites.
        boolean additive = program == addProgram;
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int eqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int eqA = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        ByteBuffer mask = BufferUtils.createByteBuffer(16);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);

        // Unit 0 is made active before its texture and sampler bindings are saved, because those
        // queries report the active unit.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int prevTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int prevSampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);

        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL11.glViewport(0, 0, width, height);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(true, true, true, true);
        // Clears the color attachment to transparent black, so a fresh sum starts from zero.
        if (clear) GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[] {0, 0, 0, 0});

        if (additive) {
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
        } else {
            GL11.glDisable(GL11.GL_BLEND);
        }

        GL20.glUseProgram(program);
        GL20.glUniform1f(wLoc, w);
        GL30.glBindVertexArray(vao);
        // Unbinding any sampler object on unit 0 lets the texture's own parameters apply.
        GL33.glBindSampler(0, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);

        // Draws three vertices with the empty VAO bound, since core-profile draws require a bound
        // vertex array object.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTexture);
        GL33.glBindSampler(0, prevSampler);
        GL13.glActiveTexture(prevActive);
        GL30.glBindVertexArray(prevVao);
        GL20.glUseProgram(prevProgram);
        GL11.glColorMask(mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
        // The Separate forms restore the RGB and alpha factors and equations independently.
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcA, dstA);
        GL20.glBlendEquationSeparate(eqRgb, eqA);
        if (blend) GL11.glEnable(GL11.GL_BLEND);
        else GL11.glDisable(GL11.GL_BLEND);
        // These tests were all disabled above, so a state that was disabled before needs no call;
        // only enabled ones are turned back on.
        if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
        if (cull) GL11.glEnable(GL11.GL_CULL_FACE);
        if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
    }

    private int link(String fragment) {
        int vs = compile(GL20.GL_VERTEX_SHADER, VERTEX);
        int fs = compile(GL20.GL_FRAGMENT_SHADER, fragment);
        int p = GL20.glCreateProgram();
        GL20.glAttachShader(p, vs);
        GL20.glAttachShader(p, fs);
        GL20.glLinkProgram(p);
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(p);
            GL20.glDeleteProgram(p);
            throw new IllegalStateException("blur shader: " + log);
        }
        // Binds Src to texture unit 0 and sets Gamma once per program, then restores the previous
        // program.
        int prev = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GL20.glUseProgram(p);
        GL20.glUniform1i(GL20.glGetUniformLocation(p, "Src"), 0);
        GL20.glUniform1f(GL20.glGetUniformLocation(p, "Gamma"), gamma);
        GL20.glUseProgram(prev);
        return p;
    }

    private static int compile(int type, String source) {
        int sh = GL20.glCreateShader(type);
        GL20.glShaderSource(sh, source);
        GL20.glCompileShader(sh);
        if (GL20.glGetShaderi(sh, GL20.GL_COMPILE_STATUS) == 0)
            throw new IllegalStateException("blur shader: " + GL20.glGetShaderInfoLog(sh));
        return sh;
    }

    @Override
    public void close() {
        for (int i = 0; i < accTex.length; i++) {
            if (accFbo[i] != 0) GL30.glDeleteFramebuffers(accFbo[i]);
            if (accTex[i] != 0) GL11.glDeleteTextures(accTex[i]);
        }
        GL20.glDeleteProgram(addProgram);
        GL20.glDeleteProgram(resolveProgram);
        GL30.glDeleteVertexArrays(vao);
        GL30.glDeleteFramebuffers(targetFbo);
    }
}
