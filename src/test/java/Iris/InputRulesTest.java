/*
 * Checks the engine's static input state on a fresh host by ticking a GameEngine by hand. A queued
 * pointer command enters the slot only when updateTime runs, and the next tick with nothing queued
 * clears the slot to -1. After saveSlot the slot reads -1. The following tick shows slot 2, and a
 * command queued meanwhile with queueCommandAlt waits one more tick before it appears as slot 1.
 * Key flags set while a transition runs are dropped, but clearFlag still removes a bit.
 */
package Iris;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** GameEngine's input: pointer commands seen for one tick, a hidden one put back, key flags. */
@RunWith(Host.Fresh.class)
public class InputRulesTest {

    @Test
    public void aPointerCommandIsSeenForOneTick() throws Exception {
        StateManager.init();
        // Clears any command left pending before the engine exists, so only the command queued
        // below can reach the slot.
        GameEngine.clearPendingSlot();
        GameEngine engine = new GameEngine(null);
        GameEngine.queueCommand(10, 20);
        assertFalse("not before the tick", GameEngine.matchesSlot(0));
        // updateTime is what moves the queued command into the slot, which is why matchesSlot(0)
        // fails just before it.
        engine.updateTime();
        assertTrue(GameEngine.matchesSlot(0));
        assertEquals(10, GameEngine.getSlotX());
        assertEquals(20, GameEngine.getSlotY());
        // A tick with nothing queued empties the slot, which then matches -1.
        engine.updateTime();
        assertTrue(GameEngine.matchesSlot(-1));
    }

    @Test
    public void aHiddenCommandComesBackForOneTick() throws Exception {
        StateManager.init();
        GameEngine engine = new GameEngine(null);
        GameEngine.queueCommandLast(5, 5);
        engine.updateTime();
        // Right after saveSlot the slot reads -1, even though the tick before it held the command
        // queued with queueCommandLast.
        GameEngine.saveSlot();
        assertTrue(GameEngine.matchesSlot(-1));
        // Queued while the saved command is waiting to come back; the next tick still shows slot
        // 2, not this one.
        GameEngine.queueCommandAlt(7, 7);
        engine.updateTime();
        assertTrue(GameEngine.matchesSlot(2));
        engine.updateTime();
        assertTrue("the drag queued meanwhile waited", GameEngine.matchesSlot(1));
        assertEquals(7, GameEngine.getSlotX());
    }

    @Test
    public void keysWaitOutTransitionsButReleasesDoNot() throws Exception {
        StateManager.init();
        // flags is a static field, so it is zeroed before any bits are counted.
        GameEngine.flags = 0;
        GameEngine.setFlag(Host.SELECT);
        // Code 123 adds nothing: flags still equals only SELECT's mask, keyMasks[3].
        GameEngine.setFlag(123);
        assertEquals(KeyCodes.keyMasks[3], GameEngine.flags);
        // With transitioning set, LEFT is added to neither flags nor extraFlags, yet the clearFlag
        // call below still takes SELECT out, leaving 0.
        GameEngine.transitioning = true;
        GameEngine.setFlag(Host.LEFT);
        GameEngine.setExtraFlag(Host.LEFT);
        assertEquals(KeyCodes.keyMasks[3], GameEngine.flags);
        assertEquals(0L, GameEngine.extraFlags);
        GameEngine.clearFlag(Host.SELECT);
        assertEquals(0L, GameEngine.flags);
    }
}
