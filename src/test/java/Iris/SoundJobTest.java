/*
 * On node 1 of the running program, key 1 toggles soundEnabled and which of the two sound texts is
 * shown. Keys 2 and 3 start players 0 and 1, but only while sound is on. Each start leaves the
 * other player slot null.
 */
package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 9: 1 switches sound, shown by its texts; 2 and 3 play tunes while sound is on, one at a time. */
@RunWith(Host.InProgram.class)
public class SoundJobTest {

    @Test
    public void soundKeyAndTunes() throws Exception {
        assertTrue(Screen.waitForTop(1));
        final Widget on = Screen.text(1, "Sound: on"), off = Screen.text(1, "Sound: off");
        assertFalse(GameEngine.soundEnabled);
        assertFalse(Screen.shown(on));
        assertTrue(Screen.shown(off));
        // With sound off, key 2 creates no player.
        Host.key('2');
        assertNull(GameEngine.players[0]);

        Host.key('1');
        assertTrue(GameEngine.soundEnabled);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Screen.shown(on) && !Screen.shown(off);
            }
        }));
        // Alternating 0, 1, 0, 1 checks a switch in both directions; '2' + tune gives key 2 or 3.
        for (int tune : new int[] { 0, 1, 0, 1 }) {
            final int playing = tune;
            Host.key('2' + tune);
            assertTrue(Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    Player player = GameEngine.players[playing];
                    return player != null && player.getState() == Player.STARTED;
                }
            }));
            assertNull("one player at a time", GameEngine.players[1 - tune]);
        }

        // The flag changes as soon as Host.key returns, so it is checked without waiting.
        Host.key('1');
        assertFalse(GameEngine.soundEnabled);
    }
}
