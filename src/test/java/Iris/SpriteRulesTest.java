/*
 * Loads sprites from section 3 of the built catalogue. Slot 0 becomes a font once text 0 of
 * section 4 is set as its label. Tests measure width through setText and lastWidth, and wrapping
 * through measureBytes. They also check anchors by drawing "00" and finding the box of its
 * non-white pixels. Slot 1 is an animation with four frames, sampled at its centre over 17 draws.
 */
package Iris;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import RM.PackedArchive;
import RM.ResourceSuffixes;

/** Sprite over the built sprites: a font's measuring, wrapping and anchors; an animation's loop. */
@RunWith(Host.Fresh.class)
public class SpriteRulesTest {

    private static Sprite sprite(int slot) throws Exception {
        ResourceCache.init(new PackedArchive("", ResourceSuffixes.suffixes), "/iris_map");
        return (Sprite) ResourceCache.get(3, slot);
    }

    private static Sprite font() throws Exception {
        Sprite font = sprite(0);
        // glyphs is indexed by a character's position in this label, which is how the tests find
        // the glyph for '0'.
        font.label = (String) ResourceCache.get(4, 0);
        font.labelSet = true;
        for (int i = 0; i < font.frameCount; i++)
            font.setFrame(i, 0, -1, -1);
        return font;
    }

    private static byte[] utf8(String text) {
        return Utils.toUtf8Bytes(text);
    }

    @Test
    public void measuresAndWrapsText() throws Exception {
        Sprite font = font();
        // w is element 1 of the glyph for '0', the width each assert below scales by.
        int w = font.glyphs[font.label.indexOf('0')][1];
        // "00|0" gives 2 * w, not 3 * w, so '|' breaks the line and lastWidth is the widest line.
        font.setText(utf8("00|0"));
        assertEquals(2 * w, Sprite.lastWidth);
        font.setText(utf8("0x0"));
        assertEquals("a character the font lacks takes no room", 2 * w, Sprite.lastWidth);

        // Returns start and end byte pairs, one pair per line. In 5 * w, "00 00" fills bytes 0 to
        // 5, the space at 5 is dropped, and "00" takes 6 to 8. A word wider than the limit, "0000"
        // in 2 * w, stays whole on one line. '|' splits "00|00" into 0 to 2 and 3 to 5.
        assertArrayEquals(new int[] { 0, 5, 6, 8 }, font.measureBytes(utf8("00 00 00"), 5 * w));
        assertArrayEquals(new int[] { 0, 4 }, font.measureBytes(utf8("0000"), 2 * w));
        assertArrayEquals(new int[] { 0, 2, 3, 5 }, font.measureBytes(utf8("00|00"), 100 * w));
    }

    @Test
    public void anchorsPlaceTheText() throws Exception {
        Sprite font = font();
        int w = font.glyphs[font.label.indexOf('0')][1];
        // RIGHT | BOTTOM puts the pixels left of and above 40, within 2 * w and lineHeight. Anchor
        // 0 puts them right of and below 40.
        int[] box = drawnBox(font, Graphics.RIGHT | Graphics.BOTTOM);
        assertTrue(box[0] >= 40 - 2 * w && box[2] < 40);
        assertTrue(box[1] >= 40 - font.lineHeight && box[3] < 40);
        box = drawnBox(font, 0);
        assertTrue(box[0] >= 40 && box[2] < 40 + 2 * w);
        assertTrue(box[1] >= 40 && box[3] < 40 + font.lineHeight);
    }

    /** Draws "00" at 40, 40 and returns the left, top, right and bottom of its pixels. */
    private static int[] drawnBox(Sprite font, int anchor) {
        Image image = Image.createImage(80, 80);
        font.draw(image.getGraphics(), utf8("00"), 40, 40, anchor);
        int[] pixels = new int[80 * 80];
        image.getRGB(pixels, 0, 80, 0, 0, 80, 80);
        // Starts inverted, so the first non-white pixel sets all four edges; box[2] still -1 means
        // nothing was drawn.
        int[] box = { 80, 80, -1, -1 };
        for (int i = 0; i < pixels.length; i++) {
            // A new mutable MIDP image is white, so any other colour is a drawn pixel.
            if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF)
                continue;
            box[0] = Math.min(box[0], i % 80);
            box[1] = Math.min(box[1], i / 80);
            box[2] = Math.max(box[2], i % 80);
            box[3] = Math.max(box[3], i / 80);
        }
        assertTrue("drawn", box[2] >= 0);
        return box;
    }

    @Test
    public void animationsLoopThroughTheirFrames() throws Exception {
        Sprite icon = sprite(1);
        assertEquals(4, icon.frameCounts[0]);
        int[] box = new int[4];
        // Fills the box of animation 0 at 0, 0, which is 0, 0, 16, 16, the size of the image the
        // frames are drawn into below.
        icon.getAnimationOffset(box, 0, 0, 0, 0);
        assertArrayEquals(new int[] { 0, 0, 16, 16 }, box);

        Image image = Image.createImage(16, 16);
        // drawAnimation takes no Graphics, so the target is bound beforehand.
        Sprite.bindGraphics(image.getGraphics());
        int[] colours = new int[17];
        // Each draw advances the animation. The frame changes every four draws, so draws 0 and 3
        // match, 4 and 8 differ, and draw 16 is back on the first of the four frames.
        for (int i = 0; i < colours.length; i++) {
            icon.drawAnimation(0, 0, 0, 0);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 8, 8, 1, 1);
            colours[i] = pixel[0];
        }
        assertEquals(colours[0], colours[3]);
        assertTrue(colours[0] != colours[4]);
        assertTrue(colours[4] != colours[8]);
        assertEquals("back to the first frame", colours[0], colours[16]);
    }
}
