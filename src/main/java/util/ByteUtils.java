package util;

import annotations.NotNull;
import annotations.Nullable;

import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * Big-endian reads and writes of numbers in byte arrays.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static void writeLong(final long value, @NotNull final byte[] bytes, final int offset) {
        for (int i = 0; i < Long.BYTES; i++) {
            bytes[offset + i] = (byte) (value >>> (8 * (Long.BYTES - 1 - i)));
        }
    }

    public static long readLong(@NotNull final byte[] bytes, final int offset) {
        long value = 0;
        for (int i = 0; i < Long.BYTES; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    public static void writeInt(final int value, @NotNull final byte[] bytes, final int offset) {
        for (int i = 0; i < Integer.BYTES; i++) {
            bytes[offset + i] = (byte) (value >>> (8 * (Integer.BYTES - 1 - i)));
        }
    }

    public static int readInt(@NotNull final byte[] bytes, final int offset) {
        int value = 0;
        for (int i = 0; i < Integer.BYTES; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Writes the low 16 bits of the value.
     */
    public static void writeShort(final int value, @NotNull final byte[] bytes, final int offset) {
        bytes[offset] = (byte) (value >>> 8);
        bytes[offset + 1] = (byte) value;
    }

    /**
     * Reads two bytes as an unsigned value, 0 to 65535.
     */
    public static int readShort(@NotNull final byte[] bytes, final int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    /**
     * The remaining bytes of the buffer, read without moving its position; null for an empty
     * optional.
     */
    @Nullable
    public static byte[] toBytes(@NotNull final Optional<ByteBuffer> buffer) {
        if (buffer.isEmpty()) {
            return null;
        }
        final ByteBuffer duplicate = buffer.get().duplicate();
        final byte[] bytes = new byte[duplicate.remaining()];
        duplicate.get(bytes);
        return bytes;
    }
}
