package dev.frameback.clip;

import com.mojang.blaze3d.platform.NativeImage;

import dev.frameback.ui.render.Gfx;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * A clip thumbnail: a small PNG of the current frame.
 */
public final class Thumbnail {
    private Thumbnail() {
    }

    /**
     * Encoding errors give null instead of an exception.
     */
    private static byte[] encodeSafely(NativeImage image) {
        // try-with-resources closes the native image whether encoding succeeds or fails.
        try (image) {
            return encode(image);
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    /**
     * Asynchronous: the callback is fed null if something failed along the way.
     */
    public static void capture(Consumer<byte[]> done) {
        Minecraft mc = Minecraft.getInstance();
        try {
            // A synchronous failure also reaches the callback, as null, so the caller hears back
            // on that path too.
            Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> done.accept(encodeSafely(image)));
        } catch (RuntimeException e) {
            done.accept(null);
        }
    }

    private static byte[] encode(NativeImage src) throws IOException {
        // the largest centered 16:9 box of the shot
        int sw = src.getWidth(), sh = src.getHeight();
        // For example, a 1920x1200 shot gives cw = min(1920, 2133) = 1920 and ch = min(1200, 1080)
        // = 1080, so ox = 0 and oy = 60.
        int cw = Math.min(sw, sh * 16 / 9), ch = Math.min(sh, sw * 9 / 16);
        int ox = (sw - cw) / 2, oy = (sh - ch) / 2;

        int tw = ClipFormat.THUMB_W, th = ClipFormat.THUMB_H;
        // each output pixel is the average of a 3x3 grid of samples
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        final int taps = 3;
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                int r = 0, g = 0, b = 0;
                for (int sy = 0; sy < taps; sy++) {
                    // Samples sit at 1/6, 1/2 and 5/6 of the output pixel, mapped into the crop.
                    // The min keeps rounding inside it.
                    int py = oy + Math.min(ch - 1, (int)((y + (sy + 0.5f) / taps) * ch / th));
                    for (int sx = 0; sx < taps; sx++) {
                        int px = ox + Math.min(cw - 1, (int)((x + (sx + 0.5f) / taps) * cw / tw));
                        int c = Gfx.getArgb(src, px, py);   // 0xAARRGGBB
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                    }
                }
                int n = taps * taps;
                // The average is truncated, and alpha is dropped because the image is RGB.
                out.setRGB(x, y, (r / n << 16) | (g / n << 8) | (b / n));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }
}
