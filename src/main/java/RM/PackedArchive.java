/*
 * Reads uncompressed resource bundles from the classpath, where each suffix names one bundle and a
 * single bundle stream is cached at a time. openEntry parses a bundle's little-endian header, a
 * 16-bit count followed by 32-bit offsets, into positions measured as bytes still available in the
 * stream. readEntry skips forward to one payload and reads it, reopening the bundle when the
 * stream has already moved past that payload. parseNames decodes a payload holding a 16-bit count
 * followed by length-prefixed UTF-8 strings.
 */
package RM;

import java.io.InputStream;

/**
 * 资源集合类
 * <p>
 * 建立一个不压缩的资源集合，便于读取资源文件
 */
public final class PackedArchive {

	String prefix;
	String[] suffixes;
	InputStream stream;
	int loadedIndex;
	int[] offsets;

	public PackedArchive(String prefix, String[] suffixes) {
		this.prefix = prefix;
		this.suffixes = suffixes;
	}

	private InputStream openEntry(int entryIndex) {
		if (this.stream != null) {
			if (this.loadedIndex == entryIndex) {
				return this.stream;
			}
			this.close();
		}
		if (this.stream == null) {
			InputStream inputStream = null;
			try {
				inputStream = this.getClass().getResourceAsStream(
						this.prefix + this.suffixes[entryIndex]);
				this.loadedIndex = entryIndex;
				// Header count is 16-bit little-endian: low byte first, high byte shifted by 8.
				int entryCount = inputStream.read() & 0xff;
				entryCount += (inputStream.read() & 0xff) << 8;
				int headerSize = entryCount << 2;
				// Base position, in bytes remaining, where payload data starts once the four-byte
				// offset table has been read.
				int dataBase = inputStream.available() - headerSize;
				this.offsets = new int[entryCount];
				for (int i = 0; i < entryCount; ++i) {
					int startOffset = inputStream.read() & 0xff;
					startOffset += (inputStream.read() & 0xff) << 8;
					startOffset += (inputStream.read() & 0xff) << 16;
					startOffset += (inputStream.read() & 0xff) << 24;
					// Offsets become "bytes remaining" marks; e.g. 100 bytes after the count and 2
					// entries give a base of 92, so a stored offset of 10 becomes 82.
					this.offsets[i] = dataBase - startOffset;
				}
				this.stream = inputStream;
			} catch (Throwable e) {
				e.printStackTrace();
				// A header that fails to read leaves no stream open.
				try {
					inputStream.close();
				} catch (Throwable closeError) {
				}
			}
		}
		return this.stream;
	}

	public final void close() {
		try {
			if (this.stream != null) {
				try {
					this.stream.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				this.stream = null;
				this.offsets = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final byte[] readEntry(int entryIndex, int payloadIndex,
			boolean closeAfter) {
		byte[] payload = null;
		InputStream inputStream = this.openEntry(entryIndex);
		try {
			int available = inputStream.available();
			int entryStart = this.offsets[payloadIndex];
			// Size is the distance to the next mark, so payloadIndex + 1 must still be inside the
			// offset table.
			int entrySize = entryStart - this.offsets[payloadIndex + 1];
			// 流已越过该条目，重新打开后再读
			if (available < entryStart) {
				this.close();
				return readEntry(entryIndex, payloadIndex, closeAfter);
			}
			// Skipping the difference moves from the current position to the mark where this
			// payload begins.
			inputStream.skip(available - entryStart);
			payload = new byte[entrySize];
			inputStream.read(payload);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Without closeAfter the stream stays open and positioned, so a later read of a further
		// payload in the same bundle avoids reopening.
		if (closeAfter) {
			this.close();
		}
		return payload;
	}

	public static String[] parseNames(byte[] payload) {
		try {
			int index = 0;
			int totalEntries = 0;
			try {
				// Index ends at 2, just past the count bytes, even if reading them fails.
				index++;
				totalEntries = payload[0] & 0xff;
				index++;
				totalEntries += (payload[1] & 0xff) << 8;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			String[] entryNames = new String[totalEntries];
			for (int i = 0; i < totalEntries; ++i) {
				// Each name has a 16-bit little-endian byte length before its UTF-8 bytes.
				int nameLength = payload[index++] & 0xff;
				nameLength += (payload[index++] & 0xff) << 8;
				try {
					entryNames[i] = new String(payload, index, nameLength,
							"UTF-8");
				} catch (Throwable e) {
					e.printStackTrace();
					return null;
				}
				index += nameLength;
			}
			return entryNames;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
}
