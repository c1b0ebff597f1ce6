package Iris;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

/**
 * Reads the running launcher's screens. Loaded with the test into the MIDlet's class loader.
 */
final class Screen {

    static final int BOX = 0, TEXT = 1, IMAGE = 2, ICON = 3, MENU = 4, ITEM = 5, OPTION = 6,
            HIGHLIGHT = 7, SCENE = 8, BAR = 10;

    private Screen() {
    }

    /** The node on top of the stack. */
    static int top() {
        GameEngine engine = GameEngine.instance;
        return engine.stackDepth < 1 ? -1 : engine.nodeStack[engine.stackDepth - 1];
    }

    /**
     * Waits for the node to be on top, loaded by an update that has ended, with no transition of
     * the menu or the cards running.
     */
    static boolean waitForTop(final int node) throws Exception {
        final long[] tick = new long[] { -1 };
        return Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                GameEngine engine = GameEngine.instance;
                if (engine == null || !engine.ready || top() != node || GameEngine.transitioning) {
                    tick[0] = -1;
                    return false;
                }
                Widget scene = find(node, SCENE, 0);
                if (scene != null && (scene.payload[0] == null || ((SceneRenderer) scene.payload[0]).transitioning))
                    return false;
                if (tick[0] == -1)
                    tick[0] = engine.lastTick;
                return engine.lastTick != tick[0];
            }
        });
    }

    /** The n-th element of that kind in the node, depth first. */
    static Widget find(int node, int kind, int n) {
        Widget[] found = new Widget[1];
        find(GameEngine.instance.nodes[node], kind, new int[] { n }, found);
        return found[0];
    }

    private static void find(Widget widget, int kind, int[] n, Widget[] found) {
        if (found[0] != null)
            return;
        if (widget.kind == kind && n[0]-- == 0)
            found[0] = widget;
        for (int i = 0; widget.children != null && i < widget.children.length; i++)
            find(widget.children[i], kind, n, found);
    }

    /** The text element of the node whose text starts so. */
    static Widget text(int node, String start) {
        for (int i = 0;; i++) {
            Widget text = find(node, TEXT, i);
            if (text == null || ((String) text.payload[0]).startsWith(start))
                return text;
        }
    }

    /** The script value that the element reads its selection from. */
    static int value(Widget widget, int prop) {
        return ScriptEntry.getValue(widget.props[prop]);
    }

    static boolean shown(Widget widget) {
        return widget.flags[0][0] && widget.flags[0][1];
    }

    /** The screen as the engine paints it, with its loop held meanwhile. */
    static int[] snapshot() {
        GameEngine engine = GameEngine.instance;
        engine.pause();
        Host.sleep(150);
        Image image = Image.createImage(176, 220);
        engine.paint(image.getGraphics());
        engine.resume();
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    /** Whether a pixel of that colour lies in the box. */
    static boolean has(int[] pixels, int rgb, int x, int y, int width, int height) {
        for (int j = y; j < y + height; j++)
            for (int i = x; i < x + width; i++)
                if ((pixels[j * 176 + i] & 0xFFFFFF) == rgb)
                    return true;
        return false;
    }
}
