package util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Writes a list with its class; the reader reads it back with readClassAndObject and hands it to
 * {@link #readList} for the immutable copy.
 */
public final class ListSerialization {

    private ListSerialization() {
    }

    public static void writeList(final List<?> list, final Kryo kryo, final Output output) {
        kryo.writeClassAndObject(output, list == null ? null : ImmutableList.copyOf(list));
    }

    public static <T> ImmutableList<T> readList(final ImmutableList<T> list, final Kryo kryo, final Input input) {
        return list == null ? null : ImmutableList.copyOf(list);
    }
}
