package dev.frameback.compat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A ring of CPU-readable buffers a finished frame is copied into asynchronously.
 * <p>
 * Built for a captured video's full frame size, with the source drawn onto the letterboxed middle.
 * <p>
 * In NV12 mode one more blit converts each frame into NV12 and the copy goes straight from that texture, so the buffer holds 1.5 bytes a
 * pixel instead of RGBA's 4.
 */
public final class GpuReadback implements AutoCloseable {
    private final int width;
    private final int height;
    private final int ring;
    private final boolean nv12;
    private final boolean[] busy; // slots still owed to the pool
    private int next;
    private volatile boolean closed;
    private boolean freed;

    /**
     * Leases not returned yet, still mapped.
     */
    private final Lease[] leases;

    /**
     * Set once GPU capture has come back black; from then on frames are copied the plain way.
     */
    private static volatile boolean direct;
    /**
     * Frames copied in a row that came back black.
     */
    private int blackRun;
    private boolean seenPicture;
    /**
     * Set when the switch to the plain copy turned off an NV12 capture; the caller should restart it in RGBA.
     */
    private volatile boolean wantsRgba;

    // Direct-path state: one buffer per slot, reused frame to frame.
    private ByteBuffer[] directBufs;
    /**
     * Half-size stand-in for a source more than twice the size it lands in.
     */
    private GpuTexture mid;
    /**
     * RGBA target the composed frame lands in: the fitted frame centred and bordered in black when it doesn't fill the whole.
     */
    private GpuTexture out;
    /**
     * NV12 target the copy reads from in NV12 mode.
     */
    private GpuTexture yuv;
    /**
     * The source frame fitted into the full frame's aspect, for whatever isn't full frame.
     */
    private GpuTexture fitTexture;
    private GpuTextureView midView;
    private GpuTextureView outView;
    private GpuTextureView yuvView;
    private GpuTextureView fitView;

    /**
     * Size of the fitted frame the views above were built for.
     */
    private int fitW;
    private int fitH;

    /**
     * Size of the half-size stand-in the views above were built for.
     */
    private int midW;
    private int midH;
    private final GpuBuffer[] buffers;
    private final AutoCloseable[] views;

    // a pair of framebuffers made once and reused for every GL copy
    private int copyReadFbo;

    private int copyDrawFbo;

    private static RenderPipeline nv12Pipeline;

    public GpuReadback(int width, int height, int ring) {
        this(width, height, ring, false);
    }

    /**
     * @param nv12 capture into NV12 rather than RGBA. Requires {@link #supportsNv12()}.
     */
    public GpuReadback(int width, int height, int ring, boolean nv12) {
        this.width = width;
        this.height = height;
        this.ring = ring;
        this.nv12 = nv12;
        this.busy = new boolean[ring];
        this.leases = new Lease[ring];
        this.buffers = new GpuBuffer[ring];
        this.views = new AutoCloseable[ring];
        this.out = texture("Frameback capture", width, height);
        this.outView = RenderSystem.getDevice().createTextureView(this.out);
        if (nv12) {
            // NV12 is packed into an RGBA8 texture. Each texel holds four bytes, so a row of
            // width/4 texels is width bytes. The height*3/2 rows hold the full-height luma plane
            // and then the half-height chroma plane. At 1920x1080 that's 480x1620 texels,
            // 3,110,400 bytes, which matches frameBytes().
            this.yuv = texture("Frameback capture (NV12)", width / 4, height * 3 / 2);
            this.yuvView = RenderSystem.getDevice().createTextureView(this.yuv);
        }

        // Width, height and mode are fixed at construction, so every slot's buffer is sized once
        // here and never reallocated.
        for (int i = 0; i < ring; i++) buffers[i] = buffer(frameBytes());
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Whether frames arrive top row first, which is the case under VulkanMod 0.5.7 and later.
     */
    public static boolean topDown() {
        return Graphics.vulkanModAtLeast("0.5.7");
    }

    /**
     * Whether this build can capture straight into NV12. It can't: there's no converting pipeline on this version.
     */
    public static boolean supportsNv12() {
        if (plain()) {
            return false;
        }
        return false;
    }

    /**
     * Fits a source frame into the captured surface, keeping its aspect, centred and with even sizes. A frame that comes within two pixels
     * of the surface in both directions fills it.
     *
     * @return {x, y, width, height} in surface pixels.
     */
    private int[] fit(int sw, int sh) {
        // Math.max(1, ...) keeps a zero-sized source from dividing by zero. Fitting 1280x1024 into
        // 1920x1080 gives scale min(1.5, 1.0547) = 1.0547.
        double scale = Math.min(width / (double) Math.max(1, sw), height / (double) Math.max(1, sh));
        // Clearing the low bit makes the size even, and the floor of 2 keeps it above zero. In the
        // example this gives 1350x1080, placed at x = 285, y = 0.
        int w = Math.max(2, Math.min(width, (int) Math.round(sw * scale)) & ~1);
        int h = Math.max(2, Math.min(height, (int) Math.round(sh * scale)) & ~1);
        // Evening and rounding can leave a gap of up to two pixels. Such a frame is stretched over
        // the whole surface instead of getting a sliver of border.
        if (width - w <= 2 && height - h <= 2) return new int[]{0, 0, width, height};
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    /**
     * Bytes one frame takes in the format this is built for.
     */
    public int frameBytes() {
        // NV12 is one luma byte per pixel plus one chroma pair per 2x2 block, 1.5 bytes a pixel.
        // The integer division truncates for odd sizes.
        return nv12 ? width * height * 3 / 2 : width * height * 4;
    }

    /**
     * One captured frame, mapped and still being used.
     * <p>
     * {@link #data} hands out a fresh view every call, each with its own position and limit: a consumer can read it alongside anyone else without disturbing them. Release it once nothing is reading; until then no capture can take that slot's frame.
     */
    public final class Lease {
        private final ByteBuffer data;
        private final int slot;
        private volatile boolean released;

        private Lease(ByteBuffer data, int slot) {
            this.data = data;
            this.slot = slot;
        }

        public ByteBuffer data() {
            // The copy shares the mapped bytes but has its own position and limit. The rewind puts
            // each reader at the frame's first byte.
            return data.duplicate().rewind();
        }

        /**
         * Returns the frame to the pool. The buffer is unmapped the next time this is polled.
         */
        public void release() {
            // Releasing twice is harmless; only the first call can schedule a poll.
            if (released) return;
            released = true;
            // after close() nothing else polls, so schedule one to free what's left
            if (closed) Minecraft.getInstance().execute(GpuReadback.this::poll);
        }
    }

    /**
     * Captures {@code source} into the next free slot, handing the pixels to {@code onReady} once they've arrived.
     *
     * @return false when closed, when the next slot still holds a frame, or when the source has no color texture.
     */
    public boolean capture(RenderTarget source, Consumer<ByteBuffer> onReady) {
        return captureLeased(source, lease -> {
            try {
                // The lease is released even when onReady throws, so a failing consumer can't keep
                // its slot busy.
                onReady.accept(lease.data());
            } finally {
                lease.release();
            }
        });
    }

    /**
     * Like {@link #capture}, but the pixels stay mapped until {@link Lease#release} is seen.
     * <p>
     * Nothing may be written to a returned slot's frame until it's released.
     */
    public boolean captureLeased(RenderTarget source, Consumer<Lease> onReady) {
        if (closed) return false;
        // the slots drain in order: when the next one isn't back yet, every one further along was issued after it and isn't either
        int slot = next;
        if (busy[slot]) return false;
        int[] r = fit(source.width, source.height);
        int tw = r[2];
        int th = r[3];
        // With a gap, the frame goes through fitTexture and is then copied into the cleared out
        // texture. Without one, it's drawn straight into out.
        boolean bars = tw != width || th != height;
        // downscale in two steps when the source is more than twice the size it lands in: a single bilinear sample there can't cover
        // all the source texels it stands for.
        boolean twoStep = source.width > tw * 2 || source.height > th * 2;
        int mw = Math.max(tw, source.width / 2);
        int mh = Math.max(th, source.height / 2);

        GpuTextureView input = source.getColorTextureView();
        if (input == null) return false;
        // The plain path takes the slot itself and reads back synchronously. When it declines
        // because a texture isn't a GL one, the GPU path below runs instead.
        if (plain() && !nv12 && captureDirect(source, slot, onReady)) return true;

        // the slot isn't taken until the copy that reads it is issued, so a failure before that leaves it in the pool
        if (!Boolean.getBoolean("frameback.dev.breakGpuCapture")) {
            if (twoStep) {
                ensureMid(mw, mh);
                blit(RenderPipelines.TRACY_BLIT, input, source.getColorTexture(), midView);
                input = midView;
            }
            if (bars) ensureFit(tw, th);
            blit(RenderPipelines.TRACY_BLIT, input, twoStep ? mid : source.getColorTexture(), bars ? fitView : outView);
            if (bars) {
                // clear to black so the border around the fitted frame is black
                CommandEncoder clearer = RenderSystem.getDevice().createCommandEncoder();
                clearer.clearColorTexture(out, new Vector4f(0, 0, 0, 1));
                copyInto(clearer, fitTexture, out, r[0], r[1], tw, th);
            }
        }
        // The NV12 conversion runs even when the copy above is skipped; it then reads whatever out
        // last held.
        if (nv12) blit(nv12Pipeline(), outView, out, yuvView);

        // The slot counts as taken from here. next moves on before the copy is issued, so this
        // slot's callback can fire after later captures have begun.
        next = (next + 1) % ring;
        busy[slot] = true;
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.copyTextureToBuffer(nv12 ? yuv : out, buffers[slot], 0, () -> {
            // this callback can fire after close(): mapping the buffer then would return a view nobody ever closes
            if (closed) {
                // Clearing busy first lets freeWhenIdle see this slot as idle.
                busy[slot] = false;
                freeWhenIdle();
                return;
            }
            GpuBufferSlice.MappedView view = buffers[slot].map(true, false);
            views[slot] = view;
            // the mapping belongs to the lease from the moment it exists: a consumer that gives up before seeing the lease would otherwise
            // leave the slot mapped and unmappable for the rest of the run.
            Lease lease = new Lease(view.data(), slot);
            leases[slot] = lease;
            // The black check reads its own view of the frame before the consumer gets the lease.
            watchBlack(lease.data());
            try {
                onReady.accept(lease);
            } finally {
                // a lease released during the callback can be unmapped right away
                if (lease.released) unmap(slot);
            }
        }, 0);
        return true;
    }

    /**
     * Frees slots whose frame is no longer being read. Cheap enough to call every tick.
     */
    public void poll() {
        for (int slot = 0; slot < ring; slot++) {
            // Only released leases are unmapped; unreleased ones keep their slot busy.
            if (leases[slot] != null && leases[slot].released) unmap(slot);
        }
        if (closed) freeWhenIdle();
    }

    private void unmap(int slot) {
        leases[slot] = null;
        // The view field is nulled before closing, so a second unmap of the slot finds nothing to
        // close. On the plain path there's no view, and only busy is cleared.
        AutoCloseable view = views[slot];
        views[slot] = null;
        if (view != null) {
            try {
                view.close();
            } catch (Exception ignored) {
            }
        }
        busy[slot] = false;
        if (closed) freeWhenIdle();
    }

    /**
     * Stops capturing and frees the buffers once no slot is in use. Released leases are unmapped here; the rest free everything when they're released.
     */
    @Override
    public void close() {
        closed = true;
        for (int slot = 0; slot < ring; slot++) {
            if (leases[slot] != null && leases[slot].released) unmap(slot);
        }
        freeWhenIdle();
    }

    private void freeWhenIdle() {
        if (freed) return;
        // Any busy slot defers freeing. Whichever unmap or closed callback frees the last slot
        // calls this again, and freed keeps the teardown to a single run.
        for (boolean b : busy) if (b) return;
        freed = true;
        for (GpuBuffer b : buffers) b.close();
        if (directBufs != null) {
            for (ByteBuffer b : directBufs) if (b != null) org.lwjgl.system.MemoryUtil.memFree(b);
        }
        // Views are closed before the textures they were made from.
        outView.close();
        if (midView != null) midView.close();
        if (yuvView != null) yuvView.close();
        if (fitView != null) fitView.close();
        out.close();
        if (mid != null) mid.close();
        if (yuv != null) yuv.close();
        if (fitTexture != null) fitTexture.close();
        // Both framebuffers are created together, so a non-zero read id means the draw id exists
        // too.
        if (copyReadFbo != 0) {
            GL30.glDeleteFramebuffers(copyReadFbo);
            GL30.glDeleteFramebuffers(copyDrawFbo);
        }
    }

    /**
     * The plain OpenGL path: copy the source frame into the capture texture with a framebuffer blit, then read it back at once with
     * {@code glReadPixels}. False when either texture isn't a GL one.
     */
    private boolean captureDirect(RenderTarget source, int slot, Consumer<Lease> onReady) {
        if (!(source.getColorTexture() instanceof GlTexture src) || !(out instanceof GlTexture dst)) return false;
        if (directBufs == null) directBufs = new ByteBuffer[ring];
        // Plain-path buffers are native memory allocated once per slot and reused every frame.
        // Only freeWhenIdle frees them.
        if (directBufs[slot] == null) directBufs[slot] = MemoryUtil.memAlloc(frameBytes());
        int[] r = fit(source.width, source.height);

        // save the bindings and state changed below
        int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int prevPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        boolean scissorTest = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        // Created on the first GL copy and shared with copyInto.
        if (copyReadFbo == 0) {
            copyReadFbo = GL30.glGenFramebuffers();
            copyDrawFbo = GL30.glGenFramebuffers();
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, copyReadFbo);
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, src.glId(), 0);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copyDrawFbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, dst.glId(), 0);
        // A scissor test left on would clip both the clear and the blit.
        if (scissorTest) GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // clears the whole target, which leaves the border around the fitted frame black
        if (r[2] != width || r[3] != height) GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[]{0f, 0f, 0f, 1f});
        // scale the source into the fitted rectangle
        GL30.glBlitFramebuffer(0, 0, source.width, source.height,
                r[0], r[1], r[0] + r[2], r[1] + r[3],
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);

        // read back from the capture texture right away, with rows packed at 4-byte alignment and no skips
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, copyDrawFbo);
        // a pack buffer would make glReadPixels take this pointer as a byte offset into it, which would deliver whatever a previous frame's
        // read-back left there rather than this one.
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        // An RGBA row is width*4 bytes, always a multiple of 4. With alignment 4 and no row length
        // or skips, rows come back to back, frameBytes() in all.
        int[] packState = {GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_SKIP_ROWS};
        int[] prevPackState = new int[packState.length];
        for (int i = 0; i < packState.length; i++) {
            prevPackState[i] = GL11.glGetInteger(packState[i]);
            GL11.glPixelStorei(packState[i], i == 0 ? 4 : 0);
        }
        ByteBuffer buf = directBufs[slot].clear();
        // glReadPixels returns with the pixels already in buf, so the lease can be handed out in
        // this same call.
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        for (int i = 0; i < packState.length; i++) GL11.glPixelStorei(packState[i], prevPackState[i]);

        // restore what the world renderer expects
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPack);
        if (scissorTest) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);

        // Unlike the GPU path, onReady runs before this method returns.
        next = (next + 1) % ring;
        busy[slot] = true;
        Lease lease = new Lease(buf, slot);
        leases[slot] = lease;
        try {
            onReady.accept(lease);
        } finally {
            if (lease.released) unmap(slot);
        }
        return true;
    }

    private static boolean plain() {
        return direct || FramebackConfig.get().plainCapture;
    }

    /**
     * Counts frames in a row that come back black before any picture has been seen; after 30 of them, switches to the plain copy for good
     * and saves that in the config.
     */
    private void watchBlack(ByteBuffer data) {
        // Once a picture has been seen, or the plain copy is on, no frame is checked again.
        if (seenPicture || plain()) return;
        if (!isBlack(data)) {
            seenPicture = true;
            return;
        }
        // blackRun is never reset, because a picture ends the checks for good. The 30th black
        // frame triggers the switch.
        if (++blackRun < 30) return;
        // direct is static, so every readback takes the plain path from now on, not just this one.
        direct = true;
        FramebackConfig.get().plainCapture = true;
        FramebackConfig.get().save();
        // the plain copy only produces RGBA
        if (nv12) wantsRgba = true;
        FramebackClient.LOGGER.warn("Frameback: the graphics card gave back only black frames; copying frames the plain way from now on{}",
                nv12 ? " (instant clips restart without NV12)" : "");
    }

    /**
     * Samples a 32x18 grid of pixels spread over the frame: near-black everywhere counts as black.
     */
    private boolean isBlack(ByteBuffer d) {
        for (int gy = 0; gy < 18; gy++) {
            // Each sample is the centre of one grid cell. For 1920x1080 the first is at row
            // 1080/36 = 30, column 1920/64 = 30. The row is divided before multiplying by width,
            // so the sample lands at the start of a whole row.
            for (int gx = 0; gx < 32; gx++) {
                // pixel index; under NV12 that's the luma byte, under RGBA the first of four
                int px = height * (2 * gy + 1) / 36 * width + width * (2 * gx + 1) / 64;
                // A luma byte above 17, or any RGB channel above 2, counts as picture; alpha is
                // never looked at.
                if (nv12) {
                    if ((d.get(px) & 0xFF) > 17) return false;
                } else if ((d.get(px * 4) & 0xFF) > 2 || (d.get(px * 4 + 1) & 0xFF) > 2 || (d.get(px * 4 + 2) & 0xFF) > 2) return false;
            }
        }
        return true;
    }

    public boolean wantsRgba() {
        return wantsRgba;
    }

    private void ensureMid(int mw, int mh) {
        if (mid != null && mw == midW && mh == midH) return;
        if (mid != null) {
            midView.close();
            mid.close();
        }
        mid = texture("Frameback capture (half)", mw, mh);
        midView = RenderSystem.getDevice().createTextureView(mid);
        midW = mw;
        midH = mh;
    }

    /**
     * Copies a {@code w}x{@code h} region of {@code from} into {@code to} at ({@code x}, {@code y}): with a framebuffer blit on GL, through
     * the command encoder otherwise.
     */
    private void copyInto(CommandEncoder commands, GpuTexture from, GpuTexture to, int x, int y, int w, int h) {
        if (from instanceof GlTexture src && to instanceof GlTexture dst) {
            int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            boolean scissorTest = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            if (copyReadFbo == 0) {
                copyReadFbo = GL30.glGenFramebuffers();
                copyDrawFbo = GL30.glGenFramebuffers();
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, copyReadFbo);
            GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, src.glId(), 0);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copyDrawFbo);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, dst.glId(), 0);
            if (scissorTest) GL11.glDisable(GL11.GL_SCISSOR_TEST);
            // Source and destination rectangles are the same size, so nearest filtering copies
            // texels one to one, starting from the source's origin.
            GL30.glBlitFramebuffer(0, 0, w, h, x, y, x + w, y + h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            if (scissorTest) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
            return;
        }
        commands.copyTextureToTexture(from, to, 0, x, y, 0, 0, w, h);
    }

    private void ensureFit(int w, int h) {
        if (fitTexture != null && w == fitW && h == fitH) return;
        if (fitTexture != null) {
            fitView.close();
            fitTexture.close();
        }
        fitTexture = texture("Frameback capture (fitted)", w, h);
        fitView = RenderSystem.getDevice().createTextureView(fitTexture);
        fitW = w;
        fitH = h;
    }

    /**
     * Usage 15: copy destination and source, texture binding, render attachment.
     */
    private static GpuTexture texture(String name, int w, int h) {
        return RenderSystem.getDevice().createTexture(name, 15, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
    }

    /**
     * Usage 9: copy destination, mappable for reading.
     */
    private static GpuBuffer buffer(int size) {
        return RenderSystem.getDevice().createBuffer(() -> "Frameback capture buffer", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, size);
    }

    // No NV12 conversion pipeline is set on this version, so asking for one throws.
    private static RenderPipeline nv12Pipeline() {
        if (nv12Pipeline == null) {
            throw new UnsupportedOperationException("NV12 capture isn't available on this version");
        }
        return nv12Pipeline;
    }

    private static void blit(RenderPipeline pipeline, GpuTextureView from, GpuTexture fromTexture, GpuTextureView to) {
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Frameback capture blit", to, Optional.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(pipeline);
            pass.bindTexture("InSampler", from, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.draw(3, 1, 0, 0);
        }
    }
}
