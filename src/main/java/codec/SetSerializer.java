/*
 * Turns an ImmutableSet into Kryo bytes and back. write emits the element count as a
 * variable-length int and then each element tagged with its class, and read consumes exactly that
 * layout in the same order. Because every element carries its own class tag, one set can mix
 * element types and also hold null.
 */
package codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

/**
 * Writes an ImmutableSet as its size and then each element with its class; the read set keeps the
 * written order.
 */
public class SetSerializer extends Serializer<ImmutableSet> {

    public SetSerializer() {
        // Marking the serializer immutable lets Kryo's copy return the same set instance instead
        // of rebuilding it, which holds because an ImmutableSet cannot change.
        setImmutable(true);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ImmutableSet set) {
        output.writeInt(set.size(), true);
        for (final Object element : set) {
            kryo.writeClassAndObject(output, element);
        }
    }

    @Override
    public ImmutableSet read(final Kryo kryo, final Input input, final Class<ImmutableSet> type) {
        final int size = input.readInt(true);
        // ImmutableSet.Builder keeps first-insertion order and drops repeats, so the read set
        // iterates in the written order.
        final ImmutableSet.Builder<Object> builder = ImmutableSet.builderWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            builder.add(kryo.readClassAndObject(input));
        }
        return builder.build();
    }
}
