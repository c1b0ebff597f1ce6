/*
 * Checks that the right soft key ends the MIDlet. Afterwards the loop's game reference is cleared
 * and its thread has stopped.
 */
package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 11: the right soft key ends the loop and the MIDlet. */
@RunWith(Host.InProgram.class)
public class ExitJobTest {

    @Test
    public void rightSoftKeyExits() throws Exception {
        assertTrue(Screen.waitForTop(1));
        Host.key(Host.RIGHT_SOFT);
        // Polls for up to ten seconds until running() turns false, which happens once the host
        // shows its own launcher.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Host.running();
            }
        }));
        assertNull(LoopCanvas.game);
        assertFalse(LoopCanvas.thread.isAlive());
    }
}
