// Stand-in for the host (Minecraft): one pass of draws into a texture. The stand-in draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderPass implements AutoCloseable {
    private boolean closed;

    RenderPass() {
    }

    public void setPipeline(RenderPipeline pipeline) {
        check();
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        check();
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        check();
    }

    public void enableScissor(int x, int y, int width, int height) {
        check();
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        check();
    }

    /**
     * Every pass method runs only this check. Nothing is bound or drawn, unlike in the real pass.
     */
    private void check() {
        if (closed) throw new IllegalStateException("render pass already closed");
    }

    @Override
    public void close() {
        closed = true;
    }
}
