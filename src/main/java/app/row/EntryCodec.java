/*
 * Encodes one stored value as a 16-byte header of an 8-byte timestamp, a 4-byte name length and a
 * 4-byte data length, followed by the UTF-8 name and the raw data. The other methods read single
 * header fields straight from the encoded bytes, so callers can match names, compare timestamps or
 * test for data without decoding a whole record.
 */
package app.row;

import com.google.common.primitives.Longs;

import app.keyindex.Record;
import app.keyindex.TimestampedValue;

import util.ByteUtils;

import annotations.NotNull;
import annotations.Nullable;

import java.nio.charset.Charset;

public class EntryCodec {

    private static final int TIMESTAMP_OFFSET = 0;
    private static final int KEY_LENGTH_OFFSET = TIMESTAMP_OFFSET + Long.BYTES;
    private static final int VALUE_LENGTH_OFFSET = KEY_LENGTH_OFFSET + Integer.BYTES;
    /**
     * Example: name "ab" with 3 data bytes gives 16 + 2 + 3 = 21 bytes, with the data starting at
     * offset 18.
     */
    private static final int HEADER_LENGTH = VALUE_LENGTH_OFFSET + Integer.BYTES;

    public byte[] serialize(@NotNull Record record) {
        String name = record.getName();
        byte[] nameBytes = name == null
                ? null
                : name.getBytes(Charset.forName("UTF-8"));
        // A null name and an empty name both write length 0, and deserialize turns length 0 back
        // into a null name; null and empty data behave the same way.
        int nameLen = nameBytes == null ? 0 : nameBytes.length;
        byte[] data = record.getData();
        int dataLen = data == null ? 0 : data.length;
        byte[] out = new byte[HEADER_LENGTH + nameLen + dataLen];

        ByteUtils.writeLong(record.getVersion(), out, TIMESTAMP_OFFSET);
        ByteUtils.writeInt(nameLen, out, KEY_LENGTH_OFFSET);
        ByteUtils.writeInt(dataLen, out, VALUE_LENGTH_OFFSET);

        if (nameBytes != null) {
            System.arraycopy(nameBytes, 0, out, HEADER_LENGTH, nameLen);
        }
        if (data != null) {
            System.arraycopy(data, 0, out, HEADER_LENGTH + nameLen, dataLen);
        }
        return out;
    }

    public Record deserialize(@NotNull byte[] data) {
        long timestamp = ByteUtils.readLong(data, TIMESTAMP_OFFSET);
        int nameLen = ByteUtils.readInt(data, KEY_LENGTH_OFFSET);
        int dataLen = ByteUtils.readInt(data, VALUE_LENGTH_OFFSET);

        String name = null;
        if (nameLen > 0) {
            byte[] nameBytes = new byte[nameLen];
            System.arraycopy(data, HEADER_LENGTH, nameBytes, 0, nameLen);
            name = new String(nameBytes, Charset.forName("UTF-8"));
        }

        byte[] recordData = null;
        if (dataLen > 0) {
            recordData = new byte[dataLen];
            System.arraycopy(data, HEADER_LENGTH + nameLen, recordData, 0, dataLen);
        }

        return new Record(name, recordData, timestamp);
    }

    /**
     * Skips over the name and returns only the data with its timestamp; a data length of 0 yields
     * a null value, not an empty array.
     */
    public TimestampedValue deserializeValue(@NotNull byte[] data) {
        long timestamp = ByteUtils.readLong(data, TIMESTAMP_OFFSET);
        int nameLen = ByteUtils.readInt(data, KEY_LENGTH_OFFSET);
        int dataLen = ByteUtils.readInt(data, VALUE_LENGTH_OFFSET);

        if (dataLen == 0) {
            return new TimestampedValue(null, timestamp);
        }

        byte[] recordData = new byte[dataLen];
        System.arraycopy(data, HEADER_LENGTH + nameLen, recordData, 0, dataLen);
        return new TimestampedValue(recordData, timestamp);
    }

    /**
     * Compares the name bytes in place against already UTF-8-encoded key bytes. A stored length of
     * 0 matches only a null key, so a non-null empty array never matches it.
     */
    public boolean matchesKey(
            @NotNull final byte[] storedRecord,
            @Nullable final byte[] keyBytes
    ) {
        int nameLen = ByteUtils.readInt(storedRecord, KEY_LENGTH_OFFSET);
        if (nameLen == 0) {
            return keyBytes == null;
        }
        if (keyBytes == null || nameLen != keyBytes.length) {
            return false;
        }
        for (int i = 0; i < nameLen; i++) {
            if (storedRecord[HEADER_LENGTH + i] != keyBytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bytes are compared from index 0 as most significant, the order Guava's Longs.toByteArray
     * produces, and only the sign of the result is meaningful. Example: a stored -1 starts with
     * byte 0xFF, read as -1, against 0x00 for a timestamp of 1, giving -1, so the record counts as
     * earlier.
     */
    public int compareTimestamps(
            @NotNull final byte[] record,
            @NotNull final byte[] otherTimestamp
    ) {
        for (int i = 0; i < Long.BYTES; i++) {
            if (record[i] != otherTimestamp[i]) {
                // only the first byte carries the sign, the lower bytes compare unsigned
                if (i == 0) {
                    return record[i] - otherTimestamp[i];
                }
                return (record[i] & 0xFF) - (otherTimestamp[i] & 0xFF);
            }
        }
        return 0;
    }

    public int compareTimestampTo(
            @NotNull final byte[] record,
            final long timestamp
    ) {
        return compareTimestamps(record, Longs.toByteArray(timestamp));
    }

    /**
     * True when the data length field is non-zero; records written with null or empty data, such
     * as the timestamp-only entries of the attribute store, report false.
     */
    public boolean hasValue(@NotNull final byte[] record) {
        return ByteUtils.readInt(record, VALUE_LENGTH_OFFSET) != 0;
    }
}
