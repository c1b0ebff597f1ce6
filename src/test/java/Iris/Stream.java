package Iris;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes scripts and screens for the rule tests in the formats ScriptEntry.load and Widget's
 * EVENT_INIT read: big-endian fields.
 */
final class Stream {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    Stream bytes(int... values) throws IOException {
        for (int value : values)
            out.writeByte(value);
        return this;
    }

    Stream shorts(int... values) throws IOException {
        for (int value : values)
            out.writeShort(value);
        return this;
    }

    Stream ints(int... values) throws IOException {
        for (int value : values)
            out.writeInt(value);
        return this;
    }

    Stream text(String text) throws IOException {
        out.writeShort(text.length());
        out.writeBytes(text);
        return this;
    }

    Stream append(Stream other) throws IOException {
        out.write(other.bytes.toByteArray());
        return this;
    }

    DataInputStream in() {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** An element with no effect and no events, followed by its child count. */
    Stream widget(int kind, int x, int y, int width, int height, int[] props, int children) throws IOException {
        bytes(kind).shorts(x, y, width, height, 0).bytes(props.length).ints(props);
        return shorts(-1).bytes(0, children);
    }

    /** A script: entries of the seven kinds, each written with its link flag and params. */
    static final class Script {
        private final Stream[] kinds = new Stream[7];
        private final int[] counts = new int[7];

        Script() {
            for (int i = 0; i < kinds.length; i++)
                kinds[i] = new Stream();
        }

        /** An entry; commands and conditions carry the text. */
        int add(int kind, String text, int... params) throws IOException {
            kinds[kind].bytes(0, params.length).ints(params);
            if (kind == 3 || kind == 4)
                kinds[kind].text(text);
            return counts[kind]++;
        }

        /** An entry of links: a composite condition or a sequence of commands. */
        int link(int kind, int... links) throws IOException {
            kinds[kind].bytes(1, 1).ints(links.length).shorts(links);
            return counts[kind]++;
        }

        /** Loads the script as a first load: its variables are sized by it. */
        void load() throws IOException {
            ScriptEntry.variables = null;
            Stream all = new Stream();
            for (int kind = 0; kind < kinds.length; kind++)
                all.bytes(kind).shorts(counts[kind]).append(kinds[kind]);
            ScriptEntry.load(all.in());
        }
    }
}
