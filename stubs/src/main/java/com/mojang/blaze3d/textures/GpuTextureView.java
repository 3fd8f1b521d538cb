// Stand-in for the host (Minecraft): a view over a GPU texture, used to sample or draw into it.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    @Override
    public void close() {
        closed = true;
    }
}
