/*
 * From node 1, right then select opens a game's form, titled MMN, with engine state 4. The test
 * then checks the Buy link sent to the host, the Sound toggle, and that Back reaches node 11 with
 * sound still on.
 */
package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import jukebox.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 14: a game reads its plays, opens its full-version link and sets the music through GameCanvas. */
@RunWith(Host.InProgram.class)
public class GameCallsJobTest {

    @Test
    public void gameCallsReachTheLauncher() throws Exception {
        assertTrue(Screen.waitForTop(1));
        Host.key(Host.RIGHT);
        assertTrue(Screen.waitForTop(1));
        Host.key(Host.SELECT);
        assertTrue(Host.showing(Form.class));
        assertEquals("MMN", ((Form) Host.current()).getTitle());
        assertEquals(4, GameCanvas.getEngineState());

        Host.choose("Buy");
        // The URL reaches the list only through the host's message listener, so it is polled for.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.urls.contains("http://localhost/buy/MMN");
            }
        }));
        // Sound starts off. One Sound command must set both the engine's flag and the canvas's
        // flag.
        assertFalse(GameEngine.soundEnabled);
        Host.choose("Sound");
        assertTrue(GameEngine.soundEnabled);
        assertTrue(GameCanvas.musicEnabled);

        // Back must lead to node 11 and keep the sound setting.
        Host.choose("Back");
        assertTrue(Screen.waitForTop(11));
        assertTrue(GameEngine.soundEnabled);
    }
}
