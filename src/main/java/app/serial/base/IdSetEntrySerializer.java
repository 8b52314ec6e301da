/*
 * Encodes an IndexedSet as its index key followed by its set of keys, and rebuilds it from the
 * same two values. The index goes through Kryo's PrimaryKey serializer without type information.
 * The set is written with its class so the concrete set type can be recreated on read.
 */
package app.serial.base;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import app.keyindex.IndexedSet;
import app.keyindex.PrimaryKey;

public class IdSetEntrySerializer extends Serializer<IndexedSet> {

    public void writeEntry(
        final Kryo kryo,
        final Output output,
        final IndexedSet entry
    ) {
        kryo.writeObject(output, entry.getIndex());
        kryo.writeClassAndObject(output, entry.getValues());
    }

    public IndexedSet readEntry(
        final Kryo kryo,
        final Input input,
        final Class<IndexedSet> clazz
    ) {
        final PrimaryKey index = kryo.readObject(input, PrimaryKey.class);
        // The cast assumes the stored object is an ImmutableSet, and any other class throws
        // ClassCastException here. The element type is not checked.
        final ImmutableSet<PrimaryKey> entries = (ImmutableSet<PrimaryKey>) kryo.readClassAndObject(input);
        return new IndexedSet(index, entries);
    }

    @Override
    public IndexedSet read(final Kryo kryo, final Input input, final Class<IndexedSet> clazz) {
        return readEntry(kryo, input, clazz);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final IndexedSet value) {
        writeEntry(kryo, output, value);
    }
}
