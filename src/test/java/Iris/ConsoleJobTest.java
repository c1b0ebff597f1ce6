/*
 * Checks that the console opens only on the third press of 0, that Clear empties it, and that Back
 * shows the canvas again.
 */
package Iris;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import jukebox.ConsoleForm;
import jukebox.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 12: three presses of 0 open the console; Clear empties it, Back returns to the canvas. */
@RunWith(Host.InProgram.class)
public class ConsoleJobTest {

    @Test
    public void threeZerosOpenTheConsole() throws Exception {
        assertTrue(Screen.waitForTop(1));
        Host.key('0');
        Host.key('0');
        // Two presses are not enough: the canvas must still be current.
        assertTrue(Host.current() instanceof GameCanvas);
        Host.key('0');
        assertTrue(Host.showing(ConsoleForm.class));
        Form console = (Form) Host.current();
        // A line is added first, so that Clear has something to remove.
        console.append("line");
        Host.choose("Clear");
        assertEquals(0, console.size());
        Host.choose("Back");
        assertTrue(Host.showing(GameCanvas.class));
    }
}
