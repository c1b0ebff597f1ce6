/*
 * Drives the menu on node 1 of the running program by key. Pressing Right flashes only the right
 * highlight, and releasing it starts a slide after which the menu value, prop 5, is 1. Item 1 is
 * then shown and item 0 is hidden. Holding Right with repeat events steps the value on to 3, and
 * key 4 steps it back to 2.
 */
package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 2: Left/Right and 4/6 move the locked menu with a slide; highlights flash; keys repeat. */
@RunWith(Host.InProgram.class)
public class MenuKeysJobTest {

    @Test
    public void keysMoveTheLockedMenu() throws Exception {
        assertTrue(Screen.waitForTop(1));
        final Widget menu = Screen.find(1, Screen.MENU, 0);
        final Widget left = Screen.find(1, Screen.HIGHLIGHT, 0);
        final Widget right = Screen.find(1, Screen.HIGHLIGHT, 1);
        Widget option = Screen.find(1, Screen.OPTION, 0);
        assertEquals(0, Screen.value(menu, 5));

        // While the key is only pressed, the right highlight flashes and the left one stays at 0;
        // the value is checked only after release.
        Host.press(Host.RIGHT);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return right.state[0] > 0;
            }
        }));
        assertEquals(0, left.state[0]);
        // Release is what starts the move, so the test waits for the transition to begin before
        // reading value 1.
        Host.release(Host.RIGHT);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameEngine.transitioning;
            }
        }));
        assertEquals(1, Screen.value(menu, 5));
        assertTrue(Screen.waitForTop(1));
        assertTrue(Screen.shown(menu.items[1]));
        assertFalse(Screen.shown(menu.items[0]));
        assertEquals(176, option.offset[0]);

        // holding the key repeats it
        Host.press(Host.RIGHT);
        boolean repeated = false;
        // Sends up to 60 repeat events 100 ms apart and stops as soon as the value reaches 3, two
        // steps on from 1; if the value never gets there, repeated stays false.
        for (int i = 0; i < 60 && !repeated; i++) {
            Host.repeat(Host.RIGHT);
            Host.sleep(100);
            repeated = Screen.value(menu, 5) == 3;
        }
        Host.release(Host.RIGHT);
        assertTrue(repeated);

        assertTrue(Screen.waitForTop(1));
        // Key 4 steps back at once: the value reads 2 as soon as Host.key returns, and the wait
        // after it covers only the slide.
        Host.key('4');
        assertEquals(2, Screen.value(menu, 5));
        assertTrue(Screen.waitForTop(1));
        assertTrue(Screen.shown(menu.items[2]));
    }
}
