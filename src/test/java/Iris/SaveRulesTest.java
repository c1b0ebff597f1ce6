/*
 * Works on GameEngine.saveData and the host's record directly. getSaveByte reads 0 outside the
 * array. setSaveValue switches the text row and writes it to byte 0, while a row out of range
 * changes nothing. decrementSave lowers the plays byte of the current entry.
 */
package Iris;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import RM.PackedArchive;
import RM.ResourceSuffixes;

/** GameEngine's save bytes: the text row in byte 0, a game's plays, and record 1 of store j2. */
@RunWith(Host.Fresh.class)
public class SaveRulesTest {

    @Test
    public void rowAndPlaysAreSavedInTheRecord() throws Exception {
        ResourceCache.init(new PackedArchive("", ResourceSuffixes.suffixes), "/iris_map");
        GameEngine.saveData = new byte[] { 0, 5, 5, 5, 5 };
        // saveData has five bytes, so indexes 5 and -1 both fall outside it and read as 0.
        assertEquals(0, GameEngine.getSaveByte(5));
        assertEquals(0, GameEngine.getSaveByte(-1));

        // Row 1 goes into byte 0 of the record and also switches the texts, so text 1 now reads in
        // the other language.
        GameEngine.setSaveValue(1);
        assertEquals(1, Host.record()[0]);
        assertEquals("Spieleklub", ResourceCache.get(1, 1 << 16));
        GameEngine.setSaveValue(9);
        assertEquals("a row out of range keeps the row", 1, GameEngine.saveValue);
        assertEquals(1, Host.record()[0]);

        // currentEntry[0] = 3 names the plays byte: decrementSave takes byte 3 from 5 to 4. The
        // record keeps byte 0 at 1 from the row set above.
        GameEngine.currentEntry = new int[] { 3, 5, 2 };
        GameEngine.decrementSave();
        assertEquals(4, GameEngine.getCurrentSave());
        assertArrayEquals(new byte[] { 1, 5, 5, 4, 5 }, Host.record());
    }
}
