/*
 * Drives the running program on node 1. Key 7 switches the text row, which shows in the title and
 * in the games-left text. Byte 0 of the saved record follows the row, 1 after the first press and
 * 0 after the second.
 */
package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10: 7 switches the text row, re-enters the screen and saves the row in record 1, byte 0. */
@RunWith(Host.InProgram.class)
public class LanguageJobTest {

    @Test
    public void sevenSwitchesTheTexts() throws Exception {
        assertTrue(Screen.waitForTop(1));
        // The same widget is polled after the key press, so the check relies on the switch
        // rewriting this widget's payload text.
        final Widget title = Screen.text(1, "GAME");
        Host.key('7');
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "SPIELEKLUB".equals(title.payload[0]);
            }
        }));
        assertEquals("Spiele übrig: 5", Screen.text(1, "Spiele").payload[0]);
        assertEquals(1, Host.record()[0]);

        // The screen is waited for again before the second press, because the first press
        // re-enters it.
        assertTrue(Screen.waitForTop(1));
        Host.key('7');
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "GAME CLUB".equals(title.payload[0]);
            }
        }));
        assertEquals(0, Host.record()[0]);
    }
}
