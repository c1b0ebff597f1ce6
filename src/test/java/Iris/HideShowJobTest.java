/*
 * Covers the canvas with the console by pressing 0 three times. It checks that the loop stops
 * ticking while paused, and that Back starts it again.
 */
package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 13: while another screen covers the canvas the loop waits; it goes on when shown. */
@RunWith(Host.InProgram.class)
public class HideShowJobTest {

    @Test
    public void loopWaitsWhileCovered() throws Exception {
        assertTrue(Screen.waitForTop(1));
        for (int i = 0; i < 3; i++)
            Host.key('0');
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameEngine.instance.paused;
            }
        }));
        // Lets the loop settle before lastTick is sampled.
        Host.sleep(200);
        final long tick = GameEngine.instance.lastTick;
        // During a further 400 ms, lastTick must not change.
        Host.sleep(400);
        assertEquals(tick, GameEngine.instance.lastTick);

        Host.choose("Back");
        // Requires both an unpaused engine and a tick newer than the sample, so the loop has run
        // again after Back.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !GameEngine.instance.paused && GameEngine.instance.lastTick != tick;
            }
        }));
    }
}
