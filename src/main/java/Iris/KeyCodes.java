/*
 * Declares two constant tables: seventeen key codes (negative values, then the characters '0' to
 * '9' stored as longs) and twenty-four bit masks.
 */
package Iris;

public interface KeyCodes
{
    long[] keyCodes = new long[] { -1L, -2L, -3L, -5L, -4L, -6L, -7L, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

    /**
     * The first seventeen masks are distinct single bits; the rest combine them, e.g. 0x00804 =
     * 0x00800 | 0x00004, and 0x1FFFF sets all seventeen.
     */
    long[] keyMasks = new long[] {
            0x00001,
            0x00002,
            0x00004,
            0x00008,
            0x00010,
            0x00020,
            0x00040,
            0x00080,
            0x00100,
            0x00200,
            0x00400,
            0x00800,
            0x01000,
            0x02000,
            0x04000,
            0x08000,
            0x10000,
            0x00804,
            0x02010,
            0x1FFFF,
            0x00201,
            0x08002,
            0x01008,
            0x01028,
    };
}
