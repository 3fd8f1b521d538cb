/*
 * Generates setters that write the window's framebufferWidth and framebufferHeight fields
 * directly, without going through Window's own methods.
 */
package dev.frameback.mixin;

import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Window.class)
public interface WindowAccessor {
    @Accessor("framebufferWidth")
    void frameback$setFramebufferWidth(int width);

    @Accessor("framebufferHeight")
    void frameback$setFramebufferHeight(int height);
}
