/*
 * Checks the trial flow across two launches. The first launch must store a record equal to
 * ByteTable.table, and the right soft key must end the program. A record written with setRecord is
 * then in place for the restart. Once screen 1 is on top, Select must open the full-version link
 * rather than start a game, and the record must be left unchanged.
 */
package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 8: the plays live in record store j2 across a restart; with none left Select asks to buy. */
@RunWith(Host.InProgram.class)
public class TrialJobTest {

    @Test
    public void noPlaysLeftOpensTheFullVersionLink() throws Exception {
        assertTrue(Screen.waitForTop(1));
        assertArrayEquals(ByteTable.table, Host.record());
        Host.key(Host.RIGHT_SOFT);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Host.running();
            }
        }));

        byte[] spent = new byte[] { -1, 0, 5, 5, 5 };
        Host.setRecord(spent);
        Host.restart();
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.programTop() == 1;
            }
        }));
        Host.sleep(1500);
        Host.key(Host.SELECT);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.urls.contains("http://localhost/buy/BLB2");
            }
        }));
        // GameStandIn puts up a Form when a game starts, so no Form being current means Select
        // opened the link instead of a game.
        assertFalse(Host.current() instanceof Form);
        assertArrayEquals(spent, Host.record());
    }
}
