package app.row;

import annotations.NotNull;

import java.nio.charset.StandardCharsets;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;

/**
 * Conversions between byte arrays, strings and Xodus byte iterables. A key turned into a string
 * with {@link #toKeyString} comes back byte for byte through {@link #fromString}, so a saved
 * key string can be used to find the same key again.
 */
public final class ByteIterableUtil {

    private ByteIterableUtil() {
    }

    @NotNull
    public static ByteIterable fromBytes(@NotNull final byte[] bytes) {
        return new ArrayByteIterable(bytes);
    }

    @NotNull
    public static ByteIterable wrap(@NotNull final byte[] bytes) {
        return fromBytes(bytes);
    }

    /**
     * A copy of exactly the iterable's bytes.
     */
    @NotNull
    public static byte[] toBytes(@NotNull final ByteIterable iterable) {
        final int length = iterable.getLength();
        final byte[] bytes = new byte[length];
        System.arraycopy(iterable.getBytesUnsafe(), 0, bytes, 0, length);
        return bytes;
    }

    /**
     * One char per byte (ISO-8859-1), so any key bytes are kept as they are.
     */
    @NotNull
    public static String toKeyString(@NotNull final ByteIterable iterable) {
        return new String(toBytes(iterable), StandardCharsets.ISO_8859_1);
    }

    @NotNull
    public static ByteIterable fromString(@NotNull final String keyString) {
        return fromBytes(keyString.getBytes(StandardCharsets.ISO_8859_1));
    }
}
