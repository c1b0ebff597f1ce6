/*
 * Loads the built catalogue from /iris_map through a PackedArchive and reads ResourceCache's
 * static tables. get returns a stream, image, sprite, string, font or text for sections 0 to 5. It
 * returns null for a slot that is not there, for section 6, and for text 999. Slot states are 1
 * for loaded and 0 for empty; markAll and selectRow set negative marks that flush then acts on.
 * selectRow switches the row that section 1's texts come from.
 */
package Iris;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import RM.PackedArchive;
import RM.ResourceSuffixes;

/** ResourceCache over the built catalogue: locators, slot states, marking and the text row. */
@RunWith(Host.Fresh.class)
public class ResourceCacheRulesTest {

    /**
     * ResourceCache is static, so each test rebuilds it from the catalogue before reading it.
     */
    private static void init() throws Exception {
        ResourceCache.init(new PackedArchive("", ResourceSuffixes.suffixes), "/iris_map");
    }

    @Test
    public void locatorsReadEachSection() throws Exception {
        init();
        ByteArrayInputStream tune = (ByteArrayInputStream) ResourceCache.get(0, 1);
        assertEquals('M', tune.read());
        assertEquals(20, ((Image) ResourceCache.get(2, 0)).getWidth());
        assertEquals(4, ((Sprite) ResourceCache.get(3, 1)).frameCount);
        assertTrue(((String) ResourceCache.get(4, 0)).indexOf("0123456789") >= 0);
        assertNotNull(((FontData) ResourceCache.get(5, 0)).glyphs['A']);
        assertEquals("Loading...", ResourceCache.get(1, 0));
        // In section 1 the text number sits above bit 16, so 1 << 16 is text 1 and 999 << 16 names
        // a text that is not there.
        assertEquals("Game Club", ResourceCache.get(1, 1 << 16));
        assertNull(ResourceCache.get(2, 999));
        assertNull(ResourceCache.get(6, 0));
        assertNull(ResourceCache.get(1, 999 << 16));
    }

    @Test
    public void marksAreCountedAndFlushed() throws Exception {
        init();
        int slots = 0;
        for (int section = 0; section < 6; section++)
            slots += ResourceCache.getSectionLength(section);
        // get loads on demand: the slot turns to state 1 and nothing is left pending.
        ResourceCache.get(2, 0);
        assertEquals(1, ResourceCache.states[2][0]);
        assertEquals(0, ResourceCache.getPendingCount());

        ResourceCache.markAll(true);
        // slots counts every slot in sections 0 to 5 through getSectionLength, so slots - 1 is
        // every slot except the one already loaded.
        assertEquals("loaded slots are not marked", slots - 1, ResourceCache.getPendingCount());
        // flush(false) loads one pending slot and flush(true) loads all the rest, so afterwards
        // even the last section's first slot is in state 1.
        ResourceCache.flush(false);
        assertEquals(slots - 2, ResourceCache.getPendingCount());
        ResourceCache.flush(true);
        assertEquals(0, ResourceCache.getPendingCount());
        assertEquals(1, ResourceCache.states[5][0]);

        // unload empties a slot at once, with state 0 and null data, with no flush needed.
        ResourceCache.unload(2, 0);
        assertEquals(0, ResourceCache.states[2][0]);
        assertNull(ResourceCache.data[2][0]);

        // markAll(false) marks loaded slots -2; the data stays readable until flush(true) drops
        // it.
        ResourceCache.markAll(false);
        assertEquals(-2, ResourceCache.states[2][1]);
        assertNotNull("kept until flushed", ResourceCache.get(2, 1));
        ResourceCache.flush(true);
        assertEquals(0, ResourceCache.states[2][1]);
        assertNull(ResourceCache.data[2][1]);
    }

    @Test
    public void theRowPicksTheTexts() throws Exception {
        init();
        assertEquals("Game Club", ResourceCache.get(1, 1 << 16));
        // selectRow returns the row in force: 1 after switching, and still 1 after -1 and 7, which
        // leave the row unchanged.
        assertEquals(1, ResourceCache.selectRow(1));
        assertEquals(-1, ResourceCache.states[1][0]);
        // Switching the row marks every slot of section 1 pending, and slot 0 shows -1.
        assertEquals("each slot of the row is pending", ResourceCache.getSectionLength(1), ResourceCache.getPendingCount());
        ResourceCache.flush(false);
        assertEquals("unused slots before it are passed over", 1, ResourceCache.states[1][0]);
        assertEquals("Spieleklub", ResourceCache.get(1, 1 << 16));
        assertEquals(1, ResourceCache.selectRow(-1));
        assertEquals(1, ResourceCache.selectRow(7));
        assertEquals("Spieleklub", ResourceCache.get(1, 1 << 16));
    }
}
