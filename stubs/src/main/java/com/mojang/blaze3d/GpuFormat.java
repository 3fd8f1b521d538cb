// Stand-in for the host (Minecraft): pixel formats of GPU textures.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM,
    RGBA16_FLOAT
}
