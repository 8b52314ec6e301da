/*
 * Kryo serializer for EntryGroup that writes the group id, shared flag, processed flag,
 * VectorClock policy and entry list, in that order. The entry list goes through one
 * GenericSerializer kept in a field. readListedEntry rebuilds the group with its constructor and
 * then restores the processed flag with setProcessed.
 */
package serial.models;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import annotations.NotNull;
import app.subscription.model.EntryGroup;
import codec.GenericSerializer;
import clock.VectorClock;

public class ListedEntrySerializer extends Serializer {
    /**
     * Used by both writeListedEntry and readListedEntry, so the list is encoded and decoded by the
     * same serializer.
     */
    public final GenericSerializer elementSerializer = new GenericSerializer();

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeListedEntry(kryo, output, (EntryGroup) o);
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readListedEntry(kryo, input, aClass);
    }

    public void writeListedEntry(@NotNull Kryo kryo, @NotNull Output output, @NotNull EntryGroup listedEntry) {
        output.writeString(listedEntry.getGroupId());
        output.writeBoolean(listedEntry.isShared());
        output.writeBoolean(listedEntry.isProcessed());
        // writeObject stores no class tag, which is why the read side must name VectorClock.class.
        kryo.writeObject(output, listedEntry.getPolicy());
        kryo.writeObject(output, listedEntry.getEntries(), elementSerializer);
    }

    @NotNull
    public EntryGroup readListedEntry(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<EntryGroup> typeClass) {
        String groupId = input.readString();
        boolean shared = input.readBoolean();
        boolean processed = input.readBoolean();
        VectorClock policy = kryo.readObject(input, VectorClock.class);
        ImmutableList entries = kryo.readObject(input, ImmutableList.class, elementSerializer);

        EntryGroup listedEntry = new EntryGroup(groupId, shared, policy, entries);
        // The constructor does not take the processed flag, so it is set here after construction.
        listedEntry.setProcessed(processed);

        return listedEntry;
    }
}
