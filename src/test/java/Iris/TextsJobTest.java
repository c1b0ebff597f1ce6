package Iris;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 4: bitmap-font texts in two colours, case, values put in, wrapping, marquee, blink, sprite font. */
@RunWith(Host.InProgram.class)
public class TextsJobTest {

    @Test
    public void textsShowAsTheirScriptAsks() throws Exception {
        assertTrue(Screen.waitForTop(1));
        Widget title = Screen.text(1, "GAME");
        assertEquals("GAME CLUB", title.payload[0]);
        assertEquals("Plays left: 5", Screen.text(1, "Plays").payload[0]);
        assertEquals("Ver 1.0.0", Screen.text(1, "Ver").payload[0]);

        // the font's variants: its own palette and the recoloured one
        Object[] variants = ScriptEntry.entries[0][title.props[3]].values;
        Image white = (Image) variants[0], yellow = (Image) variants[1];
        int[] a = new int[white.getWidth() * white.getHeight()], b = new int[a.length];
        white.getRGB(a, 0, white.getWidth(), 0, 0, white.getWidth(), white.getHeight());
        yellow.getRGB(b, 0, white.getWidth(), 0, 0, white.getWidth(), white.getHeight());
        int glyph = 0;
        while (a[glyph] >>> 24 == 0)
            glyph++;
        assertEquals(0xFFFFFF, a[glyph] & 0xFFFFFF);
        assertEquals(0xFFE040, b[glyph] & 0xFFFFFF);

        // the hints wrap onto a second line; the version is drawn in the sprite font's orange
        int[] screen = Screen.snapshot();
        assertTrue(Screen.has(screen, 0xFFFFFF, 4, 196, 168, 12));
        assertTrue(Screen.has(screen, 0xFF9020, 4, 207, 100, 13));

        final int blink = Screen.text(1, "Press").resourceId;
        final boolean[] phases = new boolean[2];
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                phases[ScriptEntry.isPhaseOn(blink) ? 1 : 0] = true;
                return phases[0] && phases[1];
            }
        }));

        // the selected game's description scrolls
        Host.key(Host.RIGHT);
        final int marquee = Screen.text(1, "Game B: five").resourceId;
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ScriptEntry.getElapsed(marquee) > 5;
            }
        }));
    }
}
