package dev.frameback.ui.widget;

/**
 * One frame's context for the rows: the mouse, the frame's step in seconds, the content's opacity
 * and the screen's running time.
 */
public record Ui(int mouseX, int mouseY, float dt, float alpha, float time) {

    /** Whether the mouse lies inside the rectangle, edges included. */
    public boolean over(float x, float y, float w, float h) {
        // A mouse left or above the screen hovers nothing, so -1,-1 is a mouse no row reacts to.
        return mouseX >= 0 && mouseY >= 0 && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }
}
