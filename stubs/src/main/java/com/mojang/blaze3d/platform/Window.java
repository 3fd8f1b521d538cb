// Stand-in for the host (Blaze3D): the game window, a fixed 1920x1080 framebuffer at GUI scale 2 (no GLFW calls).
package com.mojang.blaze3d.platform;

import dev.frameback.mixin.WindowAccessor;

/** Implements WindowAccessor, as the mod's accessor mixin makes the game's class do. */
public class Window implements WindowAccessor {
    private int framebufferWidth = 1920;
    private int framebufferHeight = 1080;
    private int guiScale = 2;

    /** The native window handle: there is none. */
    public long handle() {
        return 0L;
    }

    public int getWidth() {
        return framebufferWidth;
    }

    public int getHeight() {
        return framebufferHeight;
    }

    /** Window size in screen coordinates; the same as the framebuffer here. */
    public int getScreenWidth() {
        return 1920;
    }

    public int getScreenHeight() {
        return 1080;
    }

    @Override
    public void frameback$setFramebufferWidth(int width) {
        framebufferWidth = width;
    }

    @Override
    public void frameback$setFramebufferHeight(int height) {
        framebufferHeight = height;
    }

    public float getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(int scale) {
        guiScale = Math.max(1, scale);
    }

    public int getGuiScaledWidth() {
        return (framebufferWidth + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (framebufferHeight + guiScale - 1) / guiScale;
    }

    /** There is no native window to title. */
    public void setTitle(String title) {
    }
}
