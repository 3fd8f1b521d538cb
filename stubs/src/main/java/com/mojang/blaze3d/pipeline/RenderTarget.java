// Stand-in for the host (Minecraft): a framebuffer the game draws into.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    public int width;
    public int height;
    private final GpuTexture colorTexture;
    private final GpuTextureView colorTextureView;

    /** A 1920x1080 target. */
    public RenderTarget() {
        width = 1920;
        height = 1080;
        // Colour only; the host's target can also carry a depth texture.
        colorTexture = RenderSystem.getDevice().createTexture("Main color", 15, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        colorTextureView = RenderSystem.getDevice().createTextureView(colorTexture);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }
}
