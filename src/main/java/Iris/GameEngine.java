/*
 * Drives a screen-based front end. It loads a save record, a resource catalog, a script and a tree
 * of Widget screens, then on each tick runs any pending script entry, delivers the latest queued
 * command, steps a running transition and sends EVENT_RUN to the visible widgets. Screens sit on a
 * stack of node ids that handleEvent pushes and pops; paint draws the lower entries through a
 * cached back buffer and the top entry directly, optionally at half resolution followed by
 * upscaling. Input arrives through static key flags and a two-row slot grid under a lock, and a
 * separate game object is created by class name, run once through startThread and then dropped.
 */
package Iris;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import RM.PackedArchive;
import jukebox.GameCanvas;

/**
 * Core game engine that orchestrates the entire game.
 * Manages screen nodes, scripts, audio playback, and user input.
 */
public final class GameEngine {

    // Pixel scaling state
    public static int[] pixelBuffer = null;
    /**
     * Half-size image that paint draws into when Settings.halfSize is set and ensureBuffers has
     * succeeded.
     */
    public static Image offscreen = null;
    public static Graphics offscreenGraphics = null;

    // Event queue slots
    protected static int[][] slots = Utils.newIntGrid(2, 3);
    /**
     * Bit set built from KeyCodes masks; a bit stays set until clearFlag, clearFlags or resetState
     * removes it.
     */
    public static long flags = 0L;

    // Core state
    public boolean paused = true;
    /**
     * Set by resume to force paint to rebuild the back buffer; update clears it on each tick.
     */
    protected boolean redraw;
    /**
     * Catalog, script and node resource paths at indices 0, 1 and 2.
     */
    String[] paths;

    // Loader canvases
    protected GameCanvas loader;
    protected GameCanvas secondaryLoader;
    boolean loaded;

    // Screen nodes
    public Widget[] visibleNodes = null;
    /**
     * Number of leading visibleNodes entries in use; pushNode resets it and refills it.
     */
    public int visibleCount = 0;
    /**
     * Widget currently receiving EVENT_RUN inside update; null outside that loop.
     */
    public static Widget currentNode = null;
    /**
     * Time of the last update in milliseconds; 0 before the first update, so the first delta is 0.
     */
    public long lastTick;
    public Widget[] nodes = null;
    /**
     * Holds node ids in its first stackDepth entries; entry stackDepth - 1 is the top screen and
     * is painted last.
     */
    public int[] nodeStack = null;
    public int stackDepth = 0;
    /**
     * Caches the painted image of every stack entry below the top one.
     */
    public Image backBuffer = null;
    /**
     * Set after each stack change so the next paint repaints the lower screens into backBuffer.
     */
    public boolean needsRebuild;

    // Dimensions
    protected int width;
    protected int height;
    /**
     * Drawing size: equal to width and height, or half of each in halfSize mode.
     */
    protected int bufferWidth;
    protected int bufferHeight;

    // Animated transitions
    public static boolean transitioning;
    public static Widget[] transitionNodes;
    /**
     * Rows 0 and 1 hold six values each from setTransition (before x, y, after x, y, dx, dy); row
     * 2 holds row 1 minus row 0, computed by startTransition.
     */
    public static int[][] transitionData;
    /**
     * [0] step counter, [1] step count, [2] and [3] per-step velocity, [4] and [5] running offset
     * in fixed point, [6] to [9] base offsets of the two nodes.
     */
    public static int[] transitionParams;
    public static int transitionType;

    // Audio subsystem
    public static boolean soundEnabled = false;
    public static MIDlet midlet;
    /**
     * One slot per entry of catalog section 0; players are created lazily by startPlayer.
     */
    protected static Player[] players;
    protected static int activePlayers;
    /**
     * Maximum number of open players before createPlayer closes others; initPlayers sets it to 1.
     */
    protected static int playerBudget;

    // Static state
    protected static GameEngine instance;
    public static boolean launching = false;
    /**
     * Contents of record 1 of the record store; slot 0 holds the selected row and other slots are
     * addressed by currentEntry[0].
     */
    public static byte[] saveData;
    public static byte saveValue;
    /**
     * Parameters of the script entry chosen by event 0: [0] save slot, [1] attribute index for
     * openLink, [2] game kind.
     */
    public static int[] currentEntry;
    /**
     * 0 means no game, 1 means a game is created but not yet run, 2 means it has run once.
     */
    public static int state;
    public static Updatable game;
    /**
     * Runnable stored by the state-1 call of startThread and started on its own thread by the
     * state-2 call.
     */
    protected static Runnable pendingTask;

    /**
     * Script entry id that update executes at the start of the next tick; -1 means none.
     */
    public static short pendingTrack = -1;
    public boolean ready;
    public static long extraFlags = 0L;
    /**
     * Event index held back by saveSlot; while it is not -1, flushSlots restores it instead of
     * copying a new command.
     */
    protected static int savedSlot = -1;

    /**
     * Only stores the MIDlet; until initialize succeeds, paint fills the screen with black.
     */
    public GameEngine(MIDlet midlet) {
        GameEngine.midlet = midlet;
    }

    /**
     * Runs the loaded game on the first call; once it has run, stops it
     * and starts the stored task on a new thread.
     */
    public static boolean startThread(Runnable runnable) {
        // In state 1 the runnable is kept and the game updated once, moving to state 2; in state 2
        // the game is dropped and the kept runnable runs on a new thread. It returns true when
        // state is 0 or on error, for example after createGame: first call runs the game, second
        // starts the task, third returns true.
        try {
            if (state == 1) {
                pendingTask = runnable;
                runGame();
                return false;
            }
            if (state == 2) {
                stopGame();
                new Thread(pendingTask).start();
                return false;
            }
            return true;
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
            return true;
        }
    }

    public final Object getInstance() {
        return this;
    }

    /**
     * Sets a primary input flag.
     */
    public static void setFlag(int keyCode) {
        if (transitioning) {
            return;
        }
        // Key codes missing from KeyCodes map to 0 and leave the flags unchanged.
        flags |= flagMask(keyCode);
    }

    /**
     * Sets an extra input flag.
     */
    public static void setExtraFlag(int keyCode) {
        if (transitioning) {
            return;
        }
        extraFlags |= flagMask(keyCode);
    }

    /**
     * Clears an input flag.
     */
    public static void clearFlag(int keyCode) {
        // Clears the bit from both the primary and extra flags, whichever set it was put into.
        long inverted = ~flagMask(keyCode);
        flags &= inverted;
        extraFlags &= inverted;
    }

    /**
     * The mask may hold several bits; each one is cleared from both sets.
     */
    protected static void clearFlags(long mask) {
        long inverted = ~mask;
        flags &= inverted;
        extraFlags &= inverted;
    }

    /**
     * Linear lookup: a match at position i in KeyCodes.keyCodes returns the mask at the same
     * position in KeyCodes.keyMasks.
     */
    private static long flagMask(int keyCode) {
        for (int i = 0; i < KeyCodes.keyCodes.length; i++) {
            if (keyCode == KeyCodes.keyCodes[i]) {
                return KeyCodes.keyMasks[i];
            }
        }
        return 0L;
    }

    /**
     * Queues a primary action.
     */
    public static void queueCommand(int x, int y) {
        writeSlot(0, x, y);
    }

    /**
     * Queues a secondary action.
     */
    public static void queueCommandAlt(int x, int y) {
        writeSlot(1, x, y);
    }

    /**
     * Queues a tertiary action.
     */
    public static void queueCommandLast(int x, int y) {
        writeSlot(2, x, y);
    }

    /**
     * Every queue method writes row 0, replacing any command not yet flushed, so only the last
     * command between two updates is delivered; index 0, 1 or 2 tells which method queued it.
     */
    private static void writeSlot(int index, int x, int y) {
        // Coordinates are halved to match the half-size buffer, for example x 240 becomes 120.
        if (Settings.halfSize) {
            x >>= 1;
            y >>= 1;
        }
        // The lock is shared with flushSlots, so event, x and y are written and copied together.
        synchronized (slots) {
            int[] slot = slots[0];
            slot[0] = index;
            slot[1] = x;
            slot[2] = y;
        }
    }

    private static void flushSlots() {
        // While a slot is saved, this tick restores it and leaves row 0 untouched, so a newly
        // queued command waits in row 0 until the next flush.
        if (savedSlot != -1) {
            restoreSlot();
            return;
        }
        synchronized (slots) {
            int[] src = slots[0];
            int[] dest = slots[1];
            // Copies all three values, then marks row 0 empty, so each queued command is delivered
            // once.
            System.arraycopy(src, 0, dest, 0, dest.length);
            clearSlot(0);
        }
    }

    private static void clearSlot(int index) {
        // Only column 0 is reset; the old x and y stay in place.
        slots[index][0] = -1;
    }

    public static void clearPendingSlot() {
        clearSlot(1);
    }

    protected static boolean matchesSlot(int event) {
        return event == slots[1][0];
    }

    public static int getSlotX() {
        return slots[1][1];
    }

    public static int getSlotY() {
        return slots[1][2];
    }

    /**
     * Hides the delivered command until the next flushSlots, which puts it back for one more tick.
     */
    protected static void saveSlot() {
        savedSlot = slots[1][0];
        slots[1][0] = -1;
    }

    private static void restoreSlot() {
        slots[1][0] = savedSlot;
        savedSlot = -1;
    }

    private static void resetState() {
        flags = 0L;
        extraFlags = 0L;
        clearPendingSlot();
        clearSlot(0);
    }

    /**
     * In halfSize mode the buffer is half the screen, for example 240x320 gives 120x160, and
     * ensureBuffers allocates at that size.
     */
    public final void setSize(int width, int height) {
        synchronized (this) {
            this.width = width;
            this.height = height;
            if (Settings.halfSize) {
                bufferWidth = width >> 1;
                bufferHeight = height >> 1;
                ensureBuffers();
            } else {
                bufferWidth = width;
                bufferHeight = height;
            }
        }
    }

    public final void pause() {
        synchronized (this) {
            paused = true;
        }
    }

    public final void resume() {
        synchronized (this) {
            // redraw makes the next paint rebuild the back buffer, and notifyAll wakes threads
            // blocked in waitWhilePaused.
            paused = false;
            redraw = true;
            try {
                notifyAll();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Blocks until resume() clears paused; pause() sets it again, so the next call blocks.
     */
    public final void waitWhilePaused() {
        synchronized (this) {
            while (paused) {
                try {
                    // wait releases the lock while blocked; on an exception the error is recorded
                    // and the loop sleeps 5 ms before checking paused again.
                    wait();
                } catch (Throwable t) {
                    ErrorOverlay.setError(t);
                    Utils.sleep(5L);
                }
            }
        }
    }

    /**
     * Returns true only when every loading step finished; on failure the error is recorded and
     * paint keeps drawing black.
     */
    public final boolean initialize(PackedArchive resources, String catalogPath, String scriptPath, String nodePath, GameCanvas loader, GameCanvas secondaryLoader) {
        paths = new String[3];
        loaded = false;
        paths[0] = catalogPath;
        paths[1] = scriptPath;
        paths[2] = nodePath;
        this.loader = loader;
        this.secondaryLoader = secondaryLoader;
        // Set before loading so static helpers such as stopGame and openLink can reach this
        // engine.
        instance = this;
        try {
            // The order matters: the save record is read before the catalog selects a row from
            // it, the catalog must exist before initPlayers reads its section length, and the
            // script must be loaded before requestScene(0). loaded becomes true only if every
            // step succeeds.
            persistSave(false);
            ResourceCache.init(resources, catalogPath);
            getSaveValue();
            StateManager.init();
            initPlayers();
            resetState();
            loadScript();
            requestScene(0);
            loaded = true;
            ready = true;
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
        return loaded;
    }

    /**
     * Returns the engine to its unloaded state, so paint draws black, then releases the caches and
     * closes every player.
     */
    public final void shutdown() {
        ready = false;
        loaded = false;
        paths = null;
        loader = null;
        secondaryLoader = null;
        nodes = null;
        nodeStack = null;
        stackDepth = 0;
        backBuffer = null;
        visibleNodes = null;
        ResourceCache.release();
        ScriptEntry.release();
        StateManager.release();
        releasePlayers();
    }

    /**
     * Passes the milliseconds since the previous update, or 0 on the first call, truncated to int.
     */
    public final void updateTime() {
        long time = 0L;
        if (lastTick != 0L) {
            time = System.currentTimeMillis() - lastTick;
        }
        update((int) time);
    }

    private void update(int delta) {
        // Stamped at the start of the tick, so the next delta is measured from here.
        lastTick = System.currentTimeMillis();
        // The pending entry runs once and is reset even when its execution throws.
        if (pendingTrack != -1) {
            try {
                ScriptEntry.execute(pendingTrack);
            } catch (Throwable t) {
                ErrorOverlay.setError(t);
            }
            pendingTrack = -1;
        }
        ScriptEntry.update(delta);
        // A redraw requested by resume lasts only until this tick, so it takes effect only for a
        // paint that comes before the next update.
        redraw = false;
        // Commands are flushed before nodes get EVENT_RUN, so the nodes see this tick's command.
        flushSlots();
        if (transitioning) {
            stepTransition();
        }
        try {
            // One failing node stops the remaining nodes for this tick; the error is recorded.
            for (int i = 0; i < visibleCount; i++) {
                currentNode = visibleNodes[i];
                currentNode.handleEvent(Widget.EVENT_RUN, null);
            }
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
        currentNode = null;
    }

    public final void paint(Graphics g) {
        if (!loaded) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            return;
        }
        // A red cross is drawn when the engine is loaded but the stack is empty or its top node is
        // missing.
        if (nodes == null || nodeStack == null || stackDepth < 1 || nodes[nodeStack[stackDepth - 1]] == null) {
            g.setColor(0xff0000);
            g.drawLine(0, 0, width, height);
            g.drawLine(width, 0, 0, height);
            return;
        }
        Graphics original = g;
        // In half size mode all drawing goes to the offscreen image, which is upscaled at the end.
        if (Settings.halfSize && offscreenGraphics != null) {
            g = offscreenGraphics;
        }
        // With more than one screen stacked, the lower screens are painted once into backBuffer
        // and reused until needsRebuild or redraw asks for a rebuild.
        if (stackDepth > 1) {
            try {
                if (needsRebuild || redraw) {
                    needsRebuild = false;
                    // The back buffer is recreated only when it is missing or the buffer size
                    // changed.
                    if (backBuffer == null || backBuffer.getWidth() != bufferWidth || backBuffer.getHeight() != bufferHeight) {
                        backBuffer = Image.createImage(bufferWidth, bufferHeight);
                    }
                    for (int i = 0; i < stackDepth - 1; i++) {
                        nodes[nodeStack[i]].handleEvent(Widget.EVENT_PAINT, backBuffer.getGraphics());
                    }
                }
                if (backBuffer != null) {
                    g.drawImage(backBuffer, 0, 0, 0);
                }
            } catch (Throwable t) {
                ErrorOverlay.setError(t);
            }
        } else {
            // With a single screen the cached back buffer is dropped.
            backBuffer = null;
        }
        try {
            nodes[nodeStack[stackDepth - 1]].handleEvent(Widget.EVENT_PAINT, g);
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
        // The error overlay is drawn on the original graphics at full size, after the upscale.
        if (Settings.halfSize) {
            drawBuffer(original, width, height);
            g = original;
        }
        ErrorOverlay.drawError(g);
    }

    /**
     * Reads the script from paths[1] and closes the stream afterwards, recording any close error.
     */
    private void loadScript() {
        InputStream stream = Utils.getResourceStream(paths[1]);
        ScriptEntry.load(new DataInputStream(stream));

        try {
            stream.close();
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
    }

    /**
     * Requests navigation to a script entry.
     */
    public final void requestScene(int entryId) {
        // Negative ids are ignored; otherwise event 1 in stack mode 0 replaces the whole stack
        // with entryId.
        if (entryId < 0) {
            return;
        }
        handleEvent(1, new int[] { 0, entryId, 0, 0 });
    }

    /**
     * Returns nodeId when that node is already built and -1 when it falls outside a built array;
     * otherwise it reads the node resource: a count byte, then per node an int length followed by
     * that many bytes. For nodeId 2, two length-prefixed blocks are skipped before the third is
     * read.
     */
    private int ensureNode(int nodeId) {
        if (nodes != null) {
            if (nodeId < 0 || nodeId >= nodes.length) {
                return -1;
            }
            if (nodes[nodeId] != null) {
                return nodeId;
            }
        }
        InputStream baseStream = Utils.getResourceStream(paths[2]);
        DataInputStream stream = new DataInputStream(baseStream);
        byte count = 0;
        try {
            // The count is read as a signed byte and, on first load, fixes the capacity of nodes
            // and nodeStack.
            count = stream.readByte();
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
        if (nodes == null) {
            nodes = new Widget[count];
            nodeStack = new int[count];
            // The visible list has a fixed capacity of 1024 widgets.
            visibleNodes = new Widget[1024];
        }
        for (int i = 0; i < nodeId; i++) {
            try {
                stream.skip(stream.readInt());
            } catch (Throwable t) {
                ErrorOverlay.setError(t);
            }
        }
        try {
            // The node's own length is read and discarded; the Widget reads its data from the
            // stream on EVENT_INIT.
            stream.readInt();
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
        nodes[nodeId] = new Widget(null);
        nodes[nodeId].handleEvent(Widget.EVENT_INIT, stream);
        try {
            baseStream.close();
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
        return nodeId;
    }

    /**
     * Pushes the node id, sends EVENT_LOAD, then rebuilds visibleNodes from that node's widget
     * tree.
     */
    private void pushNode(int nodeId) {
        if (nodes == null || nodes[nodeId] == null) {
            nodeId = ensureNode(nodeId);
        }
        if (nodeId < 0) {
            return;
        }
        nodeStack[stackDepth++] = nodeId;
        nodes[nodeId].handleEvent(Widget.EVENT_LOAD, null);
        // The visible list holds only widgets of the screen just pushed.
        visibleCount = 0;
        Widget node = nodes[nodeId];
        int childIndex = -1;
        // Walks the tree without recursion: it descends to the last child, and after visiting a
        // node finds its index in the parent and moves to the previous sibling. A parent is
        // visited after all its children, for example root with children A and B gives B, A, root.
        // The walk ends at a node whose parent is null.
        while (true) {
            if (childIndex != 0 && node.children != null) {
                if (childIndex < 0) {
                    node = node.children[node.children.length - 1];
                } else {
                    node = node.children[--childIndex];
                }
                childIndex = -1;
                continue;
            }
            if (node.hasContent()) {
                visibleNodes[visibleCount++] = node;
            }
            Widget parent;
            if ((parent = node.parent) == null) {
                return;
            }
            for (int i = 0; i < parent.children.length; i++) {
                if (parent.children[i] == node) {
                    childIndex = i;
                    break;
                }
            }
            node = parent;
        }
    }

    /**
     * Stops early when the stack is empty, so a count larger than stackDepth pops everything.
     */
    private void popNodes(int count) {
        while (count-- > 0 && stackDepth > 0) {
            // Each popped node gets EVENT_STOP and then EVENT_EXIT.
            stackDepth--;
            nodes[nodeStack[stackDepth]].handleEvent(Widget.EVENT_STOP, null);
            nodes[nodeStack[stackDepth]].handleEvent(Widget.EVENT_EXIT, null);
        }
    }

    /**
     * params[1] is the argument for every event.
     */
    protected final void handleEvent(int event, int[] params) {
        int idx = params[1];
        switch (event) {
            case 0:
                // Event 0 loads the entry's parameters, creates the game of its kind and clears
                // ready.
                currentEntry = ScriptEntry.getParams(idx);
                createGame();
                ready = false;
                return;
            case 1:
                resetState();
                ScriptEntry.reset();
                // params[2] selects the stack mode. 0 empties the stack and pushes idx. 2 pops idx
                // entries, then takes the next one off and pushes it again, so it gets EVENT_LOAD
                // and the visible list is rebuilt. Any other value pushes idx on top.
                switch (params[2]) {
                    case 0:
                        popNodes(stackDepth);
                        break;
                    case 2:
                        // Example: stack [3, 5, 7] with idx 1 pops 7, then takes 5 off without
                        // events and pushes it again, giving [3, 5]; if popping empties the stack,
                        // nothing is pushed.
                        popNodes(idx);
                        if (stackDepth < 1) {
                            return;
                        }
                        idx = nodeStack[--stackDepth];
                        break;
                }
                pushNode(idx);
                // Makes paint repaint the lower screens into the back buffer.
                needsRebuild = true;
                return;
            case 2:
                openLink(idx);
                return;
            case 3:
                // Any nonzero argument enables sound.
                setSoundEnabled(idx != 0);
                return;
            case 4:
                startPlayer(idx);
                return;
            case 5:
                setSaveValue(idx);
                return;
            case 8:
                ready = false;
                return;
            case 9:
                // Sets the mask by index directly, without the transitioning check that setFlag
                // makes.
                flags |= KeyCodes.keyMasks[idx];
            default:
        }
    }

    /**
     * Records positions into row index (0 or 1): [0,1] before, [2,3] after, [4,5] dx and dy; each
     * call replaces the pair of nodes.
     */
    protected static void setTransition(int index, Widget before, Widget after, int dx, int dy) {
        if (transitioning) {
            return;
        }
        if (index < 0 || index > 1) {
            return;
        }
        if (transitionNodes == null) {
            transitionNodes = new Widget[3];
        }
        transitionNodes[0] = before;
        transitionNodes[1] = after;
        if (transitionData == null) {
            transitionData = new int[3][];
        }
        if (transitionData[index] == null) {
            transitionData[index] = new int[6];
        }
        int[] params = transitionData[index];
        before.getPosition(params, 0);
        after.getPosition(params, 2);
        params[4] = dx;
        params[5] = dy;
    }

    protected static boolean startTransition(int type) {
        if (transitioning) {
            return false;
        }
        // Needs two distinct non-null nodes; rows 0 and 1 of transitionData are then read element
        // by element.
        if (transitionNodes == null || transitionNodes[0] == null || transitionNodes[1] == null || transitionNodes[0] == transitionNodes[1]) {
            return false;
        }
        if (transitionData[2] == null) {
            transitionData[2] = new int[6];
        }
        for (int i = 0; i < transitionData[2].length; i++) {
            transitionData[2][i] = transitionData[1][i] - transitionData[0][i];
        }
        transitionType = type;
        if (transitionParams == null) {
            transitionParams = new int[10];
        } else {
            transitionParams[4] = 0;
            transitionParams[5] = 0;
        }
        transitionNodes[0].getOffset(transitionParams, 6);
        transitionNodes[1].getOffset(transitionParams, 8);
        switch (transitionType) {
            case 1:
                // Type 1 runs for frameRate steps; type 2 for half as many, for example 30 gives
                // 15.
                transitionParams[1] = Settings.frameRate;
                int[] oldPos = transitionData[1];
                int[] velocity = transitionData[2];
                // The slide distance comes from row 1: its after position minus its before
                // position.
                int deltaX = oldPos[2] - oldPos[0];
                int deltaY = oldPos[3] - oldPos[1];
                // Per-step velocity in fixed point with fixedPointShift fraction bits. For
                // example, deltaX 100, fixedPointShift 8 and 10 steps give 25600 / 10 = 2560, which
                // is 10 pixels per step.
                transitionParams[2] = deltaX << Settings.fixedPointShift;
                transitionParams[2] /= transitionParams[1];
                transitionParams[3] = deltaY << Settings.fixedPointShift;
                transitionParams[3] /= transitionParams[1];
                // The shift binds after the subtraction, so this is (-v0 - v4) << fixedPointShift:
                // the starting offset, in fixed point, is the negated position difference plus the
                // extra dx/dy.
                transitionParams[4] = -velocity[0] - velocity[4] << Settings.fixedPointShift;
                transitionParams[5] = -velocity[1] - velocity[5] << Settings.fixedPointShift;
                break;
            case 2:
                transitionParams[1] = Settings.frameRate >> 1;
                break;
            default:
                // An unknown type discards the recorded data and returns false.
                clearTransition();
                return false;
        }
        transitioning = true;
        // The first step runs immediately, so the counter is 1 once the transition has started.
        stepTransition();
        return true;
    }

    /**
     * Called by startTransition, then once per update while transitioning is set.
     */
    private static void stepTransition() {
        transitionParams[0]++;
        switch (transitionType) {
            case 1:
                // With velocity 2560 and fixedPointShift 8, the offset moves by 10 pixels on each
                // step.
                transitionParams[4] -= transitionParams[2];
                transitionParams[5] -= transitionParams[3];
                // The arithmetic shift rounds negative offsets toward negative infinity.
                int offsetX = transitionParams[4] >> Settings.fixedPointShift;
                int offsetY = transitionParams[5] >> Settings.fixedPointShift;
                transitionNodes[0].setOffset(transitionParams[6] + offsetX, transitionParams[7] + offsetY);
                transitionNodes[1].setOffset(transitionParams[8] + offsetX, transitionParams[9] + offsetY);
                break;
            case 2:
                // Example: step 5 of 15 gives level 85, so the first node fades to alpha 170 and
                // the second rises to 85.
                int level = 255 * transitionParams[0] / transitionParams[1];
                transitionNodes[0].alpha = 255 - level;
                transitionNodes[1].alpha = level;
                break;
        }
        // On the last step both nodes get back their base offsets and full alpha, and the
        // transition state is cleared.
        if (transitionParams[0] >= transitionParams[1]) {
            transitioning = false;
            try {
                transitionNodes[0].setOffset(transitionParams[6], transitionParams[7]);
                transitionNodes[0].alpha = 255;
                transitionNodes[1].setOffset(transitionParams[8], transitionParams[9]);
                transitionNodes[1].alpha = 255;
            } catch (Throwable t) {
            }
            clearTransition();
        }
    }

    private static void clearTransition() {
        transitionNodes = null;
        transitionParams = null;
        transitionData = null;
    }

    /**
     * Only gates startPlayer; players already started are left running.
     */
    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Sizes the player array from catalog section 0; errors are ignored, leaving players as it
     * was.
     */
    private static void initPlayers() {
        try {
            playerBudget = 1;
            // Counts the open players: none yet, one more for each player created.
            activePlayers = 0;
            players = new Player[ResourceCache.getSectionLength(0)];
        } catch (Throwable t) {
        }
    }

    /**
     * Closes each player, then drops the array; a later closePlayer or startPlayer recreates it
     * through initPlayers.
     */
    private static void releasePlayers() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                closePlayer(i);
            }
            players = null;
        }
    }

    /**
     * Closes any player at this index, then closes players from index 0 upward while the open
     * count is at the budget; with budget 1 every other player is closed first.
     */
    private static void createPlayer(int index) {
        closePlayer(index);
        int i = 0;
        while (i < players.length && activePlayers >= playerBudget) {
            closePlayer(i);
            i++;
        }
        try {
            ByteArrayInputStream stream = (ByteArrayInputStream)ResourceCache.get(0, index);
            byte[] header = new byte[4];
            // reset returns the stream to its mark, so the header is read from there and the
            // player later gets the stream from the same point.
            stream.reset();
            stream.read(header, 0, header.length);
            String prefix = "audio/";
            String contentType;
            // Detect MIDI ("MThd") or WAV ("RIFF") from the file header
            if (header[0] == 'M' && header[1] == 'T' && header[2] == 'h' && header[3] == 'd') {
                contentType = prefix + "midi";
            } else if (header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F') {
                contentType = prefix + "x-wav";
            } else {
                // A null content type leaves the format to Manager.createPlayer.
                contentType = null;
            }
            stream.reset();
            players[index] = Manager.createPlayer(stream, contentType);
            // Counted only after Manager.createPlayer returned without throwing.
            activePlayers++;
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
    }

    private static void closePlayer(int index) {
        if (players == null) {
            initPlayers();
        }
        try {
            if (players[index] != null) {
                players[index].close();
                players[index] = null;
                // The open count drops only when a non-null player was closed.
                activePlayers--;
            }
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
    }

    private static void startPlayer(int index) {
        if (!soundEnabled) {
            return;
        }
        // When the array already exists, an out-of-range index is ignored; an existing player is
        // started again without being recreated.
        if (players == null) {
            initPlayers();
        } else if (index < 0 || index >= players.length) {
            return;
        }
        if (players[index] == null) {
            createPlayer(index);
        }
        try {
            players[index].start();
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
    }

    private static void openLink(int idx) {
        // The launching flag makes calls during a request return at once; a missing JAD attribute
        // ends quietly, and the flag is reset on every path.
        if (launching) {
            return;
        }
        launching = true;
        try {
            String link = midlet.getAppProperty(JadAttributes.attributeNames[idx]);
            if (link == null) {
                launching = false;
                return;
            }
            try {
                // Optional delay before the platform request.
                if (Settings.linkDelay != 0L)
                    Thread.sleep(Settings.linkDelay);
                midlet.platformRequest(link);
                // With stopAfterLink set, the running game is dropped after the request and the
                // engine stops being ready.
                if (Settings.stopAfterLink) {
                    stopGame();
                    instance.ready = false;
                }
            } catch (Throwable linkErr) {
                ErrorOverlay.setError(linkErr);
            }
        } catch (Throwable outerErr) {
            ErrorOverlay.setError(outerErr);
        }
        launching = false;
    }

    /**
     * Opens or creates the record store and, when it has no records, seeds record 1 with
     * ByteTable.table. A read loads record 1 into saveData; a write stores saveData when it is
     * non-null. Returns true when no step threw.
     */
    private static boolean persistSave(boolean write) {
        boolean success = false;
        try {
            RecordStore store = RecordStore.openRecordStore("j2", true);
            if (store.getNumRecords() < 1) {
                store.addRecord(ByteTable.table, 0, ByteTable.table.length);
            }
            if (!write) {
                saveData = store.getRecord(1);
            } else if (saveData != null) {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
            success = true;
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
        return success;
    }

    /**
     * Returns 0 when there is no save data or the slot is out of range.
     */
    public static byte getSaveByte(int slot) {
        if (saveData != null && slot >= 0 && slot < saveData.length) {
            return saveData[slot];
        }
        return 0;
    }

    /**
     * Writes outside the data are ignored.
     */
    private static void setSaveByte(int slot, byte value) {
        if (saveData != null && slot >= 0 && slot < saveData.length) {
            saveData[slot] = value;
        }
    }

    /**
     * Selects a resource row and stores it in save slot 0 when it changed.
     */
    public static void setSaveValue(int value) {
        // The record store is written only when slot 0 actually changes.
        saveValue = (byte)ResourceCache.selectRow(value);
        if (getSaveByte(0) != saveValue) {
            setSaveByte(0, saveValue);
            persistSave(true);
        }
    }

    /**
     * Maps the stored slot 0 byte through selectRow, with 0 used when there is no save data.
     */
    public static byte getSaveValue() {
        saveValue = (byte)ResourceCache.selectRow(getSaveByte(0));
        return saveValue;
    }

    /**
     * Stops any current game, then builds the class name from Codes.codes[type]; with no current
     * entry type is -1, the lookup throws, the error is recorded and state stays 0.
     */
    private static void createGame() {
        if (state > 0) {
            stopGame();
        }
        int type = getGameKind();
        try {
            String className = Codes.codes[type] + ".Gloft" + Codes.codes[type];
            game = (Updatable)Class.forName(className).newInstance();
            if (game == null) {
                return;
            }
            state = 1;
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
    }

    /**
     * game.update runs once per created game before state moves to 2.
     */
    private static void runGame() {
        if (state == 0) {
            createGame();
        }
        if (state == 1) {
            game.update();
            state = 2;
        }
    }

    private static void stopGame() {
        game = null;
        state = 0;
        instance.redraw = false;
    }

    /**
     * The game kind is currentEntry[2], or -1 when no entry has been chosen.
     */
    private static int getGameKind() {
        if (currentEntry == null) {
            return -1;
        }
        return currentEntry[2];
    }

    /**
     * The attribute index comes from currentEntry[1], so event 0 must have set currentEntry first.
     */
    public static void openCurrentLink() {
        openLink(currentEntry[1]);
    }

    /**
     * Decrements the current entry's save value.
     */
    public static void decrementSave() {
        // The byte wraps, so 0 becomes -1, and the save is written at once.
        int index = currentEntry[0];
        setSaveByte(index, (byte)(getSaveByte(index) - 1));
        persistSave(true);
    }

    /**
     * The stored byte is sign-extended to int, so a saved -1 returns -1.
     */
    public static int getCurrentSave() {
        return getSaveByte(currentEntry[0]);
    }

    /**
     * Keeps the buffers when offscreen already has the buffer size; otherwise it drops the old
     * ones, runs gc and sleeps 5 ms before allocating. A failure is ignored, and paint then draws
     * straight to the screen.
     */
    private void ensureBuffers() {
        try {
            if (offscreen != null && bufferWidth == offscreen.getWidth() && bufferHeight == offscreen.getHeight()) {
                return;
            }
            if (pixelBuffer != null) {
                offscreenGraphics = null;
                offscreen = null;
                pixelBuffer = null;
                System.gc();
                Utils.sleep(5L);
            }
            pixelBuffer = new int[width * height];
            offscreen = Image.createImage(bufferWidth, bufferHeight);
            offscreenGraphics = offscreen.getGraphics();
        } catch (Throwable t) {
        }
    }

    /**
     * Upscales offscreen into pixelBuffer, then draws it at full size; nothing is drawn until both
     * buffers exist.
     */
    private static void drawBuffer(Graphics graphics, int width, int height) {
        if (graphics == null) {
            return;
        }
        if (offscreen != null && pixelBuffer != null) {
            try {
                Utils.upscalePixels(offscreen, pixelBuffer);
            } catch (Throwable t) {
                ErrorOverlay.setError(t);
            }
            graphics.drawRGB(pixelBuffer, 0, width, 0, 0, width, height, false);
        }
    }
}
