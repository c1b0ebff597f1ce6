package Iris;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utilities class containing common functionality.
 */
public final class Utils
{
    /**
     * Interruption and any other Throwable are swallowed, so the call may return early with no
     * sign of it.
     */
    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (Throwable ignore)
        {
        }
    }

    /**
     * Returns x rows of length y, indexed as grid[x][y]; zero sizes give empty arrays and negative
     * sizes throw NegativeArraySizeException.
     */
    public static int[][] newIntGrid(int x, int y)
    {
        int[][] newGrid = new int[x][];
        for (int i = 0; i < newGrid.length; i++)
        {
            newGrid[i] = new int[y];
        }
        return newGrid;
    }

    /**
     * This method, given a png byte array embeds the colors given as the int array into its palette.
     * @param pixelData the palette colors to embed into the byte array, or null to leave the data unchanged.
     * @return an Image object from the new byte array after embedding the given colors.
     */
    @SuppressWarnings("null")
    public static Image embedPixelData(byte[] pngData, final int off , final int len, final int[] pixelData)
    {
        // nothing to embed.
        if (pixelData == null) return Image.createImage(pngData, off, len);

        // Finds the first "PLTE" chunk type tag inside the range; the loop stops as soon as
        // plteOffset is set.
        int i = 0;
        int plteOffset = 0;
        for (i = off; plteOffset == 0 && i < off + len; i ++)
        {
            if ((pngData[i] & 0xff) == 'P' && (pngData[i + 1] & 0xff) == 'L' && (pngData[i + 2] & 0xff) == 'T' && (pngData[i + 3] & 0xff) == 'E')
            {
                plteOffset = i;
            }
        }

        // A PNG chunk's length is the 4-byte big-endian field just before its type tag; e.g. bytes
        // 00 00 00 30 give 48 bytes, 16 palette entries.
        int paletteLength = (pngData[plteOffset - 4] << 24 & 0xff000000) +
                (pngData[plteOffset - 3] << 16 & 0xff0000) +
                (pngData[plteOffset - 2] << 8 & 0xff00) +
                (pngData[plteOffset - 1] << 0 & 0xff);

        // Each entry is 3 bytes R, G, B, and the alpha byte of pixelData is dropped; e.g.
        // 0x00AABBCC writes AA, BB, CC. The caller's pngData array is changed in place, and only
        // min(entries, pixelData.length) entries are written.
        for (i = 0; i < paletteLength / 3 && i < pixelData.length; i ++)
        {
            // write the color into the palette entry.
            pngData[plteOffset + 4 + i * 3] = (byte) ((pixelData[i] & 0xff0000) >> 16);
            pngData[plteOffset + 4 + i * 3 + 1] = (byte) ((pixelData[i] & 0xff00) >> 8);
            pngData[plteOffset + 4 + i * 3 + 2] = (byte) (pixelData[i] & 0xff);
        }

        // The chunk CRC covers the type tag plus the data, not the length field, hence
        // paletteLength + 4 bytes starting at the tag.
        byte[] crcBuffer = new byte[paletteLength + 4];
        System.arraycopy(pngData, plteOffset, crcBuffer, 0, paletteLength + 4);

        long c;
        // Standard CRC-32 lookup table with the reflected polynomial 0xEDB88320, rebuilt on every
        // call.
        long[] crc_table = new long[256];
        int n, k;
        for (n = 0; n < 256; ++n)
        {
            c = n;
            for (k = 0; k < 8; ++k)
            {
                if ((c & 1) == 1)
                {
                    c = 0xedb88320L ^ (c >> 1);
                }
                else
                {
                    c = c >> 1;
                }
            }
            crc_table[n] = c;
        }

        long crc = 0xffffffffL;
        for (n = 0; n < crcBuffer.length; ++n)
        {
            // The & 0xff removes the sign extension of the byte, so the index stays in 0..255.
            crc = crc_table[(int) ((crc ^ crcBuffer[n]) & 0xff)] ^ (crc >> 8);
        }
        crc = crc ^ 0xffffffffL;

        // The CRC is stored big-endian right after the chunk data; it must match the patched
        // palette or decoders may reject the PNG.
        pngData[plteOffset + 4 + paletteLength] = (byte) ((crc & 0xff000000) >> 24);
        pngData[plteOffset + 4 + paletteLength + 1] = (byte) ((crc & 0xff0000) >> 16);
        pngData[plteOffset + 4 + paletteLength + 2] = (byte) ((crc & 0xff00) >> 8);
        pngData[plteOffset + 4 + paletteLength + 3] = (byte) ((crc & 0xff) >> 0);

        crcBuffer = null;
        System.gc();

        return Image.createImage(pngData, off, len);
    }

    /**
     * The target must hold at least 4 * width * height ints, laid out as rows of 2 * width; a null
     * target makes this a no-op.
     */
    public static void upscalePixels(final Image image, final int[] upscaledPixelsTarget)
    {
        if (upscaledPixelsTarget == null) return;

        int width = image.getWidth();
        int height = image.getHeight();

        int twowidth = width<<1;
        int i = 0;
        // xdi writes output row 2y and xdi2 writes row 2y + 1; after each source row both skip the
        // row the other one filled. E.g. width 3: row 0 fills 0..5 and 6..11, then xdi = 12 and
        // xdi2 = 18.
        int xdi = 0, xdi2 = twowidth;

        int[] bitmap = new int[width * height];

        // Copy the original image to the array bitmap[].
        image.getRGB(bitmap, 0, width, 0, 0, width, height);

        // Each source pixel becomes a 2x2 block in the target.
        for (int y=0; y<height; y++)
        {
            for (int x=0; x<width; x++)
            {
                int currentPixel = bitmap[i++];
                upscaledPixelsTarget[xdi++] = currentPixel;
                upscaledPixelsTarget[xdi++] = currentPixel;
                upscaledPixelsTarget[xdi2++] = currentPixel;
                upscaledPixelsTarget[xdi2++] = currentPixel;
            }
            xdi += twowidth;
            xdi2 += twowidth;
        }
    }

    public static Image applyAlpha(final Image image, int alpha)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        // Only the low 8 bits are used, moved into the alpha byte.
        alpha = (alpha & 0xff) << 24;

        // mask the alpha of every pixel that is not fully transparent; magenta pixels become fully transparent.
        int[] rgbData = new int[width * height];
        image.getRGB(rgbData, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgbData.length; i ++)
        {
            // Fully transparent pixels are left as they are.
            if ((rgbData[i] >> 24) != 0)
            {
                if ((rgbData[i] & 0xffffff) == 0xff00ff)
                {
                    // Magenta keeps its RGB but gets alpha 0.
                    rgbData[i] = 0xff00ff;
                }
                else
                {
                    // The alpha is a bitwise AND, not a multiply: an alpha of 0xFF with 0x80 gives
                    // 0x80, while 0x7F with 0x80 gives 0.
                    rgbData[i] &= 0xffffff | alpha;
                }
            }
        }

        return Image.createRGBImage(rgbData, width, height, true);
    }

    /**
     * type 0 draws vertical lines left to right, 1 horizontal lines top to bottom, 2 and 3 the
     * same mirrored from both edges toward the centre. Width (types 0, 2) or height (1, 3) must be
     * non-zero or the step division throws.
     */
    public static void drawGradient(final Graphics g, final int x0, final int y0, final int width, final int height, final int color1, final int color2, final int type)
    {
        int r1 = ((color1 >> 16) & 0xff) << Settings.fixedPointShift;
        int g1 = ((color1 >> 8) & 0xff) << Settings.fixedPointShift;
        int b1 = ((color1 >> 0) & 0xff) << Settings.fixedPointShift;
        int r2 = ((color2 >> 16) & 0xff) << Settings.fixedPointShift;
        int g2 = ((color2 >> 8) & 0xff) << Settings.fixedPointShift;
        int b2 = ((color2 >> 0) & 0xff) << Settings.fixedPointShift;
        int max = (type == 0 || type == 2) ? width : height;
        // Mirrored types use double the step over half as many lines; e.g. type 2 with width 100
        // draws j = 0..50 at x0 + j and x0 + 100 - j.
        int mul = (type == 2 || type == 3) ? 2 : 1;
        int duR = (r2 - r1) * mul / max;
        int duG = (g2 - g1) * mul / max;
        int duB = (b2 - b1) * mul / max;
        int c = g.getColor();
        max = max / mul;
        for (int j = 0; j <= max; j++)
        {
            // Channels are fixed point with fixedPointShift fraction bits; the shifts by
            // fixedPointShift - 16 and - 8 put each channel straight into its slot.
            int color = ((r1 + duR * j) >> (Settings.fixedPointShift - 16)) & 0xff0000;
            color += ((g1 + duG * j) >> (Settings.fixedPointShift - 8)) & 0xff00;
            color += (b1 + duB * j) >> Settings.fixedPointShift & 0xff;
            g.setColor(color);
            if (type == 1 || type == 3) g.drawLine(x0, y0 + j, x0 + width, y0 + j);
            if (type == 3) g.drawLine(x0, y0 + height - j, x0 + width, y0 + height - j);
            if (type == 0 || type == 2) g.drawLine(x0 + j, y0, x0 + j, y0 + height);
            if (type == 2) g.drawLine(x0 + width - j, y0, x0 + width - j, y0 + height);
        }
        // Restores the caller's colour.
        g.setColor(c);
    }

    /**
     * Draw an Image taking into account its anchor point.
     * @param g - the graphics instance to draw with.
     * @param img - the image to be draw.
     * @param x - x position of the image.
     * @param y - y position of the image.
     * @param anchor - the Graphics anchor flags for the image position.
     * @param transform - the Sprite transform passed to drawRegion.
     * @param alpha - the alpha of the image, where 0 is transparent, 255 is opaque.
     */
    public static void drawImage(final Graphics g, Image img, int x, int y, int anchor, int transform, final int alpha)
    {
        try
        {
            // A null image or an alpha of 0 draws nothing.
            if (img == null) return;
            if (alpha == 0) return;
            int x0 = x, y0 = y;
            // HCENTER wins over RIGHT and VCENTER over BOTTOM; offsets use the untransformed width
            // and height.
            if ((anchor & Graphics.HCENTER) != 0)
            {
                x0 -= img.getWidth() / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                x0 -= img.getWidth();
            }
            if ((anchor & Graphics.VCENTER) != 0)
            {
                y0 -= img.getHeight() / 2;
            }
            else if ((anchor & Graphics.BOTTOM) != 0)
            {
                y0 -= img.getHeight();
            }

            // Every call with alpha below 255 builds a new image, which also makes magenta pixels
            // transparent.
            if (alpha < 0xff) img = applyAlpha(img, alpha);
            // Anchor 0 is treated as TOP | LEFT because the offset has already been applied above.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x0, y0, 0);
        }
        catch (Throwable e)
        {
            // Any failure goes to the error overlay instead of the caller.
            ErrorOverlay.setError(e);
        }
    }

    /**
     * Calculates modulo of a with respect to b, never negative for a positive b.
     * @param a Number whose modulo must be calculated.
     * @param b Number with respect to which we want the modulo.
     * @return Modulo of a with respect to b.
     */
    public static int floorMod(int a, int b)
    {
        // E.g. floorMod(-7, 3): -7 % 3 is -1, so the result is 2. A b of 0 throws
        // ArithmeticException.
        return ((a % b) < 0)?((a % b) + b):(a % b);
    }

    /**
     * Returns an integer value from a <code>byte[]</code>, read with the least significant byte first.
     * @param data uint-8 array containing bytes from which the multi byte value must be read.
     * @param off start offset of the value in question.
     * @param length length of the multi-byte value.
     */
    public static int readLittleEndian(final byte[] data, final int off, final int length)
    {
        // Reads from the last byte back to off, so data[off] ends up least significant; e.g.
        // {0x01, 0x02} with length 2 gives 0x0201 = 513. Lengths over 4 lose the high bytes.
        int result = 0;
        for (int i = 0, j = off + length - 1; i < length; i++, j--)
            result = (result << 8) + (0xFF & data[j]);
        return result;
    }

    /**
     * Parse a string safely into an Integer
     * @param ints the string to parse, may be null.
     * @return the parsed value, or 0 if it cannot be parsed.
     */
    public static int parseIntSafe(final String ints)
    {
        int res = 0;
        try
        {
            // Null gives 0 with no error reported; a parse failure gives 0 and is reported.
            if (ints != null) res = Integer.parseInt(ints);
        }
        catch (Throwable e)
        {
            ErrorOverlay.setError(e);
        }
        return res;
    }

    public static int sign(final int a)
    {
        // Zero counts as positive and returns 1.
        return a < 0 ? -1 : 1;
    }

    /**
     * Iterate through a string and replace substrings matching the search string with new substring.
     * @param inString - the source string.
     * @param find - the substring to search for.
     * @param replacement - the replacement for any found substrings.
     * @param replaceAll - true to replace every match, false to replace only the first one.
     * @return the new string after substring replacement.
     */
    public static String replaceText(String inString, final String find, final String replacement, final boolean replaceAll)
    {
        int pos = 0;
        // Each search starts after the last replacement, so the inserted text is not searched
        // again; an empty search text replaces nothing.
        while (find.length() > 0 && (pos = inString.indexOf(find, pos)) != -1)
        {
            inString = inString.substring(0, pos) + replacement + inString.substring(pos + find.length());
            pos += replacement.length();
            if (!replaceAll) break;
        }
        return inString;
    }

    /**
     * Returns UTF-8 encoding in bytes of the current String.
     * @param data The String of characters to be converted.
     */
    public static byte[] toUtf8Bytes(final String data)
    {
        byte[] result = null;
        try
        {
            // Returns null when the encoding is unsupported or data is null.
            result = data.getBytes("UTF-8");
        }
        catch (Throwable ignored)
        {
        }
        return result;
    }

    /**
     * Converts all of the characters in this String to upper case using the specified locale.
     * @param str String to be converted.
     */
    public static final String toUpperCaseLocale(final String str)
    {
        // localeCase is a compile-time constant, so only one branch is live per build.
        if (Settings.localeCase)
        {
            return convertCase(str, true);
        }
        else
        {
            return str.toUpperCase();
        }
    }

    /**
     * Converts all of the characters in this String to lower case using the specified locale.
     * @param str String to be converted.
     */
    public static final String toLowerCaseLocale(final String str)
    {
        if (Settings.localeCase)
        {
            return convertCase(str, false);
        }
        else
        {
            return str.toLowerCase();
        }
    }

    /**
     * The two tables map by position, so they must keep the same length and order; characters not
     * in a table pass through unchanged. Null or empty input is returned as is.
     */
    private static String convertCase(String str, final boolean toUpper)
    {
        if (str != null && str.length() > 0)
        {
            final char[] chars = str.toCharArray();

            final String lower = "abcdefghijklmnopqrstuvwxyz\u00e0\u00e1\u00e2\u00e3\u00e5\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fc\u00fb\u00fd\u0161\u010d\u016f\u017e\u011b\u010f\u0159\u0165\u0148\u0105\u0119\u0107\u0142\u0144\u015b\u017a\u017c";
            final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c2\u00c3\u00c5\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00dc\u00db\u00dd\u0160\u010c\u016e\u017d\u011a\u010e\u0158\u0164\u0147\u0104\u0118\u0106\u0141\u0143\u015a\u0179\u017b";

            final String first = toUpper ? lower : upper;
            final String second = toUpper ? upper : lower;
            int idx = 0;

            for (int i = 0; i < chars.length; i++)
            {
                if ((idx = first.indexOf(chars[i])) >= 0)
                {
                    chars[i] = second.charAt(idx);
                }
            }
            str = new String(chars);
        }
        return str;
    }

    public static final char toUpperChar(final char c)
    {
        if (Settings.localeCase)
        {
            return convertChar(c, true);
        }
        else
        {
            return Character.toUpperCase(c);
        }
    }

    private static char convertChar(final char c, final boolean toUpper)
    {
        // These tables must stay identical to those in convertCase.
        final String lower = "abcdefghijklmnopqrstuvwxyz\u00e0\u00e1\u00e2\u00e3\u00e5\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fc\u00fb\u00fd\u0161\u010d\u016f\u017e\u011b\u010f\u0159\u0165\u0148\u0105\u0119\u0107\u0142\u0144\u015b\u017a\u017c";
        final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c2\u00c3\u00c5\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00dc\u00db\u00dd\u0160\u010c\u016e\u017d\u011a\u010e\u0158\u0164\u0147\u0104\u0118\u0106\u0141\u0143\u015a\u0179\u017b";

        final String first = toUpper ? lower : upper;
        final String second = toUpper ? upper : lower;
        int idx = -1;

        if ((idx = first.indexOf(c)) >= 0)
        {
            return second.charAt(idx);
        }
        return c;
    }

    public static InputStream getResourceStream(final String res)
    {
        // Resolved through String's class, so a name without a leading "/" is looked up relative
        // to java.lang; returns null if the resource is not found.
        return "a".getClass().getResourceAsStream(res);
    }
}
