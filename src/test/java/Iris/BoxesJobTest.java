/*
 * Checks one screen of node 1 against fixed pixels: a gradient image taken from node 1's first
 * payload, a translucent panel, an edge, a rounded corner and two fills. It then polls the screen
 * until both the moving box and the icon have changed.
 */
package Iris;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 5: boxes filled, translucent, outlined, rounded and shaded; images; the icon; a moving box. */
@RunWith(Host.InProgram.class)
public class BoxesJobTest {

    @Test
    public void boxesImagesIconAndMovingBoxShow() throws Exception {
        assertTrue(Screen.waitForTop(1));
        int[] first = Screen.snapshot();
        // Holds column 0 of the image, 220 pixels tall: width 1 and scan length 1 give one pixel
        // per row.
        int[] gradient = new int[220];
        ((Image) GameEngine.instance.nodes[1].payload[0]).getRGB(gradient, 0, 1, 0, 0, 1, 220);
        assertTrue(gradient[0] != gradient[219]);
        // The snapshot holds rows of 176 pixels, so y * 176 + x picks a pixel. Masking with
        // 0xFFFFFF drops the alpha byte before colours are compared.
        assertEquals(gradient[30] & 0xFFFFFF, first[30 * 176 + 2] & 0xFFFFFF);
        // the translucent panel: the host's drawRGB writes its pixels without blending them
        assertTrue((first[153 * 176 + 174] & 0xFFFFFF) != (gradient[153] & 0xFFFFFF));
        // Pixel 36 of row 50 has the colour and pixel 37 does not, so an edge lies exactly between
        // them.
        assertEquals(0x8080FF, first[50 * 176 + 36] & 0xFFFFFF);
        assertTrue((first[50 * 176 + 37] & 0xFFFFFF) != 0x8080FF);
        // On row 96, pixel 4 is not white but pixel 5 is, which puts the corner's curve at x = 4.
        assertTrue("a rounded corner", (first[96 * 176 + 4] & 0xFFFFFF) != 0xFFFFFF);
        assertEquals(0xFFFFFF, first[96 * 176 + 5] & 0xFFFFFF);
        assertEquals(0xE04040, first[10 * 176 + 10] & 0xFFFFFF);
        assertEquals(0x4080FF, first[110 * 176 + 20] & 0xFFFFFF);

        // Baseline values: the box's x on row 214 and the icon's pixel at (163, 11).
        int boxX = movingBoxX(first), iconColour = first[11 * 176 + 163];
        boolean moved = false, animated = false;
        // Polls at most ten times, 200 ms apart, and stops early once both changes are seen.
        for (int i = 0; i < 10 && !(moved && animated); i++) {
            Host.sleep(200);
            int[] later = Screen.snapshot();
            moved |= movingBoxX(later) != boxX;
            animated |= later[11 * 176 + 163] != iconColour;
        }
        assertTrue(moved);
        assertTrue(animated);
    }

    /**
     * Returns the first x from 100 to 175 on row 214 with the box colour. Finding none throws,
     * which fails the test.
     */
    private static int movingBoxX(int[] screen) {
        for (int x = 100; x < 176; x++)
            if ((screen[214 * 176 + x] & 0xFFFFFF) == 0xFF8040)
                return x;
        throw new AssertionError("no moving box");
    }
}
