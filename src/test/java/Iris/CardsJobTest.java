/*
 * Drives the card scene of node 1 with a right key and then a short rightward drag. After each
 * step it checks the scene's frame, the card widget's value 2 and the menu's state 2.
 */
package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 6: the card scene takes the keys and a drag, writes its card, and the menu follows it. */
@RunWith(Host.InProgram.class)
public class CardsJobTest {

    @Test
    public void cardsFollowKeysAndDrag() throws Exception {
        assertTrue(Screen.waitForTop(1));
        final Widget cards = Screen.find(1, Screen.SCENE, 0);
        final Widget menu = Screen.find(1, Screen.MENU, 0);
        SceneRenderer scene = (SceneRenderer) cards.payload[0];
        // Mode 1, with all eight textures loaded, must hold before any input is sent.
        assertEquals(1, scene.mode);
        assertEquals(8, scene.textures.length);
        for (int i = 0; i < scene.textures.length; i++)
            assertNotNull(scene.textures[i]);

        // The right key must bring the scene to frame 1 and write 1 into both the widget and the
        // menu.
        Host.key(Host.RIGHT);
        assertEquals(1, scene.getFrame());
        assertEquals(1, Screen.value(cards, 2));
        assertTrue(Screen.waitForTop(1));
        assertEquals(1, menu.state[2]);

        // A 12-pixel drag to the right, paused so the loop sees each event, takes the scene back
        // to frame 0.
        Host.touch(50, 50);
        Host.sleep(150);
        Host.drag(62, 50);
        Host.sleep(150);
        Host.lift(62, 50);
        assertEquals(0, scene.getFrame());
        // The widget's prop and the menu are polled, for up to ten seconds.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ScriptEntry.getValue(cards.props[2]) == 0 && menu.state[2] == 0;
            }
        }));
    }
}
