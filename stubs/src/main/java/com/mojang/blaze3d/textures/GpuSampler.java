// Stand-in for the host (Minecraft): a texture sampler.
package com.mojang.blaze3d.textures;

public class GpuSampler {
    private final FilterMode filter;

    public GpuSampler(FilterMode filter) {
        this.filter = filter;
    }
}
