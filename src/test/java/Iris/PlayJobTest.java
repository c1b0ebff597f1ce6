package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import jukebox.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 7: Select launches the game, which uses a play; Back returns to node 11 with state kept, and
 * from there the main menu shows the game played.
 */
@RunWith(Host.InProgram.class)
public class PlayJobTest {

    @Test
    public void selectPlaysAndBackReturns() throws Exception {
        assertTrue(Screen.waitForTop(1));
        Host.key('1');
        Host.key('7');
        assertTrue(Screen.waitForTop(1));
        Host.key(Host.RIGHT);
        assertTrue(Screen.waitForTop(1));
        Host.key(Host.RIGHT);
        assertTrue(Screen.waitForTop(1));
        Host.key(Host.SELECT);
        assertTrue(Host.showing(Form.class));
        Form game = (Form) Host.current();
        assertEquals("ASP4", game.getTitle());
        assertTrue(((StringItem) game.get(0)).getText().startsWith("Plays left: 4"));
        assertEquals(4, Host.record()[3]);

        Host.choose("Back");
        assertTrue(Screen.waitForTop(11));
        assertTrue(Host.current() instanceof GameCanvas);
        assertTrue(GameEngine.soundEnabled);
        assertEquals(1, Host.record()[0]);
        assertEquals("Willkommen zurück", Screen.text(11, "Will").payload[0]);
        final long tick = GameEngine.instance.lastTick;
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameEngine.instance.lastTick != tick;
            }
        }));

        // "Main menu" shows the game played, its image inside the menu's box
        Host.key(Host.SELECT);
        assertTrue(Screen.waitForTop(1));
        assertEquals(2, Screen.value(Screen.find(1, Screen.MENU, 0), 5));
        assertTrue(Screen.has(Screen.snapshot(), 0xFF8040, 0, 94, 176, 56));
    }
}
