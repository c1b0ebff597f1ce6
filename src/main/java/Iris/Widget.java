/*
 * Builds a tree of UI elements from a binary stream and drives it with bit-valued event codes.
 * handleEvent does the shared work for an event, calls the routine chosen by kind, forwards the
 * event to the children, and then undoes its paint setup. EVENT_INIT must come first. It reads
 * layout, props, events and the child count, and it allocates the per-kind state and payload
 * arrays that later events index without checks. The active and focused flags are split into
 * inherited and own halves and pushed down the tree. Paint stores the effective clip in bounds,
 * which hit-tests and the children's clip restore read later. Menus keep their cursor in state and
 * moved, and they act on their item children's flags, offsets and bounds.
 */
package Iris;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Element of the scene hierarchy. Handles the event dispatch and the
 * element's data; its kind selects the type-specific routine.
 */

final class Widget
{
    /**
     * Event codes are distinct bits; handleEvent compares them with == everywhere except the
     * child-forwarding test, which masks with EVENT_RUN.
     */
    static final int EVENT_INIT = 1;
    static final int EVENT_LOAD = 2;
    static final int EVENT_START = 4;
    static final int EVENT_STOP = 8;
    static final int EVENT_RUN = 16;
    static final int EVENT_PAINT = 32;
    static final int EVENT_EXIT = 64;

    /**
     * Kind codes as read from the stream's first byte. SCENE_ELEMENT_TEX has no routine in
     * handleEvent; only a parent scene reads its props.
     */
    private static final int BOX_ELEMENT = 0;
    private static final int TEXT_ELEMENT = 1;
    private static final int IMAGE_ELEMENT = 2;
    private static final int ICON_ELEMENT = 3;
    private static final int MENU_ELEMENT = 4;
    private static final int ITEM_ELEMENT = 5;
    private static final int OPTION_ELEMENT = 6;
    private static final int HIGHLIGHT_ELEMENT = 7;
    private static final int SCENE_ELEMENT = 8;
    private static final int SCENE_ELEMENT_TEX = 9;
    private static final int BAR_ELEMENT = 10;

    /**
     * Bits tested against layout[4] in computeBounds. Horizontal centre wins over right and
     * vertical centre wins over bottom when both are set.
     */
    private static final int ALIGN_HCENTER = 1;
    private static final int ALIGN_VCENTER = 2;
    private static final int ALIGN_RIGHT = 8;
    private static final int ALIGN_BOTTOM = 0x20;

    /**
     * Key values recognised by handleCommand; any other key reports the command as unhandled.
     */
    private static final int CMD_FLAG = 6;
    private static final int CMD_CHOICE = 7;

    /**
     * Box styles stored in props[0] of a box element.
     */
    private static final int BOX_FILL = 0;
    private static final int BOX_HORZ_GRAD = 1;
    private static final int BOX_HORZ_GRAD_REV = 2;
    private static final int BOX_NONE = 3;
    private static final int BOX_OUTLINE = 4;
    private static final int BOX_ROUNDED = 5;
    private static final int BOX_VERT_GRAD = 6;
    private static final int BOX_VERT_GRAD_REV = 7;

    /**
     * Category selectors passed to ResourceCache get and unload.
     */
    private static final int CACHE_TEXT = 1;
    private static final int CACHE_IMAGE = 2;

    /**
     * SCROLL_* are menu props[3] modes, MOVE_NONE is the idle value of a menu's state[0], and
     * WRAP_NONE is the non-wrapping menu props[2] value.
     */
    private static final int SCROLL_CLAMP = 0;
    private static final int SCROLL_JUMP = 2;
    private static final int MOVE_NONE = 0;
    private static final int WRAP_NONE = 0;

    /**
     * BAR_AUTO_* are progress bar props[0] modes, and BAR_SOLID is the props[1] fill mode.
     */
    private static final int BAR_AUTO_UI = 0;
    private static final int BAR_AUTO_ALL = 1;
    private static final int BAR_SOLID = 0;

    /** Element type identifier (*_ELEMENT constants). -1 until loaded. */
    public byte kind = -1;

    /** Parent element in the hierarchy. */
    public Widget parent;

    /** Child elements, ordered bottom-to-top. */
    public Widget[] children;

    /** Geometry: {posX, posY, width, height, flags}. */
    public int[] layout;

    /** Relative offset [preX, preY, postX, postY]. */
    protected int[] offset;

    /** Computed bounding box [x, y, clipX, clipY, clipW, clipH, absX, absY]. */
    protected int[] bounds;

    /** Resource index for effects such as offsets and timers (-1 = none). */
    public int resourceId;

    /** Compiled script event pairs: {conditionIndex, entryIndex}. */
    public int[][] events;

    /** Number of leading events of type 6 in {@link #events}. */
    protected short eventCount;

    /**
     * Flags indexed by [kind][source]. Kind: 0=active, 1=focused.
     * Source: 0=inherited from the parent, 1=own value.
     */
    public boolean[][] flags;

    /** Locked flag; blocks inherited changes of the active state. */
    public boolean exclusive;

    /** Type-specific configuration values. */
    protected int[] props;

    /** Transient change markers (cursor movement, etc.). */
    protected boolean[] moved;

    /** Runtime computation workspace. */
    protected int[] state;

    /** Type-specific loaded resources. */
    protected Object[] payload;

    /** Menu item slots, followed by the option slot. */
    protected Widget[] items;

    /** Alpha transparency level (0-255). */
    public int alpha;

    /** Off-screen buffer for alpha compositing. */
    public Image buffer;

    /** Previous graphics context (saved before offscreen render). */
    public Graphics target;

    /** One-shot flag set when bar progress reaches completion. */
    public static boolean finished;

    /** Creates a new element, optionally attached to a parent. */
    protected Widget(Widget parent)
    {
        // The parent is stored before the flags are set, because a child's inherited flags are
        // copied from the parent at construction.
        this.parent = parent;

        // Full opacity makes paint draw straight to the given context instead of through an
        // off-screen buffer.
        this.alpha = 0xFF;
        // Eight slots match the bounds layout: anchor corner, effective clip rectangle, and
        // absolute clip origin.
        this.bounds = new int[8];
        this.flags = new boolean[2][];

        // For each flag kind the own value starts true. The inherited value is the parent's own
        // AND inherited, or true for a root. A child built under an inactive parent therefore
        // starts inactive by inheritance.
        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = new boolean[2];
            this.flags[i][1] = true;
            this.flags[i][0] = (parent == null) ? true : (parent.flags[i][1] && parent.flags[i][0]);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    ////[Globals]

    /** Dispatches the incoming event to the proper handler. */
    public final void handleEvent(int type, Object data)
    {
        // Pre-work per event; a return from this switch also skips the kind routine, the children
        // and the paint restore.
        switch (type)
        {
            case EVENT_INIT: /** Reconstructs this element's properties from the serialized stream. */
                // The stream is read in this order: kind byte, five layout shorts, props count
                // byte then ints, resource short, events count byte then short pairs. The kind
                // routine runs after that, then the child count byte, then each child reads its
                // own record recursively, so the stream is depth-first.
                DataInputStream input = (DataInputStream) data;

                try {
                    this.kind = input.readByte();

                    this.layout = new int[5];

                    for (int i = 0; i < this.layout.length; i++)
                        this.layout[i] = input.readShort();

                    // computeBounds only needs layout, so it can run before props are read.
                    this.computeBounds();

                    // Until the first paint sets the real values, the absolute origin is the
                    // anchor corner.
                    this.bounds[6] = this.bounds[0];
                    this.bounds[7] = this.bounds[1];

                    this.props = new int[input.readByte()];

                    for (int i = 0; i < this.props.length; i++)
                        this.props[i] = input.readInt();

                    this.resourceId = input.readShort();

                    this.events = new int[input.readByte()][];

                    // Entries whose script type is 6 are packed to the front while reading, and
                    // eventCount counts them. For types [other, 6], the second entry takes slot 0
                    // and moves the earlier pair into slot 1, giving [6, other].
                    for (int i = 0; i < this.events.length; i++) {
                        int inlineId = input.readShort();
                        int entryIndex = input.readShort();
                        int slot = i;

                        if (ScriptEntry.getType(entryIndex) == 6) {
                            if (i != this.eventCount) {
                                slot = this.eventCount++;
                                this.events[i] = this.events[slot];
                            } else {
                                this.eventCount++;
                            }
                        }

                        this.events[slot] = new int[2];
                        this.events[slot][0] = inlineId;
                        this.events[slot][1] = entryIndex;
                    }

                } catch (Throwable t) {
                    // A read failure is reported and the element is left partly filled; the
                    // child-count read below still runs on the same stream.
                    ErrorOverlay.setError(t);
                }
            break;

            case EVENT_LOAD: /** Refreshes the events and runs the leading ones. */
                // LOAD refreshes all event pairs and then runs only the leading type-6 entries.
                if (this.events != null)
                    ScriptEntry.refresh(this.events);

                this.runEvents();
            break;

            case EVENT_START: /** Attempts to start this element. */
                // An element whose inherited active or focused value is false skips its kind
                // routine and does not forward START to its children.
                if (!(this.flags[0][0] && this.flags[1][0]))
                    return;
            break;

            case EVENT_RUN: /** Executes the event stack. */
                    // The leading events run whatever the flags are. The full list, which includes
                    // the leading entries again, runs only when both halves of both flags are
                    // true. A failed check returns before the kind routine; an element with no
                    // events always reaches it.
                    if (this.events != null) {
                        this.runEvents();

                        if (!(this.flags[0][0] && this.flags[1][0]))
                            return;

                        if (!(this.flags[0][1] && this.flags[1][1]))
                            return;

                        for (int i = 0; i < this.events.length; i++)
                            if (ScriptEntry.evaluate(this.events[i][0], true))
                                ScriptEntry.execute(this.events[i][1]);
                    }
            break;

            case EVENT_PAINT: /** Prepares translation and clipping before drawing. */
                // Zero alpha skips drawing for this element and its whole subtree.
                if (this.alpha == 0)
                    return;

                if (this.alpha < 0xFF) {
                    // A partly transparent element is drawn into a fresh image of its own size,
                    // filled with a fixed colour and translated so its anchor corner lands on the
                    // image origin. The real context is kept in target and is composited after the
                    // children have drawn.
                    this.buffer = Image.createImage(this.layout[2], this.layout[3]);

                    if (this.buffer != null) {
                        this.target = (Graphics) data;

                        Graphics g = this.buffer.getGraphics();
                        g.setColor(0xFF00FF);
                        g.fillRect(0, 0, this.layout[2], this.layout[3]);
                        g.translate(-this.bounds[0], -this.bounds[1]);
                        data = g; // switch to offscreen buffer
                    }
                }

                // Only active elements, with both own and inherited values true, draw; the focus
                // flag does not matter for painting.
                if (!(this.flags[0][1] && this.flags[0][0]) || data == null)
                    return;

                Graphics g = (Graphics) data;

                if (this.resourceId >= 0) { // check effect visibility
                    // A referenced effect can hide the element for its current phase; otherwise
                    // its offset is applied and is removed again in the restore step.
                    if (!ScriptEntry.isPhaseOn(this.resourceId))
                        return;

                    ScriptEntry.drawOffset(g, this.resourceId, true);
                }

                if (this.offset != null)
                    g.translate(this.offset[0], this.offset[1]);

                g.clipRect(this.bounds[0], this.bounds[1], this.layout[2], this.layout[3]); // set up clipping window

                // offset[2..3] applies after the clip, so it shifts the content and the children
                // inside a fixed window; menus use it as their scroll position.
                if (this.offset != null)
                    g.translate(this.offset[2], this.offset[3]);

                // The stored clip is the intersection with every ancestor's clip, because clipRect
                // narrows the current clip. Children restore to it, and containsPoint tests
                // against it.
                this.bounds[2] = g.getClipX(); // store effective bounds
                this.bounds[3] = g.getClipY();
                this.bounds[4] = g.getClipWidth();
                this.bounds[5] = g.getClipHeight();
                // The absolute origin adds the translation to the clip origin. For example, clip x
                // 10 under translation 5 gives 15.
                this.bounds[6] = this.bounds[2] + g.getTranslateX();
                this.bounds[7] = this.bounds[3] + g.getTranslateY();
            break;
        }

        // Kinds without a case, such as scene textures, get only the shared handling.
        switch (this.kind) // invoke type-specific routine
        {
            case BOX_ELEMENT: /** Draws a colored filled quad. */
                this.renderBox(type, data);
            break;

            case TEXT_ELEMENT: /** Draws multilined text box. */
                this.renderText(type, data);
            break;

            case IMAGE_ELEMENT: /** Draws an image. */
                this.renderImage(type, data);
            break;

            case MENU_ELEMENT: /** Manages the menu items. */
                this.handleMenu(type);
            break;

            case ITEM_ELEMENT: /** Sets up a menu item. */
                this.handleGroup(type);
            break;

            case OPTION_ELEMENT: /** Resets offset location. */
                this.resetOrigin(type);
            break;

            case HIGHLIGHT_ELEMENT: /** Draws the responsive menu icon. */
                this.handleHighlight(type, data);
            break;

            case SCENE_ELEMENT: /** Renders a full thumbnail scene. */
                this.handleAnimation(type, data);
            break;

            case BAR_ELEMENT: /** Draws a loading progress bar. */
                this.handleProgress(type, data);
            break;

            case ICON_ELEMENT: /** Draws a sprite animation. */
                this.handleIcon(type, data);
            break;
        }

        if (type == EVENT_INIT) { // construct children
            // The child count is read after this element's own routine, so the kind routine's INIT
            // never sees children. A menu collects its items later, at LOAD.
            int childCount = 0;
            DataInputStream input = (DataInputStream) data;

            try {
                childCount = input.readUnsignedByte();

            } catch (Throwable t) {
                ErrorOverlay.setError(t);
            }

            if (childCount > 0) {
                // Children are created here with inherited flags from this element; the forwarding
                // loop below then passes INIT and the stream to each child to read its record.
                this.children = new Widget[childCount];

                for (int i = 0; i < childCount; i++)
                    children[i] = new Widget(this);
            }
        }

        // EVENT_RUN is a single bit, so run ticks are never forwarded to children from here. Every
        // other event reaches the children after this element's own routine.
        if (this.children != null && (type & EVENT_RUN) == 0) { // run events are not passed to children
            // Children are visited in array order, so later children paint over earlier ones.
            for (int i = 0; i < this.children.length; i++)
                children[i].handleEvent(type, data);
        }

        switch (type)
        {
            case EVENT_PAINT: /** Restores translation and clipping after drawing. */
                // The restore undoes the two offset translations in reverse order of application.
                if (data != null) {
                    Graphics g = (Graphics) data;

                    if (this.offset != null) {
                        g.translate(-this.offset[2], -this.offset[3]);
                        g.translate(-this.offset[0], -this.offset[1]);
                    }

                    if (this.resourceId >= 0) // reset effect offset
                        ScriptEntry.drawOffset(g, this.resourceId, false);

                    // The clip returns to the parent's stored effective clip so that the next
                    // sibling starts from it; a root keeps its narrowed clip.
                    if (this.parent != null)
                        g.setClip(
                            this.parent.bounds[2], this.parent.bounds[3],
                            this.parent.bounds[4], this.parent.bounds[5]
                        );
                }

                if (this.alpha < 0xFF) {
                    if (this.buffer != null) {
                        // The buffer is alpha-blended by Utils.applyAlpha and drawn at the anchor
                        // corner on the saved context.
                        this.target.drawImage(Utils.applyAlpha(this.buffer, this.alpha),
                            this.bounds[0], this.bounds[1], 0
                        );

                        // Both references are cleared so the next paint allocates a new buffer.
                        this.target = null; // release the buffer
                        this.buffer = null;
                    }
                }
            break;
        }
    }

    /** Runs the leading events and realigns menu items if the active state changed. */
    private void runEvents()
    {
        // The own active value is captured so that a change made by the leading scripts can be
        // detected.
        boolean wasActive = this.flags[0][1];

        for (int i = 0; i < this.eventCount; i++) {
            if (ScriptEntry.evaluate(this.events[i][0], true))
                ScriptEntry.execute(this.events[i][1]);
        }

        // When a menu item's own active value flips, its parent menu shifts the items after it;
        // the parent must be a menu whose items are already collected.
        if (this.flags[0][1] != wasActive && this.kind == ITEM_ELEMENT)
            this.parent.realignItems(this);
    }

    /** Computes this element's top-left corner from its anchor flags. */
    private void computeBounds()
    {
        // layout[0..1] is the anchor point. For example, x 100 and width 40 give a corner of 80
        // when horizontally centred and 60 when right aligned.
        this.bounds[0] = this.layout[0];

        if ((this.layout[4] & ALIGN_HCENTER) != 0) { // horizontal
            this.bounds[0] -= this.layout[2] >> 1;
        } else if ((this.layout[4] & ALIGN_RIGHT) != 0) {
            this.bounds[0] -= this.layout[2];
        }

        this.bounds[1] = this.layout[1];

        if ((this.layout[4] & ALIGN_VCENTER) != 0) { // vertical
            this.bounds[1] -= this.layout[3] >> 1;
        } else if ((this.layout[4] & ALIGN_BOTTOM) != 0) {
            this.bounds[1] -= this.layout[3];
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    ////[Get/Set]

    /** Tests whether a point is inside this element's bounds. */
    public final boolean containsPoint(int x, int y)
    {
        // The test uses the absolute clip from the last paint, with a half-open range. Before any
        // paint the clip size is zero, so no point matches.
        return  (x >= this.bounds[6] && x < this.bounds[6] + this.bounds[4]
                && y >= this.bounds[7] && y < this.bounds[7] + this.bounds[5]);
    }

    /**
     * Saves location of this element including its offset to another array.
     * [a, i <- target array and index of the x coordinate]
     */
    public final void getPosition(int[] a, int i)
    {
        // The result is the anchor corner plus offset[0..1] only; the scroll part, offset[2..3],
        // is not included. The result goes into a[i] and a[i+1].
        int x = this.bounds[0];
        int y = this.bounds[1];

        if (this.offset != null) {
            x += this.offset[0];
            y += this.offset[1];
        }

        a[i++] = x;
        a[i]   = y;
    }

    /** Sets location of this element to (x, y). */
    private void moveTo(int x, int y)
    {
        // offset[0..1] is overwritten so that corner plus offset equals (x, y). For example, a
        // corner of 20 and a target of 50 give an offset of 30.
        this.setOffset(x - this.bounds[0], y - this.bounds[1]);
    }

    /** Blindly translates element by adding (x, y) to relative offset. */
    private void nudge(int x, int y)
    {
        if (this.offset == null)
            this.setOffset(x, y);

        // Only the first offset pair changes; any scroll pair is left as it was.
        this.offset[0] += x;
        this.offset[1] += y;
    }

    /** Sets the first (preceding) relative offset to (x, y). */
    public final void setOffset(int x, int y)
    {
        // The array is created on first use with four zero slots; offset[2..3] change only through
        // direct writes.
        if (this.offset == null)
            this.offset = new int[4];

        this.offset[0] = x;
        this.offset[1] = y;
    }

    /** Saves relative offset of this element to another ref array. */
    public final void getOffset(int[] a, int i)
    {
        // An element without an offset reports (0, 0).
        int x = 0;
        int y = 0;

        if (this.offset != null) {
            x = this.offset[0];
            y = this.offset[1];
        }

        a[i++] = x;
        a[i]   = y;
    }

    /** Tests if this element has anything to draw or execute. */
    public final boolean hasContent()
    {
        // Children are not considered, so a bare container with no scripts, no resource and a
        // plain kind reports no content.
        return  (this.resourceId >= 0) // references resource to draw
                || (this.events != null && this.events.length > 0) // or scripts to be executed
                || (this.kind == BAR_ELEMENT) || (this.kind == SCENE_ELEMENT) // or special element
                || (this.kind == MENU_ELEMENT);
    }

    /** Takes a generated command value. */
    public final boolean handleCommand(int key, int mode)
    {
        switch (key)
        {
            // mode 0 deactivates and any other mode activates, through the own half of the active
            // flag.
            case CMD_FLAG: /** Enables/disables this element and children. */
                this.setActive(mode != 0);
            return true;

            case CMD_CHOICE: /** Scrolls the next selection incrementally. */
                    // The search walks from this element upward to the nearest menu or scene,
                    // itself included. With no such ancestor the command is still reported as
                    // handled.
                    Widget handler = this;

                    while (handler != null && !(handler.kind == MENU_ELEMENT || handler.kind == SCENE_ELEMENT)) {
                        if ((handler = handler.parent) == null)
                            return true;
                    }

                    int direction = 1;

                    // mode 0 means backward (-1) and any other mode means forward (+1).
                    if (mode == 0)
                        direction = -1;

                    // A menu scrolls at once. A scene only records the direction in state[0],
                    // which its next RUN consumes. With scenes disabled nothing happens.
                    if (handler.kind == MENU_ELEMENT)
                        handler.scrollBy(direction);
                    else if (handler.kind == SCENE_ELEMENT && !Settings.scenesDisabled)
                        handler.state[0] = direction;
            return true;

            default:
            return false; // command not handled
        }
    }

    /** Sets [kind][own/inherited] flags recursively. */
    private void setFlag(int kind, boolean value, int precedence)
    {
        try {
            // Precedence 0 writes the own half and any deeper call writes the inherited half. Each
            // child then receives own AND inherited as its new inherited value, and recursion
            // stops wherever nothing changes.
            boolean[] combinedState = this.flags[kind];

            if (precedence == 0) {
                if (combinedState[1] == value)
                    return; // no update

                combinedState[1] = value; // set value of this child
            } else { // combine state of parents and child
                // A locked element ignores inherited changes to its active flag. Its subtree is
                // then shielded too, because the recursion stops here.
                if (combinedState[0] == value || (this.exclusive && kind == 0))
                    return; // unchanged or locked

                combinedState[0] = value;
            }

            // For example, deactivating a parent sets each child's inherited value to false while
            // the child's own value is kept, so reactivating the parent restores the child's
            // earlier state.
            boolean recursiveValue = combinedState[1] & combinedState[0];

            if (this.children != null) {
                for (int i = 0; i < this.children.length; i++)
                    children[i].setFlag(kind, recursiveValue, precedence + 1);
            }
        } catch (Throwable t) {
            ErrorOverlay.setError(t);
        }
    }

    /** Sets the active state of this element. */
    private void setActive(boolean value)
    {
        this.setFlag(0, value, 0);
    }

    /** Sets the focus highlight state of this element. */
    private void setFocused(boolean value)
    {
        this.setFlag(1, value, 0);
    }

    /** Deactivates and locks, or unlocks and reactivates this element's tree. */
    private void setLocked(boolean value)
    {
        // Unlocking clears the lock first so the inherited reactivation is not blocked. Locking
        // applies the deactivation before setting the lock, so the inactive state is what gets
        // frozen.
        if (!value)
            this.exclusive = false;

        this.setFlag(0, !value, 1);
        this.exclusive = value;
    }

    //////////////////////////////////////////////////////////////////////////////
    ////[Routines]

    /**
     * Draws a solid colored rectangle.
     */
    private void renderBox(int type, Object data)
    {
        if (type == EVENT_INIT) {
            // payload[0] caches a gradient strip image; it stays null for the other styles.
            this.payload = new Object[1];
        } else if (type == EVENT_LOAD) { // generate gradient texture if it is not empty
            int imageWidth = 0;
            int imageHeight = 0;

            // Horizontal gradient styles use a strip one pixel wide and as tall as the box, and
            // vertical ones use a strip as wide as the box and one row tall. Other styles leave a
            // size at zero, so no strip is made.
            switch (this.props[0])
            {
                case BOX_HORZ_GRAD:
                case BOX_HORZ_GRAD_REV:
                    imageWidth = 1;
                    imageHeight = this.layout[3];
                break;
                case BOX_VERT_GRAD:
                case BOX_VERT_GRAD_REV:
                    imageWidth = this.layout[2];
                    imageHeight = 1;
                break;
            }

            if (imageWidth != 0 && imageHeight != 0) {
                Image i = Image.createImage(imageWidth, imageHeight);

                Graphics g = i.getGraphics();
                // Translating by the negative corner puts the box's corner at the image origin,
                // and the image bounds crop the paint to the strip.
                g.translate(-this.bounds[0], -this.bounds[1]); // remove translation for buffer render

                // Clearing the cache first makes the recursive paint take the direct-draw path
                // into the strip; the strip is stored only afterwards.
                this.payload[0] = null;
                this.renderBox(EVENT_PAINT, g);

                this.payload[0] = i; // store image for future use
                g.translate(this.bounds[0], this.bounds[1]);
            }
        } else if (type == EVENT_RUN) {
            /* nothing to update */
        } else if (type == EVENT_PAINT) {
            // The top byte of the props[1] colour is its alpha. A zero alpha, or the BOX_NONE
            // style, draws nothing.
            if (this.props[0] != BOX_NONE && (this.props[1] >> 24 & 0xFF) != 0) { // check if the box has anything inside it
                if (this.layout[2] == 0 || this.layout[3] == 0)
                    return;

                Graphics g = (Graphics) data;

                if (g == null)
                    return;

                // The cached strip is repeated across the box: every w pixels horizontally or
                // every h pixels vertically, starting at the corner, until the far edge is passed.
                if (this.payload[0] != null) { // gradient exists, so use it
                    Image tex = (Image) payload[0];
                    int w = tex.getWidth();
                    int h = tex.getHeight();
                    int lx = this.bounds[0];
                    int ly = this.bounds[1];

                    switch (this.props[0])
                    {
                        case BOX_HORZ_GRAD:
                        case BOX_HORZ_GRAD_REV:
                            while (lx < this.bounds[0] + this.layout[2]) {
                                g.drawImage(tex, lx, ly, 0);

                                lx += w;
                            }
                        break;
                        case BOX_VERT_GRAD:
                        case BOX_VERT_GRAD_REV:
                            while (ly < this.bounds[1] + this.layout[3]) {
                                g.drawImage(tex, lx, ly, 0);

                                ly += h;
                            }
                        break;
                    }
                } else {
                    int oldColor = g.getColor();

                    g.setColor(props[1]);

                    switch (this.props[0]) // put together a basic box to draw
                    {
                        case BOX_FILL:
                            // A fully opaque colour uses fillRect. Otherwise one ARGB pixel per
                            // box pixel is filled (10 by 4 gives 40 ints) and drawn with alpha
                            // processing on.
                            if ((this.props[1] >> 24 & 0xFF) == 0xFF) { // opaque, so fast fill rect
                                g.fillRect(this.bounds[0], this.bounds[1], this.layout[2], this.layout[3]);
                            } else { // rgba draw call
                                int[] rgbData = new int[this.layout[2] * this.layout[3]];

                                for (int i = 0; i < rgbData.length; i++)
                                    rgbData[i] = this.props[1];

                                g.drawRGB(rgbData, 0, this.layout[2], this.bounds[0], this.bounds[1],
                                    this.layout[2], this.layout[3], true
                                );
                            }
                        break;
                        case BOX_OUTLINE:
                            // drawRect covers width+1 by height+1 pixels, so the sizes are reduced
                            // by one to fit the box.
                            g.drawRect(this.bounds[0], this.bounds[1], this.layout[2] - 1, this.layout[3] - 1);
                        break;
                        case BOX_ROUNDED:
                            // The two rectangles are each inset by one pixel on one axis, so the
                            // four corner pixels stay unpainted.
                            g.drawRect(this.bounds[0] + 1, this.bounds[1], this.layout[2] - 3, this.layout[3] - 1);
                            g.drawRect(this.bounds[0], this.bounds[1] + 1, this.layout[2] - 1, this.layout[3] - 3);
                        break;
                        case BOX_HORZ_GRAD:
                            Utils.drawGradient(g, this.bounds[0], this.bounds[1], this.layout[2], this.layout[3],
                                this.props[1], this.props[2], 1
                            );
                        break;
                        case BOX_HORZ_GRAD_REV:
                            Utils.drawGradient(g, this.bounds[0], this.bounds[1], this.layout[2], this.layout[3],
                                this.props[1], this.props[2], 3
                            );
                        break;
                        case BOX_VERT_GRAD:
                            Utils.drawGradient(g, this.bounds[0], this.bounds[1], this.layout[2], this.layout[3],
                                this.props[1], this.props[2], 0
                            );
                        break;
                        case BOX_VERT_GRAD_REV:
                            Utils.drawGradient(g, this.bounds[0], this.bounds[1], this.layout[2], this.layout[3],
                                this.props[1], this.props[2], 2
                            );
                        break;
                    }

                    // The caller's colour is restored after every direct draw.
                    g.setColor(oldColor);
                }
            }
        } else if (type == EVENT_EXIT) {
            // The strip is dropped on EXIT and rebuilt on the next LOAD.
            this.payload[0] = null;
        }
    }

    /**
     * Draws full localized text.
     */
    private void renderText(int type, Object data)
    {
        if (type == EVENT_INIT) {
            // state[0] holds the scroll width for a scrolling label, and payload[0] holds the
            // final string that paint draws.
            this.state = new int[1];
            this.payload = new Object[1];
        } else if (type == EVENT_LOAD) {
            String text;

            if ((text = (String) ResourceCache.get(CACHE_TEXT, this.props[0])) != null) // substitute inline values
            {
                if (this.props.length > 5) {
                    // Each prop from index 5 onward is a script string id whose text is passed in
                    // turn to replace "%*" in the looked-up text.
                    for (int i = 5; i < this.props.length; i++)
                        text = Utils.replaceText(text, "%*", ScriptEntry.getString(this.props[i]), false);
                }

                // props[1] selects the case transform; values other than 1 to 4 leave the text as
                // it is.
                switch (this.props[1]) // automatic case layout
                {
                    case 1: /** Converts text to all caps. */
                        text = Utils.toUpperCaseLocale(text);
                    break;
                    case 2: /** Forces all characters to be lower cased. */
                        text = Utils.toLowerCaseLocale(text);
                    break;
                    case 3: /** First Character Only Caps. */
                        // The whole text is lowercased, then the first character whose uppercase
                        // form differs is capitalised. For example, "123abc" becomes "123Abc".
                        StringBuffer sb = new StringBuffer(Utils.toLowerCaseLocale(text));

                        for (int i = 0; i < sb.length(); i++) {
                            char inputChar = sb.charAt(i);
                            char resultChar = Utils.toUpperChar(inputChar);

                            if (inputChar != resultChar) { // caps first character only and finish
                                sb.setCharAt(i, resultChar);
                                break;
                            }
                        }

                        text = sb.toString();
                    break;
                    case 4: /** All First Characters Caps. */
                        // A character that does not change under uppercase, such as a space or a
                        // digit, arms the next changeable character to be capitalised. For
                        // example, "o'neil smith" becomes "O'Neil Smith".
                        sb = new StringBuffer(text.toLowerCase());
                        boolean fill = true;

                        for (int i = 0; i < sb.length(); i++) {
                            char inputChar = sb.charAt(i);
                            char resultChar = Utils.toUpperChar(inputChar);

                            if (inputChar == resultChar) {
                                fill = true; // caps the next changeable character
                            } else if (fill) {
                                sb.setCharAt(i, resultChar);
                                fill = false;
                            }
                        }

                        text = sb.toString();
                    break;
                }
            } else {
                // A missing text resource is replaced by a fixed placeholder so that paint always
                // has a string.
                text = "NA ?!?";
            }

            this.payload[0] = text;

            if (this.resourceId >= 0) {
                // The overflow is the text width minus the parent's width less twice this
                // element's left inset from the parent. For example, parent 200, inset 10 and text
                // 250 give 250 - 180 = 70; a fitting text gives a negative value.
                int maxWidth = -(this.parent.layout[2] - ((this.bounds[0] - this.parent.bounds[0]) << 1))
                    + ScriptEntry.measureText(this.props[3], text, 0, text.length());

                this.state[0] = maxWidth;
            }
        } else if (type == EVENT_START || type == EVENT_STOP) {
            if (this.resourceId < 0)
                return;

            int initWidth = -1;

            // START restarts the timer with the overflow width and STOP restarts it with -1.
            if (type == EVENT_START)
                initWidth = this.state[0];

            ScriptEntry.restartTimer(this.resourceId, initWidth);
        } else if (type == EVENT_RUN) {
            /* nothing to update */
        } else if (type == EVENT_PAINT) {
            Graphics g = (Graphics) data;
            String text = (String) this.payload[0];
            // Text is placed from the raw anchor and alignment bits in layout, not from bounds,
            // because the text drawer does its own alignment.
            int layoutX = this.layout[0];

            if (this.resourceId >= 0)
                layoutX -= ScriptEntry.getElapsed(this.resourceId);

            // props[2] of 0 draws a single line. Any other value wraps within layout[2]. props[3]
            // is the same value that measureText receives.
            if (this.props[2] == 0) {
                ScriptEntry.drawText(g, this.props[3], this.props[4], text, 0, text.length(),
                    layoutX, this.layout[1], this.layout[4]
                );
            } else {
                ScriptEntry.drawWrapped(g, this.props[3], this.props[4], text, 0, text.length(),
                    layoutX, this.layout[1], this.layout[2], this.layout[4]
                );
            }
        }
    }

    /**
     * Draws a simple image resource.
     */
    private void renderImage(int type, Object data)
    {
        if (type == EVENT_INIT) {
            /* nothing to set up */
        } else if (type == EVENT_RUN) {
            /* nothing to update */
        } else if (type == EVENT_PAINT) {
            // The image is looked up on every paint and drawn at the corner, with props[1] and
            // props[2] passed through.
            Image image = (Image) ResourceCache.get(CACHE_IMAGE, this.props[0]);

            Utils.drawImage((Graphics) data, image, this.bounds[0], this.bounds[1],
                0, this.props[1], this.props[2]
            );
        }
    }

    /**
     * Manages child elements and smooth cursor transitions.
     */
    private void handleMenu(int type)
    {
        if (type == EVENT_INIT) {
            // moved[0] flags a cursor change that is pending for the next RUN.
            this.state = new int[6]; // index cur=2, next=4, prev=3, move=0, lock=1, transition=5
            this.moved = new boolean[1];

            // The offset is allocated at INIT because the scroll pair offset[2..3] is read and
            // written without null checks.
            this.setOffset(0, 0);
        } else if (type == EVENT_LOAD) {
            int counter = 0;

            if (this.items == null) {
                // props[4] item slots plus one final slot for the option child. Item children fill
                // the slots in tree order, and a later option child replaces an earlier one. Slots
                // without a matching item stay null.
                this.items = new Widget[this.props[4] + 1];
                int extraIndex = this.props[4];

                if (this.children != null) { // resolve items first
                    for (int i = 0; i < this.children.length; i++) {
                        if (this.children[i].kind == ITEM_ELEMENT)
                            items[counter++] = this.children[i];
                        else if (this.children[i].kind == OPTION_ELEMENT)
                            items[extraIndex] = this.children[i];
                    }
                }
            }

            // The starting index comes from the script value props[5]; a value of props[4] or more
            // falls back to 0.
            if ((counter = ScriptEntry.getValue(this.props[5])) >= this.props[4])
                counter = 0;

            this.selectItem(counter);
            // Running RUN at once applies the selection's focus before the first paint.
            this.handleMenu(EVENT_RUN); // pushes update out early
        } else if (type == EVENT_RUN) {
            // Highlight children raise state[1] while they animate, and the menu stays frozen
            // until the count returns to zero.
            if (this.state[1] != 0)
                return;

            // state[5] marks an engine transition started by this menu. Once the engine stops
            // transitioning, the deferred finish locks the previous item in locked mode and
            // focuses and starts the current one.
            if (this.state[5] == 1) {
                if (GameEngine.transitioning)
                    return;

                this.state[5] = 0;

                int prev = this.state[3];
                int cur = this.state[2];

                if (this.props[0] == 1 && this.items[prev] != null)
                    this.items[prev].setLocked(true);

                if (this.items[cur] != null) {
                    this.items[cur].setFocused(true);
                    this.items[cur].handleEvent(EVENT_START, null);
                }
            }

            // In mode 0, a pointer slot that is not -1 and lies inside the menu selects the first
            // other active item under it, and slot 2 is then saved.
            if (this.props[0] == 0 && !GameEngine.matchesSlot(-1) && this.containsPoint(GameEngine.getSlotX(), GameEngine.getSlotY())) {
                int cur = this.state[2];

                for (int i = 0; i < this.items.length - 1; i++) { // skip extra item
                    if (i != cur && this.items[i].flags[0][1] && this.items[i].containsPoint(GameEngine.getSlotX(), GameEngine.getSlotY())) {
                        this.selectItem(i);

                        if (GameEngine.matchesSlot(2))
                            GameEngine.saveSlot();
                        break;
                    }
                }
            } else if (!this.moved[0] && this.props[5] != -1 && (this.props[6] == this.props[5] || this.props[6] == -1)) {
                int next = ScriptEntry.getValue(this.props[5]);

                if (next >= this.props[4])
                    next = 0;

                int cur = this.state[2];

                // Equal indices on an inactive item reselect it. findNextEnabled then moves
                // forward to the next active item.
                if (next != cur)
                    this.scrollBy(next - this.state[2]);
                else if (!this.items[cur].flags[0][1])
                    this.selectItem(cur);
            }

            if (this.moved[0]) {
                // The pending move becomes current here. The previous index goes to state[3] and
                // the new one is written to the output variable props[6] if it is set.
                this.moved[0] = false;

                int cur = this.state[2];
                int next = this.state[4];
                int extra = this.props[4];
                this.state[3] = cur;
                this.state[2] = next;

                if (this.props[6] != -1)
                    ScriptEntry.setValue(this.props[6], next);

                // A missing item leaves the index updated but skips the focus, scroll and
                // highlight work.
                if (this.items[cur] == null || this.items[next] == null)
                    return;

                this.items[cur].setFocused(false);
                this.items[cur].handleEvent(EVENT_STOP, null);

                // Locked mode unlocks the target and queues an engine transition; drop mode
                // focuses and starts the target at once.
                if (this.props[0] == 1) { // Locked
                    this.items[next].setLocked(false);

                    if (cur != next)
                        GameEngine.setTransition(0, this.items[cur], this.items[next],
                            this.offset[2], this.offset[3]
                        );
                } else { // Drop
                    this.items[next].setFocused(true);
                    this.items[next].handleEvent(EVENT_START, null);
                }

                int parentX = this.bounds[0];
                int parentY = this.bounds[1];
                // The visible test rectangle is the target item's corner plus its own offset plus
                // the menu's current scroll.
                int childX = this.items[next].bounds[0] + this.items[next].offset[0] + this.offset[2];
                int childY = this.items[next].bounds[1] + this.items[next].offset[1] + this.offset[3];
                int childW = this.items[next].layout[2];
                int childH = this.items[next].layout[3];

                if (this.items[extra] != null) { // origin aligned at next cursor
                    // The option element is moved onto the target item and centred by half the
                    // size difference. For example, an item 40 wide and an option 50 wide give
                    // deltaW -10 and a shift of -5.
                    this.items[extra].setOffset(
                        this.items[next].bounds[0] + this.items[next].offset[0] - this.items[extra].bounds[0],
                        this.items[next].bounds[1] + this.items[next].offset[1] - this.items[extra].bounds[1]
                    );

                    int deltaW = childW - this.items[extra].layout[2];
                    int deltaH = childH - this.items[extra].layout[3];
                    this.items[extra].offset[0] += deltaW / 2;
                    this.items[extra].offset[1] += deltaH / 2;

                    // When the option is larger than the item, its rectangle decides how far the
                    // view scrolls.
                    if (deltaW < 0) { // use the larger of both for the visible area
                        childX = this.items[extra].bounds[0] + this.offset[2] + this.items[extra].offset[0];
                        childW = this.items[extra].layout[2];
                    }

                    if (deltaH < 0) {
                        childY = this.items[extra].bounds[1] + this.offset[3] + this.items[extra].offset[1];
                        childH = this.items[extra].layout[3];
                    }
                }

                int moveFlag = this.state[0];

                // state[0] holds the signed step set by scrollBy; a selection made through
                // selectItem leaves it idle, so the view does not scroll.
                if (moveFlag != MOVE_NONE) { // scroll the view to the cursor
                    switch (this.props[3]) // enforce scrolling boundaries
                    {
                        case SCROLL_CLAMP:
                            // Clamp mode shifts the scroll by the overhang on each axis. For
                            // example, menu x 0 width 100 and a target at 110 width 20 give
                            // offset[2] += 100 - 130 = -30.
                            if (childX < parentX) { // clip x axis
                                this.offset[2] += (parentX - childX);
                            } else if (childX + childW > parentX + this.layout[2]) {
                                this.offset[2] += ((parentX + this.layout[2]) - (childX + childW));
                            }

                            if (childY < parentY) { // clip y axis
                                this.offset[3] += (parentY - childY);
                            } else if (childY + childH > parentY + this.layout[3]) {
                                this.offset[3] += ((parentY + this.layout[3]) - (childY + childH));
                            }
                        break;
                        case SCROLL_JUMP:
                            int split0 = 0;
                            int split1 = 1;

                            // Jump mode uses two fixed positions, those of items 0 and 1. Moving
                            // backward resets the scroll, puts the old item at item 1's place and
                            // the new one at item 0's place. Moving forward scrolls by their
                            // distance and swaps the roles.
                            if (moveFlag < 0) {
                                split0 = 1;
                                split1 = 0;

                                this.offset[2] = 0;
                                this.offset[3] = 0;
                            } else {
                                this.offset[2] = this.items[0].bounds[0] - this.items[1].bounds[0];
                                this.offset[3] = this.items[0].bounds[1] - this.items[1].bounds[1];
                            }

                            this.items[cur].moveTo(this.items[split0].bounds[0], this.items[split0].bounds[1]);
                            this.items[next].moveTo(this.items[split1].bounds[0], this.items[split1].bounds[1]);
                        break;
                    }

                    // The step is consumed, so a later selection without a scroll step does not
                    // move the view.
                    this.state[0] = MOVE_NONE;
                }

                if (this.children != null) { // any highlight children?
                    for (int i = 0; i < this.children.length; i++) {
                        // Highlight children get the negated scroll as their own offset, which
                        // cancels the scroll translation so they stay fixed on screen.
                        if (this.children[i].kind == HIGHLIGHT_ELEMENT)
                            this.children[i].setOffset(-this.offset[2], -this.offset[3]);
                    }
                }

                if (this.props[0] == 1 && cur != next) {
                    GameEngine.setTransition(1, this.items[cur], this.items[next],
                        this.offset[2], this.offset[3]
                    );

                    // When the engine accepts the transition, focusing the target waits for the
                    // state[5] branch above.
                    if (GameEngine.startTransition(this.props[1]))
                        this.state[5] = 1;
                }

                if (this.state[5] != 1) {
                    // Without a transition the previous item is locked and the target is focused
                    // and started in the same tick.
                    if (this.props[0] == 1 && cur != next)
                        this.items[cur].setLocked(true);

                    this.items[next].setFocused(true);
                    this.items[next].handleEvent(EVENT_START, null);
                }
            }
        }
    }

    /** Returns the element index value after offset is applied. */
    private int findWrappedIndex(int start, int direction)
    {
        int total = this.props[4];
        // With direction 0 this returns start itself if that item is active, otherwise the next
        // active index forward.
        return Utils.floorMod(start + this.findNextEnabled(start, direction), total);
    }

    /** Locates the next enabled item from the current cursor. */
    private int getStepOffset(int direction)
    {
        return this.findNextEnabled(this.state[2], direction);
    }

    /** Returns step delta to the next enabled index in the given direction. */
    private int findNextEnabled(int index, int direction)
    {
        // The search probes at most props[4] - 1 slots, starting one step away (or at the index
        // itself for direction 0). For example, with 5 items, index 3, step +1 and only item 1
        // active, it probes 4, 0, 1, adds 5 to get 6, and returns 3.
        int probe = index + direction;
        int total = props[4];
        int loop = total;
        int step = direction <= -1 ? -1 : 1;

        while (--loop > 0) { // continues until it wraps back to starting index
            probe = Utils.floorMod(probe, total);

            if (this.items[probe].flags[0][1])
                break;

            probe += step;
        }

        // The result is normalised so that forward deltas are positive and backward ones negative,
        // even across the wrap.
        if (step > 0 && probe < index) {
            probe += total;
        } else if (step < 0 && probe > index) {
            probe -= total;
        }

        return (probe - index);
    }

    /** Changes focus to the chosen element index. */
    private void selectItem(int destIndex)
    {
        int cur = this.state[2];
        destIndex = findWrappedIndex(destIndex, 0);

        if (cur != destIndex) {
            // In locked mode the old item is locked as it is left. With jump scrolling, the scroll
            // is set so the destination sits where item 0 does.
            if (this.props[0] == 1) { // Locked, roll off
                this.items[cur].setLocked(true);

                if (this.props[3] == SCROLL_JUMP) { // preserve highlight position
                    this.offset[2] = this.items[0].bounds[0]
                        - (this.items[destIndex].bounds[0] + this.items[destIndex].offset[0]);
                    this.offset[3] = this.items[0].bounds[1]
                        - (this.items[destIndex].bounds[1] + this.items[destIndex].offset[1]);
                }
            }

            this.items[cur].setFocused(false);
            this.items[cur].handleEvent(EVENT_STOP, null);

            // The current index changes at once, so the RUN pass that follows sees current and
            // next as equal and starts no transition.
            this.state[2] = destIndex;
        }

        this.state[4] = destIndex;
        this.moved[0] = true;
    }

    /** Increments element index based on the value specified. */
    private void scrollBy(int direction)
    {
        int offset = getStepOffset(direction);

        // With wrapping, the shorter way round is taken. For example, 5 items and a forward step
        // of 4 become -1, and a backward step of -4 becomes +1.
        if (this.props[2] != WRAP_NONE) { // take the shorter way around
            int count = this.props[4];

            if (offset > 0) {
                int val = count - offset;

                if (val < offset)
                    offset = -val;
            } else {
                int val = count + offset;

                if (-val > offset)
                    offset = val;
            }
        }

        // The remainder keeps the step below the item count, so a step equal to the count means no
        // move.
        int delta = offset % this.props[4];

        if (delta != 0) {
            this.state[0] = delta;
            int cur = this.state[2];
            int next = cur + delta;
            int max = this.props[4];
            int last = max - 1;

            // Without wrapping the index stops at the first or last item; with wrapping it comes
            // back into range.
            if (next < 0) {
                if (this.props[2] != WRAP_NONE) {
                    next += max;
                } else { // restrict overflow
                    next = 0;
                }
            } else if (next > last) {
                if (this.props[2] != WRAP_NONE) {
                    next -= max;
                } else { // restrict overflow
                    next = last;
                }
            }

            if (cur != next) {
                this.state[4] = next;
                this.moved[0] = true;
            }

            // Highlight children read the sign of state[0] just set above to decide whether to
            // animate.
            if (this.children != null) { // highlights react to the scroll
                for (int i = 0; i < this.children.length; i++) {
                    if (this.children[i].kind == HIGHLIGHT_ELEMENT)
                        this.children[i].handleEvent(EVENT_START, null);
                }
            }
        }
    }

    /** Finds the index of the input item. */
    public final int indexOf(Widget item)
    {
        int i = 0;
        int max = this.props[4];

        for (; i < max; i++) { // locate index
            if (this.items[i] == item)
                break;
        }

        // Only the props[4] item slots are searched; the option slot and absent items give -1.
        return (i == max) ? -1 : i;
    }

    /** Shifts the following items when an item's active state changes. */
    private void realignItems(Widget item)
    {
        // Jump mode places items itself, so the following items are left where they are.
        if (this.props[3] == SCROLL_JUMP)
            return;

        int index = 0;
        int size = this.props[4];

        for (; index < size; index++) { // locate index
            if (this.items[index] == item)
                break;
        }

        // An item that is missing or last has no followers to shift.
        if (++index >= size)
            return;

        // The shift is the gap between this item's and the next item's anchor corners. For items
        // at y 0 and 20, deactivating moves the followers by -20 and reactivating moves them back
        // by +20.
        int x = item.bounds[0] - this.items[index].bounds[0];
        int y = item.bounds[1] - this.items[index].bounds[1];

        if (item.flags[0][1]) {
            x = -x;
            y = -y;
        }

        for (; index < size; index++) // shift the following items
            this.items[index].nudge(x, y);
    }

    /** Sets up the initial state of a menu item. */
    private void handleGroup(int type)
    {
        if (type == EVENT_INIT) {
            // Items start unfocused. The parent's props are already read here, because a parent's
            // INIT finishes reading before its children are created.
            this.setFocused(false);

            if (this.parent.props[0] == 1) // if locked on initialization
                this.setLocked(true);

            // The menu reads and writes item offsets directly, so each item allocates one at INIT.
            this.setOffset(0, 0);
        }
    }

    /** Resets the offset on initialization. */
    private void resetOrigin(int type)
    {
        // The menu writes the option element's offset directly, so it is allocated here.
        if (type == EVENT_INIT)
            this.setOffset(0, 0);
    }

    /** Switches the highlight image while the menu scrolls. */
    private void handleHighlight(int type, Object data)
    {
        if (type == EVENT_INIT) {
            // state[0] counts down the RUN ticks during which the alternate image shows.
            this.state = new int[1];
        } else if (type == EVENT_LOAD) {
            /* nothing to load */
        } else if (type == EVENT_START) {
            if (this.state[0] > 0)
                return;

            // props[0] of 0 reacts to a backward scroll of the parent and 1 to a forward one. A
            // trigger raises the parent's lock count and shows the alternate image for three
            // ticks; a highlight already counting ignores new triggers.
            if ((this.parent.state[0] < 0 && this.props[0] == 0) ||
                this.parent.state[0] > 0 && this.props[0] == 1)
            {
                this.parent.state[1]++;
                this.state[0] = 3;
            }
        } else if (type == EVENT_RUN) {
            if (this.state[0] > 0) {
                this.state[0]--;

                // The parent's lock count is released only when the count reaches zero.
                if (this.state[0] == 0)
                    this.parent.state[1]--;
            }
        } else if (type == EVENT_PAINT) {
            if (this.parent.kind != MENU_ELEMENT)
                return;

            Graphics g = (Graphics) data;
            int imageId = this.props[1];

            // props[2] is the image shown while counting and props[1] the one shown at rest; both
            // are drawn at the raw anchor with layout[4] alignment.
            if (this.state[0] > 0)
                imageId = this.props[2];

            Image image = (Image) ResourceCache.get(CACHE_IMAGE, imageId);

            Utils.drawImage(g, image, this.layout[0], this.layout[1],
                this.layout[4], 0, 255
            );
        }
    }

    /** Drives a thumbnail scene by touch input and script values. */
    private void handleAnimation(int type, Object data)
    {
        // With scenes disabled every event returns here, so state and payload are never allocated.
        if (Settings.scenesDisabled)
            return;

        if (type == EVENT_INIT) {
            // state[0] is the pending direction, state[1] is the drag armed flag, and state[2] is
            // the last anchor x of a drag.
            this.state = new int[3];
            this.payload = new Object[1];
        } else if (type == EVENT_LOAD) {
            // Each LOAD disarms any drag, builds the scene only when none exists yet, and then
            // sets its frame from the script value props[1].
            this.state[1] = 0;
            SceneRenderer scene = (SceneRenderer) this.payload[0];
            if (scene == null) { // store textures and realize scene once
                scene = new SceneRenderer();
                this.payload[0] = scene;
                // Each texture child supplies two images, from its props[0] and props[1], so the
                // array has room for props[0] pairs.
                Image[] textures = new Image[this.props[0] << 1];

                if (this.children != null) { // resolve textures first
                    int counter = 0;

                    for (int i = 0; i < this.children.length; i++) {
                        if (this.children[i].kind != SCENE_ELEMENT_TEX)
                            continue;

                        // Each image is taken from the cache and then unloaded there; the cache is
                        // flushed before the textures are handed to the scene.
                        textures[counter++] = (Image) ResourceCache.get(CACHE_IMAGE, this.children[i].props[0]);
                        ResourceCache.unload(CACHE_IMAGE, this.children[i].props[0]);

                        textures[counter++] = (Image) ResourceCache.get(CACHE_IMAGE, this.children[i].props[1]);
                        ResourceCache.unload(CACHE_IMAGE, this.children[i].props[1]);
                    }
                }

                ResourceCache.flush(true);
                scene.loadTextures(textures);
            }

            scene.setFrame(ScriptEntry.getValue(this.props[1]));
        } else if (type == EVENT_START || type == EVENT_STOP) {
            SceneRenderer scene;

            if ((scene = (SceneRenderer) this.payload[0]) != null)
                scene.resetTimer();
        } else if (type == EVENT_RUN) {
            SceneRenderer scene = (SceneRenderer) this.payload[0];
            int direction = this.state[0];

            if (!GameEngine.matchesSlot(-1)) {
                int slotX = GameEngine.getSlotX();
                int slotY = GameEngine.getSlotY();

                // Slot 0 arms dragging and records the start x. A drag inside the element produces
                // one step for every Settings.dragStep pixels and re-anchors at the current x. Any
                // other slot disarms dragging.
                if (GameEngine.matchesSlot(0)) {
                    this.state[1] = 1;
                    this.state[2] = slotX;
                } else if (GameEngine.matchesSlot(1) && this.state[1] != 0
                    && this.containsPoint(slotX, slotY))
                {
                    int deltaX = slotX - this.state[2];

                    // For example, with a step of 20 a drag from x 100 to 125 gives one forward
                    // step and re-anchors at 125.
                    if (deltaX >= Settings.dragStep) { // dragged far enough
                        direction = 1;
                        this.state[2] = slotX;
                    } else if (deltaX <= -Settings.dragStep) {
                        direction = -1;
                        this.state[2] = slotX;
                    }
                } else {
                    this.state[1] = 0;
                }
            }

            // When following a script value, the sign of current frame minus target picks the
            // direction. For example, frame 5 and value 3 give +2.
            if (this.props[1] != -1 && this.props[2] == -1) { // follow the script value when no output is set
                int value = ScriptEntry.getValue(this.props[1]);
                int delta = scene.getFrame() - value;

                if (delta != 0)
                    direction = delta;
            }

            /** Maps the direction to scene key codes */
            if (direction < 0) {
                direction = 23;
            } else if (direction > 0) {
                direction = 24;
            }

            /** Reset the timer on redraw */
            if (GameEngine.instance.redraw)
                scene.resetTimer();

            // onKey is called every tick, with 0 when no direction is pending.
            scene.onKey(direction);

            if (direction != 0) {
                if (this.props[2] != -1) // frame output
                    ScriptEntry.setValue(this.props[2], scene.getFrame());

                // After a move the frame is written to the output variable, if set, and the stored
                // command direction is cleared.
                this.state[0] = 0;
            }
        } else if (type == EVENT_PAINT) {
            // An empty clip from the last paint skips drawing.
            if (!(this.bounds[4] > 0 && this.bounds[5] > 0))
                return;

            Graphics g = (Graphics) data;
            // The scene paints with no translation, so the corner is shifted by the old
            // translation to keep the same screen spot. Afterwards the old translation is restored
            // relative to whatever translation the scene left.
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            g.translate(-tx, -ty);

            /** Paint frame into thumbnail */
            ((SceneRenderer) this.payload[0]).paint(g,
                this.bounds[0] + tx, this.bounds[1] + ty, this.layout[2], this.layout[3]
            );

            g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
        } else if (type == EVENT_EXIT) {
            // EXIT drops the scene, and the next LOAD builds a new one.
            this.payload[0] = null;
        }
    }

    /** Loads the pending resources and draws the progress bar. */
    private void handleProgress(int type, Object data)
    {
        if (type == EVENT_INIT) {
            // state[0] is ticks done, state[1] is the pending total, state[2] is the fixed-point
            // fraction, state[3] is the fill width, and state[4] is the inner width.
            this.state = new int[5];
        } else if (type == EVENT_LOAD) {
            // The finished flag is static, so every bar shares it. A bar's LOAD clears it for all
            // of them.
            finished = false;

            this.state[0] = 0;
            this.state[1] = 0;

            switch (this.props[0])
            {
                case BAR_AUTO_UI:
                case BAR_AUTO_ALL:
                    // Auto modes mark resources (UI-only for BAR_AUTO_UI) and take the pending
                    // count as the total. Other modes keep a total of 0, so the first RUN
                    // finishes.
                    ResourceCache.markAll(this.props[0] == BAR_AUTO_UI);
                    this.state[1] = ResourceCache.getPendingCount();
                break;
            }

            // The inner width subtracts border props[4] and gap props[5] from both sides. For
            // example, 100 wide with a border of 2 and a gap of 1 gives 94.
            this.state[4] = this.layout[2] - ((this.props[4] + this.props[5]) << 1);
        } else if (type == EVENT_RUN) {
            if (finished)
                return;

            ResourceCache.flush(false);

            // The check comes before the increment, so a total of N fills fully on tick N and sets
            // finished on tick N+1.
            if (this.state[0]++ >= this.state[1]) {
                finished = true;
                // On completion the fraction is exactly one and the fill covers the whole inner
                // width.
                this.state[2] = 1 << Settings.fixedPointShift;
                this.state[3] = this.state[4];
            } else {
                // state[2] is the progress fraction with Settings.fixedPointShift fraction bits.
                // For example, with a shift of 8, 4 pending items and 1 tick, the fraction is 64.
                // An inner width of 100 then gives a fill of (99 × 64 >> 8) + 1 = 25. The fill is
                // always at least 1.
                this.state[2] = (this.state[0] << Settings.fixedPointShift);
                this.state[2] /= this.state[1];
                this.state[3] = ((this.state[4] - 1) * this.state[2] >> Settings.fixedPointShift) + 1;
            }
        } else if (type == EVENT_PAINT) {
            Graphics g = (Graphics) data;

            if (g == null)
                return;

            int oldColor = g.getColor(); // save color for restore
            int x = this.bounds[0];
            int y = this.bounds[1];
            int width = this.layout[2];
            int height = this.layout[3];

            // props[2] is the background or border colour and props[3] the fill colour, and the
            // caller's colour is restored at the end.
            g.setColor(this.props[2]);

            if (this.props[5] == 0) { // filled background
                // A gapless bar paints a solid background and insets the fill area by the border
                // on each side.
                g.fillRect(this.bounds[0], this.bounds[1], width, height);

                int borders = this.props[4] << 1;
                x += this.props[4];
                y += this.props[4];
                width -= borders;
                height -= borders;
            } else { // draw border first
                // drawRect covers one pixel more than its size, so the sizes start one smaller.
                // Each border ring then moves in one pixel per side.
                width--;
                height--;

                for (int i = 0; i < this.props[4]; i++) {
                    g.drawRect(x++, y++, width, height);
                    width -= 2;
                    height -= 2;
                }

                // Height is brought back up so the fill matches the inner height. For example,
                // height 20 with border 2 and gap 1 gives a fill height of 14.
                height++;

                for (int i = 0; i < this.props[5]; i++) {
                    x++;
                    y++;
                    width -= 2;
                    height -= 2;
                }
            }

            if (this.props[1] == BAR_SOLID) { // fill internal
                g.setColor(this.props[3]);
                g.fillRect(x, y, this.state[3], height);
            } else { // gradient
                // The gradient spans the whole inner area and is clipped to the fill width, so it
                // does not stretch as the bar grows. The clip is then reset to this element's
                // rectangle.
                g.setClip(x, y, this.state[3], height);
                Utils.drawGradient(g, x, y, width, height,
                    this.props[3], this.props[2], 0
                );

                g.setClip(this.bounds[0], this.bounds[1], this.layout[2], this.layout[3]); // restore clip
            }

            g.setColor(oldColor); // restore color
        }
    }

    /** Draws a sprite icon. */
    private void handleIcon(int type, Object data)
    {
        if (type == EVENT_INIT) {
            // state receives the animation offset from getAnimationOffset, and the first two slots
            // shift the draw position.
            this.state = new int[4];
        } else if (type == EVENT_LOAD) {
            /* nothing to load */
        } else if (type == EVENT_RUN) {
            /* nothing to update */
        } else if (type == EVENT_PAINT) { // draw at the element's corner
            Graphics g = (Graphics) data;
            Sprite sprite = ScriptEntry.getSprite(this.props[0]);
            // The graphics context is bound to Sprite before any draw. props[0] picks the sprite
            // and props[1] its variant.
            Sprite.bindGraphics(g);
            sprite.setVariant(this.props[1]);

            // props[2] draws one fixed frame. Otherwise props[3] draws an animation offset by
            // state[0..1]. When both are -1 nothing is drawn.
            if (this.props[2] != -1) { // draw a single frame
                sprite.drawFrame(this.props[2], this.bounds[0], this.bounds[1], 0);
            } else if (this.props[3] != -1) {
                sprite.getAnimationOffset(this.state, this.props[3], 0, 0, 0);
                sprite.drawAnimation(this.props[3],
                    this.bounds[0] - this.state[0],
                    this.bounds[1] - this.state[1],
                    0
                );
            }
        }
    }
}
