package Iris;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of ResourceCache section 3: one palette PNG cut into modules (rectangles), frames
 * (modules placed at offsets) and animations (frames, each with a duration in ticks and an
 * offset). As a font, each frame is one glyph and label holds the characters in frame order.
 * <p>
 * Layout, all fields 2 bytes little-endian unless told: the PNG's length and bytes; the palette
 * count and size, then each palette's colours, 4 bytes each (palette n makes variant n); then the
 * modules, frames and animations as three tables. A table is a row count, then per row an item
 * count and its items of signed values: a module is one item x, y, width, height; a frame item is
 * a module, x, y; an animation item is a frame, a duration, x, y.
 */
public class Sprite
{
    /** Width of the widest line that setText measured. */
    public static int lastWidth;

    /** The Graphics that the draw calls without a Graphics use. */
    protected static Graphics graphics;

    public Object owner;
    public int frameCount;
    public String label;
    public boolean labelSet;
    public int lineSpacing;

    /** Frames in each animation. */
    public int[] frameCounts;

    protected Image[] images;
    protected Image image;
    protected int[][] modules;
    protected int[][] frames;
    protected int[][] steps;
    protected int[] animStep;
    protected int[] animTick;

    /** Per frame as a glyph: draw shift, advance and height. */
    protected int[][] glyphs;
    protected int lineHeight;

    private int cursor;

    public void load(byte[] data, int offset)
    {
        cursor = offset;
        int length = next(data, 2);
        byte[] png = new byte[length];
        System.arraycopy(data, cursor, png, 0, length);
        cursor += length;

        images = new Image[next(data, 2) + 1];
        int[] palette = new int[next(data, 2)];
        images[0] = Image.createImage(png, 0, length);
        for (int i = 1; i < images.length; i++)
        {
            for (int j = 0; j < palette.length; j++)
                palette[j] = next(data, 4);
            images[i] = Utils.embedPixelData(png, 0, length, palette);
        }
        image = images[0];

        modules = readTable(data, 4);
        frames = readTable(data, 3);
        steps = readTable(data, 4);
        frameCount = frames.length;
        frameCounts = new int[steps.length];
        for (int i = 0; i < steps.length; i++)
            frameCounts[i] = steps[i].length / 4;
        animStep = new int[steps.length];
        animTick = new int[steps.length];
        glyphs = new int[frameCount][];
    }

    private int next(byte[] data, int size)
    {
        cursor += size;
        return Utils.readLittleEndian(data, cursor - size, size);
    }

    private int[][] readTable(byte[] data, int width)
    {
        int[][] rows = new int[next(data, 2)][];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = new int[next(data, 2) * width];
            for (int j = 0; j < rows[i].length; j++)
                rows[i][j] = (short) next(data, 2);
        }
        return rows;
    }

    /** Picks the colour variant to draw with: 0 is the PNG's own palette. */
    public void setVariant(int variant)
    {
        image = images[variant];
    }

    public static void bindGraphics(Graphics g)
    {
        graphics = g;
    }

    /** Writes the box of a frame, relative to its origin, into rect: x, y, width, height. */
    protected void getFrameBox(int[] rect, int frame)
    {
        int[] parts = frames[frame];
        int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        for (int i = 0; i < parts.length; i += 3)
        {
            int[] module = modules[parts[i]];
            if (i == 0 || parts[i + 1] < x0) x0 = parts[i + 1];
            if (i == 0 || parts[i + 2] < y0) y0 = parts[i + 2];
            if (i == 0 || parts[i + 1] + module[2] > x1) x1 = parts[i + 1] + module[2];
            if (i == 0 || parts[i + 2] + module[3] > y1) y1 = parts[i + 2] + module[3];
        }
        rect[0] = x0;
        rect[1] = y0;
        rect[2] = x1 - x0;
        rect[3] = y1 - y0;
    }

    /**
     * Moves a box by x, y; with anchor bits (Graphics' HCENTER, RIGHT, VCENTER, BOTTOM) the box's
     * anchor point lies at x, y instead.
     */
    protected static void place(int[] rect, int x, int y, int anchor)
    {
        rect[0] += x;
        rect[1] += y;
        if ((anchor & Graphics.HCENTER) != 0) rect[0] = x - (rect[2] >> 1);
        else if ((anchor & Graphics.RIGHT) != 0) rect[0] = x - rect[2];
        if ((anchor & Graphics.VCENTER) != 0) rect[1] = y - (rect[3] >> 1);
        else if ((anchor & Graphics.BOTTOM) != 0) rect[1] = y - rect[3];
    }

    /** Turns the point at which a frame is placed with the anchor into the frame's origin. */
    protected void toOrigin(int[] point, int frame, int anchor)
    {
        int[] box = new int[4];
        getFrameBox(box, frame);
        int x = box[0], y = box[1];
        place(box, point[0], point[1], anchor);
        point[0] = box[0] - x;
        point[1] = box[1] - y;
    }

    /** Writes the box of an animation step placed at x, y with the anchor into rect. */
    protected void getStepBox(int[] rect, int anim, int step, int x, int y, int anchor)
    {
        int at = step * 4;
        getFrameBox(rect, steps[anim][at]);
        place(rect, x + steps[anim][at + 2], y + steps[anim][at + 3], anchor);
    }

    /** Draws one frame with the bound Graphics. */
    public void drawFrame(int frame, int x, int y, int anchor)
    {
        int[] origin = new int[] { x, y };
        toOrigin(origin, frame, anchor);
        int[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 3)
        {
            int[] module = modules[parts[i]];
            graphics.drawRegion(image, module[0], module[1], module[2], module[3], 0,
                    origin[0] + parts[i + 1], origin[1] + parts[i + 2], 0);
        }
    }

    protected void drawStep(int anim, int step, int x, int y, int anchor)
    {
        int at = step * 4;
        drawFrame(steps[anim][at], x + steps[anim][at + 2], y + steps[anim][at + 3], anchor);
    }

    /** Writes the box of the animation's current frame, placed at x, y with the anchor, into rect. */
    public void getAnimationOffset(int[] rect, int anim, int x, int y, int anchor)
    {
        getStepBox(rect, anim, animStep[anim], x, y, anchor);
    }

    /** Draws the animation's current frame and moves it on one tick, looping. */
    public void drawAnimation(int anim, int x, int y, int anchor)
    {
        drawStep(anim, animStep[anim], x, y, anchor);
        if (++animTick[anim] >= steps[anim][animStep[anim] * 4 + 1])
        {
            animTick[anim] = 0;
            animStep[anim] = (animStep[anim] + 1) % frameCounts[anim];
        }
    }

    /** Records frame i as a glyph: x offset, width and height, -1 taking the frame's own box. */
    public void setFrame(int frame, int xOffset, int width, int height)
    {
        int[] box = new int[4];
        getFrameBox(box, frame);
        glyphs[frame] = new int[] { xOffset - box[0], width < 0 ? box[2] : width, height < 0 ? box[3] : height };
        if (glyphs[frame][2] > lineHeight)
            lineHeight = glyphs[frame][2];
    }

    private int glyphOf(char c)
    {
        return labelSet ? label.indexOf(c) : -1;
    }

    private int lineWidth(char[] chars, int start, int end)
    {
        int width = 0;
        for (int i = start; i < end; i++)
        {
            int glyph = glyphOf(chars[i]);
            if (glyph >= 0)
                width += glyphs[glyph][1];
        }
        return width;
    }

    private static char[] decode(byte[] utf8)
    {
        try
        {
            return new String(utf8, "UTF-8").toCharArray();
        }
        catch (Throwable t)
        {
            return new char[0];
        }
    }

    /** Measures a text, lines split at '|', and leaves its width in lastWidth. */
    public void setText(byte[] utf8)
    {
        char[] chars = decode(utf8);
        int[] lines = measureBytes(utf8, Integer.MAX_VALUE);
        lastWidth = 0;
        for (int i = 0; i < lines.length; i += 2)
        {
            int width = lineWidth(chars, lines[i], lines[i + 1]);
            if (width > lastWidth)
                lastWidth = width;
        }
    }

    /**
     * Breaks a text into lines no wider than width, at '|' and at the last space before the
     * overflow; a word with no space before it in its line is not broken. Returns the start and
     * end character of each line.
     */
    public int[] measureBytes(byte[] utf8, int width)
    {
        char[] chars = decode(utf8);
        int[] lines = new int[chars.length * 2 + 2];
        int count = 0;
        int start = 0;
        int space = -1;
        int lineWidth = 0;
        for (int i = 0; i <= chars.length; i++)
        {
            if (i == chars.length || chars[i] == '|')
            {
                lines[count++] = start;
                lines[count++] = i;
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            if (chars[i] == ' ')
                space = i;
            int glyph = glyphOf(chars[i]);
            if (glyph >= 0)
                lineWidth += glyphs[glyph][1];
            if (lineWidth > width && chars[i] != ' ' && space > start)
            {
                lines[count++] = start;
                lines[count++] = space;
                start = space + 1;
                lineWidth = lineWidth(chars, start, i + 1);
            }
        }
        int[] result = new int[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /**
     * Draws lines first to last of a text broken by measureBytes with the bound Graphics;
     * anchor bits as ScriptEntry.drawText reads them.
     */
    public void drawBytes(byte[] utf8, int[] lines, int x, int y, int first, int last, int anchor)
    {
        char[] chars = decode(utf8);
        if (last > lines.length / 2 - 1)
            last = lines.length / 2 - 1;
        int count = last - first + 1;
        int height = count * lineHeight + (count - 1) * lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        for (int line = first; line <= last; line++, y += lineHeight + lineSpacing)
        {
            int start = lines[line * 2];
            int end = lines[line * 2 + 1];
            int penX = x;
            if ((anchor & Graphics.RIGHT) != 0)
                penX -= lineWidth(chars, start, end);
            else if ((anchor & Graphics.HCENTER) != 0)
                penX -= lineWidth(chars, start, end) >> 1;
            for (int i = start; i < end; i++)
            {
                int glyph = glyphOf(chars[i]);
                if (glyph >= 0)
                {
                    drawFrame(glyph, penX + glyphs[glyph][0], y, 0);
                    penX += glyphs[glyph][1];
                }
            }
        }
    }

    /** Draws a text, lines split at '|'. */
    public void draw(Graphics g, byte[] utf8, int x, int y, int anchor)
    {
        bindGraphics(g);
        drawBytes(utf8, measureBytes(utf8, Integer.MAX_VALUE), x, y, 0, 255, anchor);
    }
}
