/*
 * Builds a menu widget from a stream and drives it directly with commands and events, without the
 * running program. menu() resets the state, registers one script variable for the menu's value and
 * feeds the stream in through events 1 and 2. step() sends command 7 and then ticks the highlight
 * and the menu until the flash that holds the menu has ended. The tests cover wrapping the shorter
 * way, stopping at the ends, skipping inactive items, scrolling the view, and the slide and fade
 * transitions with their step counts.
 */
package Iris;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Widget menus: stepping, wrapping, skipping, clamping the view; the slide and fade transitions. */
@RunWith(Host.Fresh.class)
public class MenuRulesTest {

    /**
     * Index of the script variable that holds the menu's value, set by menu() and read back
     * through ScriptEntry.
     */
    private int value;

    /** A menu at 0, 0 of the width with items of the width side by side and a highlight for back. */
    private Widget menu(int mode, int transition, int wrap, int width, int itemWidth, int items) throws Exception {
        StateManager.init();
        GameEngine.clearPendingSlot();
        Stream.Script script = new Stream.Script();
        value = script.add(1, null, 4, 0);
        script.load();
        // Kinds 4, 5 and 7 are Screen's MENU, ITEM and HIGHLIGHT. The props array holds mode,
        // transition, wrap, 0, the item count and the value variable twice, and the menu gets
        // items + 1 children.
        Stream stream = new Stream().widget(4, 0, 0, width, 30,
                new int[] { mode, transition, wrap, 0, items, value, value }, items + 1);
        for (int i = 0; i < items; i++)
            stream.widget(5, i * itemWidth, 0, itemWidth, 30, new int[0], 0);
        // Added last, so this highlight is children[items], the child that ticks() drives.
        stream.widget(7, 0, 0, 8, 8, new int[] { 0, -1, -1 }, 0);
        Widget menu = new Widget(null);
        menu.handleEvent(1, stream.in());
        menu.handleEvent(2, null);
        return menu;
    }

    /** A step, then ticks enough for the highlight's flash, which holds the menu, to end. */
    private static int step(Widget menu, int mode) {
        // Mode 0 steps back and mode 1 steps forward, as the asserts below show.
        menu.handleCommand(7, mode);
        return ticks(menu);
    }

    private static int ticks(Widget menu) {
        // Four ticks, the highlight each time before the menu. The result is state[2], which the
        // tests read as the cursor.
        for (int tick = 0; tick < 4; tick++) {
            menu.children[menu.children.length - 1].handleEvent(16, null);
            menu.handleEvent(16, null);
        }
        return menu.state[2];
    }

    @Test
    public void stepsWrapTheShorterWayRound() throws Exception {
        Widget menu = menu(0, 0, 1, 180, 30, 6);
        Widget backHighlight = menu.children[6];
        // Six items with wrap: back from 0 gives 5, and forward from 5 gives 0.
        assertEquals(5, step(menu, 0));
        assertEquals(0, step(menu, 1));
        assertEquals(0, backHighlight.state[0]);

        // following its value four on is two back
        ScriptEntry.setValue(value, 4);
        // The value was set from 0 to 4. Forward would be four steps and back only two (0, 5, 4),
        // so the back highlight flashes and the cursor settles on item 4.
        menu.handleEvent(16, null);
        assertTrue(backHighlight.state[0] > 0);
        assertEquals(4, ticks(menu));
        assertTrue(menu.items[4].flags[1][1]);
        assertFalse(menu.items[0].flags[1][1]);
    }

    @Test
    public void withoutWrapTheCursorStopsAtTheEnds() throws Exception {
        Widget menu = menu(0, 0, 0, 90, 30, 3);
        // Without wrap, back from 0 stays at 0 and forward stops at 2. The variable keeps 2 after
        // a step past the end.
        assertEquals(0, step(menu, 0));
        assertEquals(1, step(menu, 1));
        assertEquals(2, step(menu, 1));
        assertEquals(2, step(menu, 1));
        assertEquals(2, ScriptEntry.getValue(value));
    }

    @Test
    public void inactiveItemsAreSkipped() throws Exception {
        Widget menu = menu(0, 0, 1, 120, 30, 4);
        // Command 6 on item 1 makes it inactive, so forward from 0 lands on 2 and back from 2
        // lands on 0.
        menu.items[1].handleCommand(6, 0);
        assertEquals(2, step(menu, 1));
        assertEquals(0, step(menu, 0));
    }

    @Test
    public void theViewScrollsJustEnoughToShowTheCursor() throws Exception {
        // Width 100 with items of 40 at x 0, 40 and 80. Cursor 1 spans 40 to 80 and fits, so the
        // offset is 0. Cursor 2 spans 80 to 120, which overshoots by 20, so the offset is -20.
        // Going back to 0 scrolls the view back to 0.
        Widget menu = menu(0, 0, 0, 100, 40, 3);
        step(menu, 1);
        assertEquals(0, menu.offset[2]);
        step(menu, 1);
        assertEquals(-20, menu.offset[2]);
        step(menu, 0);
        step(menu, 0);
        assertEquals(0, menu.offset[2]);
    }

    @Test
    public void lockedMenuSlidesThenLocksTheOldItem() throws Exception {
        // Mode 1 with transition 1, and items as wide as the menu, so a single step moves a whole
        // item width.
        Widget menu = menu(1, 1, 0, 100, 100, 2);
        GameEngine engine = new GameEngine(null);
        assertTrue(Screen.shown(menu.items[0]));
        assertFalse(Screen.shown(menu.items[1]));

        step(menu, 1);
        assertTrue(GameEngine.transitioning);
        // offset[2] moves by one full item width, 100, as soon as the step is taken, while the
        // items themselves slide.
        assertEquals(-100, menu.offset[2]);
        // the first of 18 steps has run: both items start 100 - 100 / 18 to the right
        assertEquals(94, menu.items[1].offset[0]);
        assertEquals(94, menu.items[0].offset[0]);
        assertTrue(Screen.shown(menu.items[0]));
        // Seventeen more ticks finish the 18 steps; the transition ends with item 1 back at offset
        // 0.
        for (int i = 1; i < 18; i++)
            engine.updateTime();
        assertFalse(GameEngine.transitioning);
        assertEquals(0, menu.items[1].offset[0]);

        // One more menu tick after the slide hides the old item, and only then is the new item
        // marked in flags[1][1].
        menu.handleEvent(16, null);
        assertFalse(Screen.shown(menu.items[0]));
        assertTrue(Screen.shown(menu.items[1]));
        assertTrue(menu.items[1].flags[1][1]);
    }

    @Test
    public void fadeCrossesOverInHalfTheSteps() throws Exception {
        // Transition 2 fades in 9 steps. After the first step item 1 is at 255 / 9 = 28 and item 0
        // at 255 - 28 = 227. Eight more ticks bring both to 255.
        Widget menu = menu(1, 2, 0, 100, 100, 2);
        GameEngine engine = new GameEngine(null);
        step(menu, 1);
        assertEquals(255 / 9, menu.items[1].alpha);
        assertEquals(255 - 255 / 9, menu.items[0].alpha);
        for (int i = 1; i < 9; i++)
            engine.updateTime();
        assertFalse(GameEngine.transitioning);
        assertEquals(255, menu.items[0].alpha);
        assertEquals(255, menu.items[1].alpha);
    }
}
