// Stand-in for the host (Minecraft): the render device. It makes stand-in textures and buffers and
// does no GPU work.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderSource;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public GpuDevice() {
    }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        return new GpuTexture(label, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, size);
    }

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    /** Valid when both shader sources can be found. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline, ShaderSource source) {
        // This only checks that both sources are non-null and compiles nothing, so shader text
        // that the real device would reject still gives a valid pipeline here.
        boolean valid = source.get(pipeline.getVertexShader(), ShaderType.VERTEX) != null
                && source.get(pipeline.getFragmentShader(), ShaderType.FRAGMENT) != null;
        return new CompiledRenderPipeline(valid);
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo("Stand-in", "No GPU", "None", "Stand-in device");
    }
}
