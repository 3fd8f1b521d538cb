// Stand-in for the host (Blaze3D): the game window, a 1920x1080 framebuffer at GUI scale 2, on GLFW's null platform (no display).
package com.mojang.blaze3d.platform;

import dev.frameback.mixin.WindowAccessor;

import org.lwjgl.glfw.GLFW;

/** Implements WindowAccessor, as the mod's accessor mixin makes the game's class do. */
public class Window implements WindowAccessor {
    private int framebufferWidth = 1920;
    private int framebufferHeight = 1080;
    private int guiScale = 2;
    private long handle;

    /** The native window: a hidden one that draws nothing, made on first use. */
    public long handle() {
        if (handle == 0) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start");
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            handle = GLFW.glfwCreateWindow(framebufferWidth, framebufferHeight, "Minecraft", 0L, 0L);
        }
        return handle;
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
