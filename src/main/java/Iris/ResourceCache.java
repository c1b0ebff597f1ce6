/*
 * Caches resources read from a PackedArchive in six sections of slots, each slot with a state and
 * a decoded object. init reads a catalog of entry locators, and get decodes a slot on first use
 * into a byte stream, name list, image, sprite, string or font data, depending on its section.
 * State -1 marks a slot to read and -2 one to release. count tracks the pending marks, and flush
 * works through them one per call or all at once. Section 1 draws its locators from several rows,
 * one chosen by selectRow.
 */
package Iris;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import RM.PackedArchive;
import javax.microedition.lcdui.Image;

public final class ResourceCache {

    /**
     * Row of rowLocators that section 1 reads from; it changes only through selectRow and is reset
     * to 0 by init.
     */
    static int currentRow;
    /**
     * Row count from the catalog; selectRow accepts only 0 to rowCount-1.
     */
    static int rowCount;
    /**
     * Pending marks: raised by adjustRef, markAll and selectRow, and lowered by processSlot for
     * each pending slot it handles.
     */
    static int count;
    /**
     * One row per table with rowSize locators each; only section 1 resolves through here, using row
     * currentRow.
     */
    static int[][] rowLocators;
    /**
     * Catalog locators per section, left null for section 1; each packs two parts that readBytes
     * splits for archive.readEntry.
     */
    static int[][] locators;
    static int[][] states; // 状态 -2=待释放 -1=待读取 0=已释放 >0引用计数
    static Object[][] data;
    static PackedArchive archive;

    // 固定索引表(section 1)的名称列表
    private static final class NameList {
        public String[] names;

        NameList(String[] names) {
            this.names = names;
        }
    }

    public static int selectRow(int currentRow) {
        // A value outside 0..rowCount-1 leaves the selection as it was, and that value is
        // returned.
        if (currentRow >= 0 && currentRow < rowCount) {
            if (ResourceCache.states != null) {
                // Section 1 locators depend on the selected row, so every section 1 slot is set to
                // -1 and re-read on its next get or flush; count rises for each slot not already
                // pending.
                int[] slots = ResourceCache.states[1];

                //清除所有状态
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] >= 0) {
                        ResourceCache.count++;
                    }
                    slots[i] = -1;
                }
            }
            ResourceCache.currentRow = currentRow;
        }

        return ResourceCache.currentRow;
    }

    /**
     * Calling init again first releases the old cache, which closes the previous archive before
     * the new one is stored.
     */
    public static void init(PackedArchive archive, String catalogPath) throws Exception {
        if (states != null) {
            release();
        }

        if (archive == null) {
            throw new Exception("Resource Manger NULL");
        }

        ResourceCache.archive = archive;
        currentRow = 0;
        count = 0;

        states = new int[6][];
        data = new Object[6][];
        locators = new int[6][];

        load(catalogPath);
    }

    /**
     * Catalog layout: a row count byte, a row size byte, that many rows of 4-byte locators, then
     * for each of six sections a 2-byte length followed by that many 4-byte locators. With 2 rows
     * of 3, the row block takes 24 bytes.
     */
    private static void load(String path) {
        InputStream inputStream = Utils.getResourceStream(path);

        try {
            byte rows = (byte) (inputStream.read() & 0xff);
            byte rowSize = (byte) (inputStream.read() & 0xff);
            rowCount = rows;

            byte[] buff = new byte[4];

            states[1] = new int[rowSize];
            data[1] = new Object[rowSize];

            rowLocators = new int[rows][];

            for (int i = 0; i < rows; i++) {
                int[] row = new int[rowSize];

                for (int ci = 0; ci < row.length; ci++) {
                    inputStream.read(buff);
                    row[ci] = Utils.readLittleEndian(buff, 0, 4);
                }

                rowLocators[i] = row;
            }

            for (int i = 0; i < 6; i++) {
                // Low byte first: bytes 0x10 then 0x01 give a length of 272.
                int sectionLength = (inputStream.read() & 0xff) | ((inputStream.read() & 0xff) << 8);

                // Section 1 is sized by rowSize instead, so its length is read and dropped and no
                // locators are read for it.
                if (i != 1) //跳过固定索引标记
                {
                    int[] sectionLocators = new int[sectionLength];
                    for (int ci = 0; ci < sectionLocators.length; ci++) {
                        inputStream.read(buff);
                        sectionLocators[ci] = Utils.readLittleEndian(buff, 0, 4);
                    }

                    ResourceCache.locators[i] = sectionLocators;
                    ResourceCache.data[i] = new Object[sectionLength];
                    ResourceCache.states[i] = new int[sectionLength];
                }
            }
        } catch (Throwable all) {
        }

        // A read error above is swallowed and leaves the later sections unset; the stream is still
        // closed here.
        try {
            inputStream.close();
        } catch (Throwable closeError) {
            ErrorOverlay.setError(closeError);
        }
    }

    /**
     * Closes the archive and drops states and data; locators and rowLocators stay until the next
     * load replaces them.
     */
    public static void release() {
        archive.close();
        states = null;
        data = null;
    }

    private static boolean isValidSlot(int row, int col) {
        if (states == null || row < 0 || row >= states.length || (states[row] == null)) {
            return false;
        }

        if (col < 0 || col >= states[row].length) {
            return false;
        }

        return true;
    }

    /**
     * A loaded slot (state above 0) has its count raised or lowered without a pending mark; any
     * other state becomes -1 or -2 and adds one to count. Index errors are swallowed.
     */
    private static void adjustRef(int section, int slot, boolean isAdd) {
        try {
            if (ResourceCache.states[section][slot] > 0) {//已加载
                if (isAdd) {
                    ResourceCache.states[section][slot]++;
                } else {
                    ResourceCache.states[section][slot]--;
                }

                return;
            } else {//未加载 标记为-1 待读取 或 -2 待释放
                if (isAdd) {
                    ResourceCache.states[section][slot] = -1;
                } else {
                    ResourceCache.states[section][slot] = -2;
                }

                ResourceCache.count++;
            }
        } catch (Throwable all) {
        }
    }

    /**
     * Frees a slot at once, outside the pending marks, and leaves count unchanged; bad indices are
     * ignored.
     */
    public static void unload(int section, int slot) {
        try {
            ResourceCache.states[section][slot] = 0;
            ResourceCache.data[section][slot] = null;
        } catch (Throwable all) {
        }
    }

    /**
     * With read false every slot is marked for release, loaded ones included; with read true only
     * unloaded slots are marked for reading. Each mark adds one to count.
     */
    public static void markAll(boolean read) {
        for (int i = 0; i < ResourceCache.states.length; i++) {
            for (int ci = 0; ci < ResourceCache.states[i].length; ci++) {
                if (!read) {
                    ResourceCache.states[i][ci] = -2;

                } else {
                    // Loaded slots keep their state and add nothing to count.
                    if (ResourceCache.states[i][ci] > 0) {
                        continue;
                    }

                    ResourceCache.states[i][ci] = -1;

                }

                ResourceCache.count++;
            }
        }
    }

    public static int getPendingCount() {
        return ResourceCache.count;
    }

    /**
     * Gives -1 when states, the section or the index is missing.
     */
    public static int getSectionLength(int section) {
        try {
            return ResourceCache.states[section].length;
        } catch (Throwable all) {
            return -1;
        }
    }

    /**
     * With all false at most one slot is handled per call; with all true every slot is walked and
     * the archive is released afterwards.
     */
    public static void flush(boolean all) {
        // With nothing pending, both the walk and the archive close are skipped.
        if (ResourceCache.count <= 0) {
            return;
        }

        for (int i = 0; i < ResourceCache.states.length; i++) {
            if (ResourceCache.states[i] != null) {
                for (int ci = 0; ci < ResourceCache.states[i].length; ci++) {
                    if (processSlot(i, ci)) {
                        if (ResourceCache.count <= 0 || !all) {
                            return;
                        }
                    }
                }
            }
        }

        // Reached only when the walk ends without returning, which needs all true and count still
        // above zero; a walk that brings count to zero returns first.
        if (ResourceCache.count <= 0 || all) {
            archive.close();
        }
    }

    /**
     * Returns false for loaded and unused slots; a pending slot (-1 or -2) counts as handled and
     * takes one off count.
     */
    private static boolean processSlot(int section, int slot) {
        if (ResourceCache.states[section][slot] >= 0) {//已加载
            return false;
        }
        if (ResourceCache.states[section][slot] == -1) {//未加载
            // The bytes are read from the archive on demand, and decode stores the result with
            // state 1.
            decode(section, slot, readBytes(section, slot));
        } else if (ResourceCache.states[section][slot] == -2) {  //-2标记的释放引用
            ResourceCache.data[section][slot] = null;
            ResourceCache.states[section][slot] = 0;
        }

        ResourceCache.count--;
        return true;

    }

    private static byte[] readBytes(int section, int slot) {
        byte[] ret = null;

        try {
            int locator;

            if (section == 1) {//数据类型为data  固定索引标记
                // Section 1 uses the selected row, so the same slot can read a different entry
                // after selectRow.
                locator = rowLocators[currentRow][slot];
            } else {//其他类型
                locator = locators[section][slot];
            }

            // The low 16 bits and the sign-extended high bits go to readEntry: locator 0x00050012
            // gives 0x12 and 5.
            ret = archive.readEntry(locator & 0xFFFF, locator >> 16, false);

        } catch (Throwable all) {
            ret = null;
        }

        return ret;
    }

    private static void decode(int section, int slot, byte[] bytes) {
        Object decoded = null;

        // Section 0 gives a stream, 1 a name list, 2 an image, 3 a sprite, 4 a string and 5 font
        // data.
        switch (section) {
            case 0:
                decoded = new ByteArrayInputStream(bytes);
                break;

            case 2:
                decoded = Image.createImage(bytes, 0, bytes.length);
                break;

            case 3:
                Sprite sprite = new Sprite();
                sprite.load(bytes, 0);
                sprite.owner = Globals.spriteOwner;
                decoded = sprite;
                break;

            case 4:
                try {
                    int offset = 0;
                    int length = bytes.length;

                    // 跳过UTF-8 BOM
                    if (length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
                        offset = 3;
                        length -= 3;
                    }
                    // A failed conversion leaves decoded null.
                    decoded = new String(bytes, offset, length, "UTF-8");
                } catch (Throwable all) {
                }
                break;

            case 1:
                decoded = new NameList(PackedArchive.parseNames(bytes));
                break;

            case 5:
                // Layout, with every 2-byte field read through readLittleEndian: image length,
                // image bytes, entry count, largest key, base, then for each entry a key and three
                // values. With an image length of 100, the entry count sits at offset 102.
                byte[] png = new byte[Utils.readLittleEndian(bytes, 0, 2)];
                System.arraycopy(bytes, 2, png, 0, png.length);
                int offset = png.length + 2;
                int entryCount = Utils.readLittleEndian(bytes, offset, 2);
                offset += 2;
                int maxKey = Utils.readLittleEndian(bytes, offset, 2);
                offset += 2;
                // Sized by the largest key, so every key must be at most maxKey; keys not listed
                // stay null.
                int[][] table = new int[maxKey + 1][];
                int base = Utils.readLittleEndian(bytes, offset, 2);
                offset += 2;
                for (int i = 0; i < entryCount; i++) {
                    int key = Utils.readLittleEndian(bytes, offset, 2);
                    table[key] = new int[3];
                    offset += 2;
                    for (int j = 0; j < 3; j++) {
                        table[key][j] = Utils.readLittleEndian(bytes, offset, 2);
                        offset += 2;
                    }
                }

                decoded = new FontData(png, base, table);
                break;
        }

        // State 1 is set even when decoded is null, so get then returns null for that slot without
        // reading it again.
        ResourceCache.data[section][slot] = decoded;
        ResourceCache.states[section][slot] = 1;

    }

    public static Object get(int section, int slot) {
        // For section 1 the low 16 bits pick the slot and the high 16 bits pick a name: 0x00020005
        // gives slot 5, name 2.
        int idx = (section == 1) ? slot & 0xFFFF : slot;

        if (!isValidSlot(section, idx)) {
            return null;
        }

        // An unused slot is marked and then read at once, so count rises and falls by one and ends
        // where it started; a loaded slot is returned without changing its state.
        if (ResourceCache.states[section][idx] == 0) {
            adjustRef(section, idx, true);
        }

        if (ResourceCache.states[section][idx] == -1) {
            processSlot(section, idx);
        }

        if (ResourceCache.data[section][idx] == null) {
            return null;
        }

        switch (section) {
            default:
                return ResourceCache.data[section][idx];

            case 1:
                try {
                    return ((NameList) ResourceCache.data[section][idx]).names[slot >> 16];
                } catch (Throwable all) {
                    ErrorOverlay.setError(all);
                    return null;
                }
        }
    }
}
