package app.row;

import annotations.NotNull3;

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

    @NotNull3
    public static ByteIterable fromBytes(@NotNull3 final byte[] bytes) {
        return new ArrayByteIterable(bytes);
    }

    @NotNull3
    public static ByteIterable wrap(@NotNull3 final byte[] bytes) {
        return fromBytes(bytes);
    }

    /**
     * A copy of exactly the iterable's bytes.
     */
    @NotNull3
    public static byte[] toBytes(@NotNull3 final ByteIterable iterable) {
        final int length = iterable.getLength();
        final byte[] bytes = new byte[length];
        System.arraycopy(iterable.getBytesUnsafe(), 0, bytes, 0, length);
        return bytes;
    }

    /**
     * One char per byte (ISO-8859-1), so any key bytes are kept as they are.
     */
    @NotNull3
    public static String toKeyString(@NotNull3 final ByteIterable iterable) {
        return new String(toBytes(iterable), StandardCharsets.ISO_8859_1);
    }

    @NotNull3
    public static ByteIterable fromString(@NotNull3 final String keyString) {
        return fromBytes(keyString.getBytes(StandardCharsets.ISO_8859_1));
    }
}
