// Stand-in for the host (Minecraft): a GPU texture backed by an OpenGL texture name. The stand-in
// device never makes one.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    private final int id;

    protected GlTexture(String label, GpuFormat format, int width, int height, int id) {
        super(label, format, width, height);
        this.id = id;
    }

    public int glId() {
        return id;
    }
}
