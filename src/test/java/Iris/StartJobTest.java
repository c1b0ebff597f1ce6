/*
 * Checks the start screen from inside the running program. It first confirms that screen 0 is on
 * top, its bar is short of full and resources are still pending. It then polls until
 * Widget.finished is set, checks that the bar has reached its inner width and that every slot in
 * the first six sections has a positive state, and waits for screen 1.
 */
package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: node 0 shows a progress bar that fills while the catalogue loads, then node 1. */
@RunWith(Host.InProgram.class)
public class StartJobTest {

    @Test
    public void barFillsWhileResourcesLoadThenMenuShows() throws Exception {
        assertEquals(0, Screen.top());
        final Widget bar = Screen.find(0, Screen.BAR, 0);
        // The asserts treat state[3] as the bar's current fill and state[4] as the width it must
        // reach when done.
        int innerWidth = bar.state[4];
        assertTrue("the bar starts short of full", bar.state[3] < innerWidth);
        assertTrue(ResourceCache.getPendingCount() > 0);
        assertEquals("Loading...", Screen.text(0, "Load").payload[0]);

        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Widget.finished;
            }
        }));
        assertEquals(innerWidth, bar.state[3]);
        for (int section = 0; section < 6; section++)
            for (int slot = 0; slot < ResourceCache.states[section].length; slot++)
                assertTrue("loaded " + section + "/" + slot, ResourceCache.states[section][slot] > 0);
        assertTrue(Screen.waitForTop(1));
    }
}
