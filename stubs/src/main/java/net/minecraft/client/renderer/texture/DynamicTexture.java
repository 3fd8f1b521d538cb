// Stand-in for the host (Minecraft): a texture made from an image in memory. Nothing reaches a GPU.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public void setPixels(NativeImage pixels) {
        this.pixels = pixels;
    }

    /** Sends the pixels to the texture; nothing to send in the stand-in. */
    public void upload() {
    }
}
