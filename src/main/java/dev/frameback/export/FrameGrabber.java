package dev.frameback.export;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.frameback.compat.GpuReadback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Reads frames off the main framebuffer without stalling the game for long, and hands them
 * on as whole pre-built buffers.
 */
final class FrameGrabber implements AutoCloseable {
    private final int width, height;

    private final BlockingQueue<byte[]> pool;

    private final GpuReadback readback;
    FrameGrabber(int width,int height,int poolSize){
        this.width=width; this.height=height;
        this.pool=new ArrayBlockingQueue<>(poolSize);
        // Each buffer is width × height × 4 bytes, 8,294,400 for 1920×1080.
        for(int i=0;i<poolSize;i++) pool.add(new byte[width*height*4]);
        this.readback=new GpuReadback(width,height,poolSize+1);
    }

    /**
     * Starts an async readback of {@code target} and queues the finished buffer for encoding via
     * {@code out}. Waits up to 20 seconds for a spare buffer. Returns false if the target's size
     * doesn't match or the readback couldn't be started, so the caller can drop the frame.
     *
     * @param out consumes the (GPU bottom-up) RGBA8 buffer when the readback completes; called on the
     *            render thread
     */
    boolean grab(RenderTarget target, Consumer<byte[]> out) throws InterruptedException {
        // Finishes earlier readbacks first, so their buffers move on before this frame waits for a
        // spare.
        readback.poll();
        if(target.width!=width || target.height!=height) return false; // window resized: drop frame
        // Block for a buffer so no frame is lost: a slow encode lowers the framerate instead of
        // dropping frames. The timeout is a safety net for a genuinely dead encoder.
        byte[] dest = pool.poll(20, TimeUnit.SECONDS);
        // Stalled is unchecked, so it escapes past the boolean result to the caller.
        if(dest==null) throw new Stalled();
        // Counted before the readback starts, so pending never reads low while a frame is in
        // flight.
        pending.incrementAndGet();
        boolean started = readback.capture(target, data -> {
            // Copy the whole frame at once; the driver's staging buffer is only valid inside this callback.
            data.get(0, dest, 0, dest.length);
            pending.decrementAndGet();
            out.accept(dest);
        });
        // Couldn't even start a readback: recycle the buffer we took (GpuReadback didn't take it).
        if(!started) { pending.decrementAndGet(); pool.offer(dest); }
        return started;
    }

    /** In-flight readbacks whose frames haven't been handed on yet. */
    final AtomicInteger pending = new AtomicInteger();

    void poll(){ readback.poll(); }

    /** Borrows a spare buffer for a caller that reads the frame itself. Blocks rather than dropping. */
    byte[] borrow(){
        try {
            byte[] b = pool.poll(20, TimeUnit.SECONDS);
            if(b==null) throw new Stalled();
            return b;
        } catch(InterruptedException e){
            Thread.currentThread().interrupt();
            // On interrupt the flag is restored and a fresh buffer from outside the pool is
            // returned.
            return new byte[width*height*4];
        }
    }

    /** Returns a borrowed buffer once the frame has been written out, so the pool stays warm. */
    void recycle(byte[] b){ pool.offer(b); }

    /** No buffer came back within 20 seconds, meaning ffmpeg has stopped accepting frames. */
    static final class Stalled extends RuntimeException {
        Stalled(){ super("ffmpeg stopped responding"); }
    }

    @Override public void close(){ readback.close(); }
}
