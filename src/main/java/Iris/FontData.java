package Iris;

/**
 * A bitmap font of ResourceCache section 5: the glyph image and its glyph table.
 */
final class FontData
{
    /** The PNG bytes of the glyph image. */
    byte[] data;
    /** The line height in pixels. */
    int height;
    /** Indexed by char code: x, y and width of the glyph in the image; null for no glyph. */
    int[][] glyphs;

    FontData(byte[] data, int height, int[][] glyphs)
    {
        this.data = data;
        this.height = height;
        this.glyphs = glyphs;
    }
}
