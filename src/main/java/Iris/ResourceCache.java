package Iris;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import RM.PackedArchive;
import javax.microedition.lcdui.Image;

public final class ResourceCache {

    static int curRedData;
    static int dataLength;
    /**
     * Number of pending marks not yet handled by flush or get.
     */
    static int count;
    /**
     * One row per table with countx locators each; only section 1 resolves through here, using row
     * curRedData.
     */
    static int[][] redList_curred;
    /**
     * Archive locators for every section except 1, indexed by slot.
     */
    static int[][] redList_all;
    static int[][] states; // 状态 -2=待释放 -1=待读取 0=已释放 >0引用计数
    static Object[][] data;
    static PackedArchive defCache;

    // 固定索引表(section 1)的名称列表
    private static final class NameList {
        public String[] names;

        NameList(String[] names) {
            this.names = names;
        }
    }

    public static int changeRedData(int curRedData) {
        // A value outside 0..dataLength-1 leaves the selection as it was, and that value is
        // returned.
        if (curRedData >= 0 && curRedData < dataLength) {
            if (ResourceCache.states != null) {
                // Section 1 locators depend on the selected row, so every section 1 slot is set to
                // -1 and re-read on its next get or flush; count rises for each slot not already
                // pending.
                int[] num1 = ResourceCache.states[1];

                //清除所有状态
                for (int i = 0; i < num1.length; i++) {
                    if (num1[i] >= 0) {
                        ResourceCache.count++;
                    }
                    num1[i] = -1;
                }
            }
            ResourceCache.curRedData = curRedData;
        }

        return ResourceCache.curRedData;
    }

    public static void init(PackedArchive resManager, String sr_redindex_dat) throws Exception {
        // A second init releases the previous archive first.
        if (states != null) {
            release();
        }

        if (resManager == null) {
            throw new Exception("Resource Manger NULL");
        }

        defCache = resManager;
        curRedData = 0;
        count = 0;

        states = new int[6][];
        data = new Object[6][];
        redList_all = new int[6][];

        load(sr_redindex_dat);
    }

    private static void load(String argument) {
        InputStream inputStream = Utils.getResourceStream(argument);

        try {
            // Header is two single-byte counts; the byte cast turns values above 127 negative, so
            // both must stay in 0..127.
            byte rcount = (byte) (inputStream.read() & 0xff);
            byte countx = (byte) (inputStream.read() & 0xff);
            dataLength = rcount;

            byte[] buff = new byte[4];

            states[1] = new int[countx];
            data[1] = new Object[countx];

            redList_curred = new int[rcount][];

            for (int i = 0; i < rcount; i++) {
                int[] numloop = new int[countx];

                for (int ci = 0; ci < numloop.length; ci++) {
                    inputStream.read(buff);
                    numloop[ci] = Utils.readLittleEndian(buff, 0, 4);
                }

                redList_curred[i] = numloop;
            }

            for (int i = 0; i < 6; i++) {
                // Section length is two bytes, low byte first: 0x34 then 0x12 gives 0x1234.
                // Section 1 carries only this length and no locators.
                int ll = (inputStream.read() & 0xff) | ((inputStream.read() & 0xff) << 8);

                if (i != 1) //跳过固定索引标记
                {
                    int[] num1 = new int[ll];
                    for (int ci = 0; ci < num1.length; ci++) {
                        inputStream.read(buff);
                        num1[ci] = Utils.readLittleEndian(buff, 0, 4);
                    }

                    ResourceCache.redList_all[i] = num1;
                    ResourceCache.data[i] = new Object[ll];
                    ResourceCache.states[i] = new int[ll];
                }
            }

            inputStream.available();
        } catch (Throwable all) {
        }

        // Read errors are dropped and leave the tables as far as they got; only a failed close is
        // reported.
        try {
            inputStream.close();
        } catch (Throwable all1) {
            ErrorOverlay.setError(all1);
        }
    }

    public static void release() {
        defCache.close();
        // Nulling states makes the next init skip release; the locator tables are kept.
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
     * Loaded slots only move their reference count; any other slot becomes pending (-1 read, -2
     * release) and adds one to count.
     */
    private static void adjustRef(int cl, int cc, boolean isAdd) {
        try {
            if (ResourceCache.states[cl][cc] > 0) {//已加载
                if (isAdd) {
                    ResourceCache.states[cl][cc]++;
                } else {
                    ResourceCache.states[cl][cc]--;
                }

                return;
            } else {//未加载 标记为-1 待读取 或 -2 待释放
                if (isAdd) {
                    ResourceCache.states[cl][cc] = -1;
                } else {
                    ResourceCache.states[cl][cc] = -2;
                }

                ResourceCache.count++;
            }
        } catch (Throwable all) {
        }
    }

    /**
     * Drops a slot at once without touching count; out-of-range indexes are ignored.
     */
    public static void unload(int cl, int index) {
        try {
            ResourceCache.states[cl][index] = 0;
            ResourceCache.data[cl][index] = null;
        } catch (Throwable all) {
        }
    }

    /**
     * With ct false every slot is marked for release, loaded ones included; with ct true only
     * unloaded slots are marked for reading. Each mark adds one to count.
     */
    public static void markAll(boolean ct) {
        for (int i = 0; i < ResourceCache.states.length; i++) {
            for (int ci = 0; ci < ResourceCache.states[i].length; ci++) {
                if (!ct) {
                    ResourceCache.states[i][ci] = -2;

                } else {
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

    public static int getRowLength(int rowidx) {
        try {
            return ResourceCache.states[rowidx].length;
        } catch (Throwable all) {
            return -1;
        }
    }

    /**
     * With ct false at most one slot is handled per call; with ct true every slot is walked and
     * the archive is released afterwards.
     */
    public static void flush(boolean ct) {
        if (ResourceCache.count <= 0) {
            return;
        }

        for (int i = 0; i < ResourceCache.states.length; i++) {
            if (ResourceCache.states[i] != null) {
                for (int ci = 0; ci < ResourceCache.states[i].length; ci++) {
                    if (processSlot(i, ci)) {
                        if (ResourceCache.count <= 0 || !ct) {
                            return;
                        }
                    }
                }
            }
        }

        if (ResourceCache.count <= 0 || ct) {
            defCache.close();
        }
    }

    /**
     * Returns false for loaded and unused slots; a pending slot (-1 or -2) counts as handled and
     * takes one off count.
     */
    private static boolean processSlot(int section_index, int slot) {
        if (ResourceCache.states[section_index][slot] >= 0) {//已加载
            return false;
        }
        if (ResourceCache.states[section_index][slot] == -1) {//未加载
            decode(section_index, slot, readBytes(section_index, slot));
        } else if (ResourceCache.states[section_index][slot] == -2) {  //-2标记的释放引用
            ResourceCache.data[section_index][slot] = null;
            ResourceCache.states[section_index][slot] = 0;
        }

        ResourceCache.count--;
        return true;

    }

    private static byte[] readBytes(int cl, int cc) {
        byte[] ret = null;

        try {
            int curres;

            if (cl == 1) {//数据类型为data  固定索引标记
                curres = redList_curred[curRedData][cc];
            } else {//其他类型
                curres = redList_all[cl][cc];
            }

            // A locator splits into two arguments: 0x00030005 gives readEntry(5, 3). Any failure
            // returns null.
            ret = defCache.readEntry(curres & 0xFFFF, curres >> 16, false);

        } catch (Throwable all) {
            ret = null;
        }

        return ret;
    }

    private static void decode(int cl, int cc, byte[] data_) {
        Object ctdata = null;

        switch (cl) {
            case 0:
                ctdata = new ByteArrayInputStream(data_);
                break;

            case 2:
                ctdata = Image.createImage(data_, 0, data_.length);
                break;

            case 3:
                Sprite sprite = new Sprite();
                sprite.load(data_, 0);
                sprite.owner = Globals.spriteOwner;
                ctdata = sprite;
                break;

            case 4:
                try {
                    int offset = 0;
                    int length = data_.length;

                    // 跳过UTF-8 BOM
                    if (length >= 3 && data_[0] == (byte) 0xEF && data_[1] == (byte) 0xBB && data_[2] == (byte) 0xBF) {
                        offset = 3;
                        length -= 3;
                    }
                    String res = new String(data_, offset, length, "UTF-8");
                    ctdata = res;
                } catch (Throwable all) {
                }
                break;

            case 1:
                String[] ss = PackedArchive.parseNames(data_);
                ctdata = new NameList(ss);
                break;

            case 5:
                // Layout: 2-byte length n and n bytes, then entry count, largest key and base,
                // then per entry a key and three values, all 2-byte fields. With n = 3 the header
                // fields sit at offsets 5, 7 and 9 and entries start at 11, eight bytes each.
                byte[] bs = new byte[Utils.readLittleEndian(data_, 0, 2)];
                System.arraycopy(data_, 2, bs, 0, bs.length);
                int offset = bs.length + 2;
                int ll = Utils.readLittleEndian(data_, offset, 2);
                offset += 2;
                int maxKey = Utils.readLittleEndian(data_, offset, 2);
                offset += 2;
                // Indexed directly by key; keys with no entry stay null, and a key above maxKey
                // throws.
                int[][] table = new int[maxKey + 1][];
                int base = Utils.readLittleEndian(data_, offset, 2);
                offset += 2;
                for (int i = 0; i < ll; i++) {
                    int k = Utils.readLittleEndian(data_, offset, 2);
                    table[k] = new int[3];
                    offset += 2;
                    for (int j = 0; j < 3; j++) {
                        table[k][j] = Utils.readLittleEndian(data_, offset, 2);
                        offset += 2;
                    }
                }

                ctdata = new FontData(bs, base, table);
                break;
        }

        // State becomes 1 even when decoding gave null, so a failed slot is not retried until its
        // state is reset.
        ResourceCache.data[cl][cc] = ctdata;
        ResourceCache.states[cl][cc] = 1;

    }

    public static Object get(int section, int slot) {
        // Section 1 slots pack the name index in the high 16 bits and the slot in the low 16:
        // 0x00020007 reads name 2 of slot 7.
        int idx = (section == 1) ? slot & 0xFFFF : slot;

        if (!isValidSlot(section, idx)) {
            return null;
        }

        // An unused slot is marked and loaded at once; the count added by adjustRef is taken off
        // again by processSlot.
        if (ResourceCache.states[section][idx] == 0) {
            adjustRef(section, idx, true);
        }

        if (ResourceCache.states[section][idx] == -1) {
            processSlot(section, idx);
        }

        // Slots marked -2 still return their data until a flush releases them.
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
