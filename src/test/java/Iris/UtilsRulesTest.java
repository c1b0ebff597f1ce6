/*
 * Runs each test in a fresh program and checks Utils helpers by their outputs. It covers floor
 * modulo, little-endian byte reads and parseIntSafe falling back to 0. It also checks single and
 * global text replacement, a vertical gradient, doubling of pixels, and alpha masking that clears
 * magenta.
 */
package Iris;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Utils: arithmetic and byte reading, text replacing, gradients, upscaling and alpha. */
@RunWith(Host.Fresh.class)
public class UtilsRulesTest {

    @Test
    public void numbersAndTexts() {
        // floorMod(-7, 3) gives 2, not the -1 of Java's %, because the result takes the sign of
        // the divisor.
        assertEquals(2, Utils.floorMod(-7, 3));
        assertEquals(1, Utils.floorMod(7, 3));
        byte[] bytes = { 1, 2, (byte) 0xFF };
        assertEquals(0x0201, Utils.readLittleEndian(bytes, 0, 2));
        // Reading 0x02 then 0xFF low byte first gives 0x02 + (0xFF << 8) = 0xFF02, so the top byte
        // is not sign-extended.
        assertEquals(0xFF02, Utils.readLittleEndian(bytes, 1, 2));
        assertEquals(0, Utils.parseIntSafe("x"));
        assertEquals(0, Utils.parseIntSafe(null));
        // With false only the first "%*" is replaced and the second stays as it was.
        assertEquals("a1b%*", Utils.replaceText("a%*b%*", "%*", "1", false));
        assertEquals("a1b1", Utils.replaceText("a%*b%*", "%*", "1", true));
    }

    @Test
    public void replacingAllSkipsTheInsertedText() throws Exception {
        final String[] result = new String[1];
        // The replacement runs on a daemon thread joined for at most 5 seconds. If it re-scanned
        // the inserted "[%*]" and never ended, the test would fail on a null result instead of
        // hanging.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                result[0] = Utils.replaceText("a%*b%*", "%*", "[%*]", true);
            }
        });
        worker.setDaemon(true);
        worker.start();
        worker.join(5000);
        assertEquals("a[%*]b[%*]", result[0]);
    }

    @Test
    public void gradientRunsFromColourToColour() {
        Image image = Image.createImage(4, 11);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        Utils.drawGradient(g, 0, 0, 4, 10, 0x000000, 0xFF0000, 1);
        // drawGradient must leave the caller's colour as it found it.
        assertEquals(0x123456, g.getColor());
        int[] column = new int[11];
        image.getRGB(column, 0, 1, 1, 0, 1, 11);
        assertEquals(0x000000, column[0] & 0xFFFFFF);
        assertEquals(0xFF0000, column[10] & 0xFFFFFF);
        assertTrue((column[5] & 0xFF0000) > 0x400000 && (column[5] & 0xFF0000) < 0xC00000);
    }

    @Test
    public void upscalingDoublesEachPixel() {
        Image image = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFF0000FF }, 2, 1, false);
        int[] target = new int[8];
        Utils.upscalePixels(image, target);
        int r = 0xFFFF0000, b = 0xFF0000FF;
        assertArrayEquals(new int[] { r, r, b, b, r, r, b, b }, target);
    }

    @Test
    public void alphaMasksPixelsAndDropsMagenta() {
        Image image = Image.createRGBImage(new int[] { 0xFFFFFFFF, 0xFFFF00FF, 0x7F00FF00 }, 3, 1, true);
        int[] pixels = new int[3];
        Utils.applyAlpha(image, 0x80).getRGB(pixels, 0, 3, 0, 0, 3, 1);
        assertEquals(0x80, pixels[0] >>> 24);
        assertEquals(0, pixels[1] >>> 24);
        assertEquals("0x7F AND 0x80", 0, pixels[2] >>> 24);
    }
}
