// Stand-in for the host (Minecraft): render-thread access to the device and shared render state.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    /** Binds the uniforms every pipeline expects; nothing to bind in the stand-in. */
    public static void bindDefaultUniforms(RenderPass pass) {
    }
}
