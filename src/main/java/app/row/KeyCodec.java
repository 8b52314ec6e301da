/*
 * Encodes a primary key as one flag byte, whose lowest bit holds the internal flag, then a 4-byte
 * length and the key's UTF-8 bytes; decode reads the same layout back. Example: internal key "ab"
 * becomes 1 + 4 + 2 = 7 bytes starting with byte 1.
 */
package app.row;

import app.keyindex.PrimaryKey;

import util.ByteUtils;

import annotations.NotNull;

import java.nio.charset.Charset;

public class KeyCodec {

    private static final byte FLAG_FALSE = 0;
    private static final byte FLAG_TRUE = 1;
    private static final int FLAG_OFFSET = 0;
    private static final int LENGTH_OFFSET = FLAG_OFFSET + Byte.BYTES;
    private static final int HEADER_LENGTH = LENGTH_OFFSET + Integer.BYTES;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public byte[] encode(@NotNull PrimaryKey primaryKey) {
        byte[] keyBytes = primaryKey.getKey().getBytes(UTF8);
        int keyLength = keyBytes.length;
        byte[] buffer = new byte[HEADER_LENGTH + keyLength];

        if (primaryKey.getInternal()) {
            buffer[FLAG_OFFSET] |= FLAG_TRUE;
        }
        ByteUtils.writeInt(keyLength, buffer, LENGTH_OFFSET);
        System.arraycopy(keyBytes, 0, buffer, HEADER_LENGTH, keyLength);
        return buffer;
    }

    public PrimaryKey decode(@NotNull byte[] encoded) {
        int keyLength = ByteUtils.readInt(encoded, LENGTH_OFFSET);
        byte[] keyBytes = new byte[keyLength];
        System.arraycopy(encoded, HEADER_LENGTH, keyBytes, 0, keyLength);
        String key = new String(keyBytes, UTF8);

        return readFlag(encoded)
                ? new PrimaryKey(true, key)
                : new PrimaryKey(false, key);
    }

    public boolean readFlag(@NotNull byte[] encoded) {
        return (encoded[FLAG_OFFSET] & FLAG_TRUE) == FLAG_TRUE;
    }

    /**
     * Flips the flag bit in the given array itself, turning it into the encoding of the same key
     * string with the opposite internal flag.
     */
    public void toggleFlag(@NotNull byte[] encoded) {
        encoded[FLAG_OFFSET] ^= FLAG_TRUE;
    }
}
