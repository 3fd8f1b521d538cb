// Stand-in for the host (Blaze3D): an in-memory image of ARGB pixels (0xAARRGGBB), decoded with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("bad image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        // The clear flag is ignored: a new Java array always starts zeroed, so every pixel begins
        // as 0 whatever is passed. The real class leaves the memory uncleared when the flag is
        // false.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("not a readable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    /** Reads the bytes between the buffer's position and limit; the buffer itself is left as it was. */
    public static NativeImage read(ByteBuffer buffer) throws IOException {
        ByteBuffer view = buffer.duplicate();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        return read(new ByteArrayInputStream(bytes));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels()[index(x, y)] = argb;
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("pixel " + x + "," + y + " outside " + width + "x" + height);
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("image is closed");
        return pixels;
    }
}
