/*
 * Checks that the animation clock's first step is zero and a long gap is capped, and that Ui's hit
 * test counts rectangle edges as inside and treats a mouse at (-1, -1) as absent.
 */
package dev.frameback.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.frameback.ui.widget.Ui;

import org.junit.jupiter.api.Test;

class AnimTest {

    @Test
    void clockStartsAtZeroAndCapsALongPause() throws InterruptedException {
        Anim.Clock clock = new Anim.Clock();
        assertEquals(0f, clock.tick());
        Thread.sleep(150);
        // About 0.15 s passed, yet the step comes back capped at 0.1.
        assertEquals(0.1f, clock.tick());
    }

    @Test
    void overIncludesEdgesAndIgnoresNoMouse() {
        assertTrue(new Ui(10, 10, 0, 1, 0).over(10, 10, 20, 20));
        // With x and y at 10 and size 20, both ranges run from 10 to 30 inclusive, so 30 hits
        // while 31 and 9 miss.
        assertTrue(new Ui(30, 30, 0, 1, 0).over(10, 10, 20, 20));
        assertFalse(new Ui(31, 20, 0, 1, 0).over(10, 10, 20, 20));
        assertFalse(new Ui(20, 9, 0, 1, 0).over(10, 10, 20, 20));
        // (-1, -1) lies inside the rectangle from -10 to 10 but still does not count.
        assertFalse(new Ui(-1, -1, 0, 1, 0).over(-10, -10, 20, 20));
    }
}
