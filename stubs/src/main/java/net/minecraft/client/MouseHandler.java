// Stand-in for the host (Minecraft): the mouse cursor and buttons as the host reports them.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean leftPressed;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isLeftPressed() {
        return leftPressed;
    }

    /** Host side: move the cursor (window coordinates) and set the left button. */
    public void set(double x, double y, boolean left) {
        xpos = x;
        ypos = y;
        leftPressed = left;
    }
}
