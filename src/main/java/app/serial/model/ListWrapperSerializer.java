/*
 * Encodes an EntryList by handing its entry list to a GenericSerializer, and rebuilds the wrapper
 * from the list that serializer returns. The same serializer is passed explicitly on both sides,
 * so the list is written without class information.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import app.clientqueue.EntryList;
import app.clientqueue.GroupEntry;
import codec.GenericSerializer;

public class ListWrapperSerializer extends Serializer<EntryList> {

    /**
     * This field is static and public, so one instance is shared by every ListWrapperSerializer
     * and by any other code that reaches it.
     */
    public static final GenericSerializer listSerializer = new GenericSerializer();

    public void writeList(
        final Kryo kryo,
        final Output output,
        final EntryList wrapper
    ) {
        kryo.writeObject(output, wrapper.getEntries(), listSerializer);
    }

    public EntryList readList(
        final Kryo kryo,
        final Input input,
        final Class<EntryList> clazz
    ) {
        // The raw ImmutableList.class is passed as the target type. The element type GroupEntry is
        // assumed, not checked.
        final ImmutableList<GroupEntry> entries = kryo.readObject(input, ImmutableList.class, listSerializer);
        return new EntryList(entries);
    }

    @Override
    public EntryList read(
        final Kryo kryo,
        final Input input,
        final Class<EntryList> clazz
    ) {
        return readList(kryo, input, clazz);
    }

    @Override
    public void write(
        final Kryo kryo,
        final Output output,
        final EntryList value
    ) {
        writeList(kryo, output, value);
    }
}
