// Stand-in for the host (Minecraft): the window size recorded for the current frame (0 until set).
package net.minecraft.client.renderer.state;

public class WindowRenderState {
    public int width;
    public int height;
}
