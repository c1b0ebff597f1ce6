package Iris;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps only the latest error; a new one replaces the old one and restarts the scroll.
 */
final class ErrorOverlay
{
    static
    {
        // Error and warning messages.
        String[] messages = new String[] {
                "Error while drawing str",
                "WARNING: Skipping background draw HEIGHT == 0",
                "WARNING [PAINT] - SCREEN NULL",
                "ERROR on MESSAGE_UPDATE",
                "ERROR on MESSAGE_PAINT"
        };
    }

    protected static Throwable error;
    protected static int textWidth;
    protected static int scrollX;

    /**
     * Set an error to scroll on the screen.
     * @param _error - the error to scroll.
     */
    public static void setError(final Throwable _error)
    {
        // Errors are dropped unless showErrors is on, and null keeps the previous error.
        if (!Settings.showErrors || _error == null) return;
        error = _error;
        // -1 means the text width must be measured again on the next draw.
        textWidth = -1;
    }

    /**
     * Draws the stored error as scrolling text if the showOverlay and showErrors flags are set in our settings.
     * @param g - the graphics instance to use for drawing.
     */
    @SuppressWarnings("all")
    public static void drawError(final Graphics g)
    {
        if (!Settings.showOverlay || !Settings.showErrors ||
                g == null || error == null) return;

        int x = g.getClipX();
        int y = g.getClipY();
        String msg = error.toString();
        if (textWidth == -1)
        {
            textWidth = g.getFont().stringWidth(msg);
            scrollX = 0;
        }
        else
        {
            // Scrolls 3 pixels per draw and wraps to 0 when the text end would pass the clip's
            // right edge.
            scrollX += 3;
            if (scrollX + g.getClipWidth() > textWidth) scrollX = 0;
        }
        g.setColor(0xff0000);
        // Drawn at y 0 with anchor 0, i.e. TOP | LEFT, offset from the clip's left edge.
        g.drawString(msg, x - scrollX, 0, 0);
    }
}
