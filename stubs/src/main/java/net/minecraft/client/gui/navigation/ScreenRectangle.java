// Stand-in for the host (Minecraft): an integer rectangle in GUI coordinates.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int x, int y, int width, int height) {
    /** The overlap of both rectangles, or null when they do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle other) {
        int x0 = Math.max(x, other.x), y0 = Math.max(y, other.y);
        int x1 = Math.min(x + width, other.x + other.width), y1 = Math.min(y + height, other.y + other.height);
        if (x1 <= x0 || y1 <= y0) return null;
        return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
    }
}
