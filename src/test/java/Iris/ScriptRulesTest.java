/*
 * Builds script entries with Stream.Script, loads them, and exercises ScriptEntry's static
 * methods. add returns an entry's index, with its first argument as the kind: values read from a
 * source, conditions comparing a value with a text under an operator number, timers, and commands.
 * link joins entries into composites. A condition is either evaluated directly, which consumes a
 * key press, or registered through refresh with a command so that update evaluates it once per
 * tick and evaluate(..., true) reads the cached result. update(ms) also advances the timers, whose
 * counts, blink phase and moving offsets are traced tick by tick.
 */
package Iris;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** ScriptEntry: conditions, composites, timers, moving values and commands. */
@RunWith(Host.Fresh.class)
public class ScriptRulesTest {

    /**
     * Operator numbers 0 to 5 in the order conditions use them; used only in the assert messages.
     */
    private static final String[] OPS = { "<", "<=", "==", "!=", ">=", ">" };

    @Test
    public void conditionsCompareValues() throws Exception {
        Stream.Script script = new Stream.Script();
        // Reads as 5 here, byte 1 of the saveData set below, as the comparison results show.
        int plays = script.add(1, null, 1, 1);
        int sound = script.add(1, null, 2, 1);
        int[] five = new int[6], six = new int[6];
        for (int op = 0; op < 6; op++) {
            five[op] = script.add(4, "5", 0, plays, op);
            six[op] = script.add(4, "6", 0, plays, op);
        }
        // Operator 9 lies outside 0 to 5, and the condition evaluates false.
        int unknownOp = script.add(4, "5", 0, plays, 9);
        // With sound on, == "TRUE" holds and != "true" fails, so the text is matched against the
        // boolean without regard to case; < against it fails.
        int soundOn = script.add(4, "TRUE", 0, sound, 2), soundOff = script.add(4, "true", 0, sound, 3);
        int soundBelow = script.add(4, "true", 0, sound, 0);
        script.load();
        GameEngine.saveData = new byte[] { 0, 5 };

        // The value is the left operand and the text the right one: 5 < 6 holds and 5 > 6 does
        // not.
        boolean[] expectFive = { false, true, true, false, true, false };
        boolean[] expectSix = { true, true, false, true, false, false };
        for (int op = 0; op < 6; op++) {
            assertEquals("5 " + OPS[op] + " 5", expectFive[op], ScriptEntry.evaluate(five[op], false));
            assertEquals("5 " + OPS[op] + " 6", expectSix[op], ScriptEntry.evaluate(six[op], false));
        }
        assertFalse(ScriptEntry.evaluate(unknownOp, false));
        GameEngine.soundEnabled = true;
        assertTrue(ScriptEntry.evaluate(soundOn, false));
        assertFalse(ScriptEntry.evaluate(soundOff, false));
        assertFalse(ScriptEntry.evaluate(soundBelow, false));
    }

    @Test
    public void keysAreConsumedAndCompositesReadCachedLinks() throws Exception {
        Stream.Script script = new Stream.Script();
        int right = script.add(1, null, 5, 4);
        int plays = script.add(1, null, 1, 1);
        // Both conditions read the Right key: operator 0 is a fresh press and operator 1 a held
        // key.
        int pressed = script.add(4, "", 0, right, 0), held = script.add(4, "", 0, right, 1);
        int hasPlays = script.add(4, "0", 0, plays, 5), noPlays = script.add(4, "0", 0, plays, 1);
        int launch = script.link(4, pressed, hasPlays), buy = script.link(4, pressed, noPlays);
        int empty = script.link(4);
        int command = script.add(3, "", 3, 1);
        script.load();
        GameEngine.saveData = new byte[] { 0, 5 };
        GameEngine.flags = 0;
        GameEngine.extraFlags = 0;

        GameEngine.setFlag(Host.RIGHT);
        assertTrue(ScriptEntry.evaluate(pressed, false));
        assertFalse("a key press is taken once", ScriptEntry.evaluate(pressed, false));
        // An extra flag alone does not count as a press, but it does count as held.
        GameEngine.setExtraFlag(Host.RIGHT);
        assertFalse(ScriptEntry.evaluate(pressed, false));
        assertTrue(ScriptEntry.evaluate(held, false));

        ScriptEntry.reset();
        // reset clears earlier registrations, and refresh then pairs each condition with a
        // command. update(0) evaluates them once and consumes the key, which leaves flags at 0.
        ScriptEntry.refresh(new int[][] { { launch, command }, { buy, command }, { empty, command } });
        GameEngine.setFlag(Host.RIGHT);
        ScriptEntry.update(0);
        assertEquals(0L, GameEngine.flags);
        // Cached results: launch needs the press and plays > 0, which is true with 5. buy needs
        // plays <= 0, which is false. A link with no members evaluates false.
        assertTrue(ScriptEntry.evaluate(launch, true));
        assertFalse(ScriptEntry.evaluate(buy, true));
        assertFalse(ScriptEntry.evaluate(empty, true));
        ScriptEntry.update(0);
        // The next update, with no key set, recomputes the cache and launch turns false.
        assertFalse("the next tick has no key", ScriptEntry.evaluate(launch, true));
    }

    @Test
    public void refreshAddsConditionsAndSkipsDroppedOnes() throws Exception {
        Stream.Script script = new Stream.Script();
        int plays = script.add(1, null, 1, 1);
        int five = script.add(4, "5", 0, plays, 2), atLeastFive = script.add(4, "5", 0, plays, 4);
        // Points at entry 99 instead of a loaded value, and it evaluates false even when
        // registered.
        int dropped = script.add(4, "5", 0, 99, 2);
        int command = script.add(3, "", 3, 1);
        script.load();
        GameEngine.saveData = new byte[] { 0, 5 };

        ScriptEntry.reset();
        ScriptEntry.refresh(new int[][] { { five, command }, { dropped, command } });
        ScriptEntry.update(0);
        assertTrue(ScriptEntry.evaluate(five, true));
        assertFalse(ScriptEntry.evaluate(dropped, true));
        // refresh without reset adds to the pairs already registered, so the new condition is
        // cached by the next update.
        ScriptEntry.refresh(new int[][] { { atLeastFive, command } });
        ScriptEntry.update(0);
        assertTrue("a condition added before reset runs too", ScriptEntry.evaluate(atLeastFive, true));
    }

    @Test
    public void timersCountBlinkAndMove() throws Exception {
        Stream.Script script = new Stream.Script();
        int counter = script.add(2, null, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        int blink = script.add(2, null, 0, 0, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        script.load();

        // Restarts the counter with a limit of 3. At 50 ms a tick, ticks 1 and 2 use up the 100
        // ms, ticks 3 to 5 count 1, 2 and 3, ticks 6 and 7 spend 100 ms at the limit, and tick 8
        // wraps to 0.
        ScriptEntry.restartTimer(counter, 3);
        int[] elapsed = new int[8];
        for (int i = 0; i < elapsed.length; i++) {
            ScriptEntry.update(50);
            elapsed[i] = ScriptEntry.getElapsed(counter);
        }
        // 100 ms pass, then one step a tick up to the limit, then 100 ms again and back to 0
        assertArrayEquals(new int[] { 0, 0, 1, 2, 3, 3, 3, 0 }, elapsed);

        // update(0) fixes the starting phase. With a 100 ms period, 150 ms flips it and leaves 50.
        // Another 40 ms makes 90, which is not enough to flip. The last 10 ms reaches 100 and
        // flips it back.
        ScriptEntry.update(0);
        boolean phase = ScriptEntry.isPhaseOn(blink);
        ScriptEntry.update(150);
        assertTrue(phase != ScriptEntry.isPhaseOn(blink));
        ScriptEntry.update(40);
        assertTrue("the 50 ms left over count", phase != ScriptEntry.isPhaseOn(blink));
        ScriptEntry.update(10);
        assertEquals(phase, ScriptEntry.isPhaseOn(blink));

        // x moves 1 a tick within -2..2 and turns at the bounds; y speeds up by 1 a tick, half of
        // each step going into the position
        script = new Stream.Script();
        int turning = script.add(2, null, 0, 0, 0, 0, 1, -2, 2, 1, 0, 0, 1, 0, 100, 0, 1, 0);
        script.load();
        int[] xs = new int[8], ys = new int[8];
        // The 4 by 4 image only supplies a Graphics whose translation is read; nothing is drawn on
        // it.
        Graphics g = Image.createImage(4, 4).getGraphics();
        for (int i = 0; i < xs.length; i++) {
            ScriptEntry.update(0);
            // With true, drawOffset translates by the timer's current offset, and with false it
            // undoes that. Each reading therefore starts from the untranslated origin instead of
            // adding up.
            ScriptEntry.drawOffset(g, turning, true);
            xs[i] = g.getTranslateX();
            ys[i] = g.getTranslateY();
            ScriptEntry.drawOffset(g, turning, false);
        }
        assertArrayEquals(new int[] { 1, 2, 2, 2, 1, 0, -1, -2 }, xs);
        assertArrayEquals(new int[] { 0, 2, 4, 8, 12, 18, 24, 32 }, ys);
    }

    @Test
    public void commandsRunTheirLinksInOrder() throws Exception {
        Stream.Script script = new Stream.Script();
        int variable = script.add(1, null, 4, 0);
        // Kind 3 commands that assign the texts "7" and "9" to the variable.
        int seven = script.add(3, "7", 10, variable), nine = script.add(3, "9", 10, variable);
        int sevenThenNine = script.link(3, seven, nine), nineThenSeven = script.link(3, nine, seven);
        script.load();

        // A composite runs its links in order, so the last assignment wins: 9 here, and 7 for the
        // reverse order.
        ScriptEntry.execute(sevenThenNine);
        assertEquals(9, ScriptEntry.getValue(variable));
        assertEquals("9", ScriptEntry.getString(variable));
        ScriptEntry.execute(nineThenSeven);
        assertEquals(7, ScriptEntry.getValue(variable));
    }
}
