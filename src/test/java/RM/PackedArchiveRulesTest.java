/*
 * Reads entries from the built archives through PackedArchive. It checks that payloads match
 * whatever the read order, when read through a second instance and after close. It also checks
 * that parseNames returns null when the name data is cut short.
 */
package RM;

import static org.junit.Assert.*;

import org.junit.Test;

/** PackedArchive over the built archives: payloads by their offsets, reopening, the name lists. */
public class PackedArchiveRulesTest {

    @Test
    public void payloadsReadTheSameInAnyOrder() {
        PackedArchive archive = new PackedArchive("", ResourceSuffixes.suffixes);
        byte[] second = archive.readEntry(2, 1, false);
        byte[] first = archive.readEntry(2, 0, false);
        byte[] image = archive.readEntry(0, 0, false);
        assertEquals('M', first[0]);
        assertEquals('M', second[0]);
        // 0x89 is the first byte of the PNG signature, so entry 0/0 reads as an image file.
        assertEquals(0x89, image[0] & 0xFF);
        assertArrayEquals(second, archive.readEntry(2, 1, true));
        assertArrayEquals(first, new PackedArchive("", ResourceSuffixes.suffixes).readEntry(2, 0, true));
        archive.close();
        assertArrayEquals(image, archive.readEntry(0, 0, true));
    }

    @Test
    public void namesParseUntilTheDataEnds() {
        assertArrayEquals(new String[] { "hi", "" }, PackedArchive.parseNames(new byte[] { 2, 0, 2, 0, 'h', 'i', 0, 0 }));
        assertNull(PackedArchive.parseNames(new byte[] { 2, 0, 2, 0, 'h', 'i' }));
    }
}
