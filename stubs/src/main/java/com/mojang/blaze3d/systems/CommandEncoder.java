// Stand-in for the host (Minecraft): records GPU commands. The stand-in does no GPU work; copies
// into a buffer finish at once and leave its (zero) bytes as they are.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import org.joml.Vector4f;

public class CommandEncoder {
    CommandEncoder() {
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, Optional<Vector4f> clearColor) {
        return new RenderPass();
    }

    public void clearColorTexture(GpuTexture texture, Vector4f color) {
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
    }

    /** Copies {@code texture} into {@code buffer} at {@code offset}, then runs {@code done}. */
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable done, int mipLevel) {
        done.run();
    }

    public void copyTextureToTexture(GpuTexture from, GpuTexture to, int mipLevel, int destX, int destY,
                                     int sourceX, int sourceY, int width, int height) {
    }
}
