/*
 * Encodes a CompoundKey as its primary key followed by its secondary key string, and reads them
 * back in that order. The primary key goes to whatever serializer Kryo has registered for
 * PrimaryKey.
 */
package app.serial.base;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import app.keyindex.CompoundKey;
import app.keyindex.PrimaryKey;

public class IdNameSerializer extends Serializer<CompoundKey> {

    public void writePair(
        final Kryo kryo,
        final Output output,
        final CompoundKey pair
    ) {
        // writeObject records no class and no null marker, so the primary key must be non-null,
        // and the reader must name PrimaryKey.class itself.
        kryo.writeObject(output, pair.getPrimaryKey());
        output.writeString(pair.getSecondaryKey());
    }

    public CompoundKey readPair(
        final Kryo kryo,
        final Input input,
        final Class<CompoundKey> clazz
    ) {
        final PrimaryKey first = kryo.readObject(input, PrimaryKey.class);
        final String second = input.readString();
        return new CompoundKey(first, second);
    }

    @Override
    public CompoundKey read(final Kryo kryo, final Input input, final Class<CompoundKey> clazz) {
        return readPair(kryo, input, clazz);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final CompoundKey value) {
        writePair(kryo, output, value);
    }
}
