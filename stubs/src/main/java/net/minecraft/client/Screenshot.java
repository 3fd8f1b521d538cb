// Stand-in for the host (Minecraft): screenshots of a render target. Nothing is drawn, so the image is blank.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {
    }

    /** Hands the target's contents, as an image of its size, to the callback. */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        callback.accept(new NativeImage(target.width, target.height, true));
    }

    /** Saving a screenshot writes no file in the stand-in; the callback gets the message. */
    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> messages) {
        messages.accept(Component.literal("Screenshot not saved: nothing is drawn"));
    }
}
