package Iris;

/**
 * Holds a byte table.
 */
public interface ByteTable
{
    /**
     * (byte) 255 is stored as -1; mask with 0xff to read it as unsigned.
     */
    byte[] table = new byte[] { (byte) 255, (byte) 5, (byte) 5, (byte) 5, (byte) 5 };
}
