package codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

/**
 * Writes an ImmutableList as its size and then each element with its class, so elements of any
 * registered type (and null) survive.
 */
public class GenericSerializer extends Serializer<ImmutableList> {

    public GenericSerializer() {
        setImmutable(true);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ImmutableList list) {
        output.writeInt(list.size(), true);
        for (final Object element : list) {
            kryo.writeClassAndObject(output, element);
        }
    }

    @Override
    public ImmutableList read(final Kryo kryo, final Input input, final Class<ImmutableList> type) {
        final int size = input.readInt(true);
        final ImmutableList.Builder<Object> builder = ImmutableList.builderWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            builder.add(kryo.readClassAndObject(input));
        }
        return builder.build();
    }
}
