/*
 * Taps screen points in the running program. From node 1, Select opens a form whose Back leads to
 * node 11, where the drop menu starts at value 0. A tap at 88,89 selects item 1, and with item 1
 * selected a tap at 88,132 makes the host record a request. A tap at 88,57 returns the value to 0,
 * and with item 0 selected the same tap at 88,132 goes back to node 1.
 */
package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 3: on node 11 a drop menu takes a tap on an item; a tap on OK satisfies a pointer condition. */
@RunWith(Host.InProgram.class)
public class MenuTouchJobTest {

    @Test
    public void tapsSelectAndConfirm() throws Exception {
        assertTrue(Screen.waitForTop(1));
        Host.key(Host.SELECT);
        assertTrue(Host.showing(Form.class));
        Host.choose("Back");
        assertTrue(Screen.waitForTop(11));
        Host.sleep(200);
        final Widget menu = Screen.find(11, Screen.MENU, 0);
        assertEquals(0, Screen.value(menu, 5));

        Host.tap(88, 89);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the value and item 1's mark, so the check below then sees the
                // mark gone from item 0.
                return ScriptEntry.getValue(menu.props[5]) == 1 && menu.items[1].flags[1][1];
            }
        }));
        assertFalse(menu.items[0].flags[1][1]);
        Host.tap(88, 132);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.urls.contains("http://localhost/more/CHUK");
            }
        }));

        Host.tap(88, 57);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ScriptEntry.getValue(menu.props[5]) == 0;
            }
        }));
        // The same point as the earlier confirm tap, but with item 0 selected it leads back to
        // node 1 instead.
        Host.tap(88, 132);
        assertTrue(Screen.waitForTop(1));
    }
}
