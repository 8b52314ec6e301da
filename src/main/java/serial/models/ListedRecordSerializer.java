/*
 * Kryo serializer for RetainedGroup, with the same wire layout as the other group serializers:
 * group id, shared flag, processed flag, VectorClock policy, then the retained entries. The
 * retained entries are handled by the GenericSerializer field. readListedRecord builds the group
 * from four of these values and then sets the processed flag on the result.
 */
package serial.models;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import annotations.NotNull;
import app.subscription.model.RetainedGroup;
import codec.GenericSerializer;
import clock.VectorClock;

public class ListedRecordSerializer extends Serializer {
    /**
     * Kept in a field and used for both writing and reading the retained entries list.
     */
    public final GenericSerializer elementSerializer = new GenericSerializer();

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeListedRecord(kryo, output, (RetainedGroup) o);
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readListedRecord(kryo, input, aClass);
    }

    public void writeListedRecord(@NotNull Kryo kryo, @NotNull Output output, @NotNull RetainedGroup listedRecord) {
        output.writeString(listedRecord.getGroupId());
        output.writeBoolean(listedRecord.isShared());
        output.writeBoolean(listedRecord.isProcessed());
        // The policy is written without a class tag, which matches the readObject call naming
        // VectorClock.class below.
        kryo.writeObject(output, listedRecord.getPolicy());
        kryo.writeObject(output, listedRecord.getRetainedEntries(), elementSerializer);
    }

    @NotNull
    public RetainedGroup readListedRecord(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<RetainedGroup> typeClass) {
        String groupId = input.readString();
        boolean shared = input.readBoolean();
        boolean processed = input.readBoolean();
        VectorClock policy = kryo.readObject(input, VectorClock.class);
        ImmutableList entries = kryo.readObject(input, ImmutableList.class, elementSerializer);

        RetainedGroup listedRecord = new RetainedGroup(groupId, shared, policy, entries);
        // The constructor has no processed parameter, so the flag read earlier is applied here.
        listedRecord.setProcessed(processed);

        return listedRecord;
    }
}
