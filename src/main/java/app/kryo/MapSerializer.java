/*
 * Kryo serializer for Guava's ImmutableMap, in which read mirrors write step for step: the entry
 * count read first drives exactly as many key and value reads as were written. setImmutable(true)
 * lets Kryo's copy hand back the same map instead of building a new one.
 */
package app.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Writes an ImmutableMap as its size and then each key and value with its class; the read map
 * keeps the written order.
 */
public class MapSerializer extends Serializer<ImmutableMap> {

    public MapSerializer() {
        setImmutable(true);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ImmutableMap map) {
        // The true flag picks Kryo's variable-length positive encoding, so a small map's size
        // takes one byte, and read must use readInt(true) to match it.
        output.writeInt(map.size(), true);
        for (final Object o : map.entrySet()) {
            final Map.Entry entry = (Map.Entry) o;
            kryo.writeClassAndObject(output, entry.getKey());
            kryo.writeClassAndObject(output, entry.getValue());
        }
    }

    @Override
    public ImmutableMap read(final Kryo kryo, final Input input, final Class<ImmutableMap> type) {
        final int size = input.readInt(true);
        final ImmutableMap.Builder<Object, Object> builder = ImmutableMap.builderWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the key is read before the value,
            // matching write; a duplicate key makes build() throw IllegalArgumentException.
            builder.put(kryo.readClassAndObject(input), kryo.readClassAndObject(input));
        }
        return builder.build();
    }
}
