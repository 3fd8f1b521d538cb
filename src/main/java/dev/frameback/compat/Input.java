package dev.frameback.compat;

/**
 * Version seam for input: key presses in a form of our own, so rows don't depend on the game's
 * event classes.
 */
public final class Input {
    private Input() {
    }

    /**
     * One key press: the GLFW key code, the scancode and the modifier bits.
     */
    public record Key(int key, int scancode, int modifiers) {
    }
}
