/*
 * Encodes a ValueSet by writing only its set of records together with the set's class, and
 * rebuilds the holder around the decoded set.
 */
package app.serial.base;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import app.keyindex.Record;
import app.keyindex.ValueSet;

public class SetHolderSerializer extends Serializer<ValueSet> {

    public void writeHolder(
        final Kryo kryo,
        final Output output,
        final ValueSet holder
    ) {
        // Writing the class lets the reader recreate the same concrete set type without knowing it
        // in advance.
        kryo.writeClassAndObject(output, holder.getValues());
    }

    public ValueSet readHolder(
        final Kryo kryo,
        final Input input,
        final Class<ValueSet> clazz
    ) {
        // The cast assumes an ImmutableSet was written. Element types are not checked here.
        final ImmutableSet<Record> values = (ImmutableSet<Record>) kryo.readClassAndObject(input);
        return new ValueSet(values);
    }

    @Override
    public ValueSet read(final Kryo kryo, final Input input, final Class<ValueSet> clazz) {
        return readHolder(kryo, input, clazz);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ValueSet value) {
        writeHolder(kryo, output, value);
    }
}
