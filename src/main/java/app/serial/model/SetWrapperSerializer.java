/*
 * Encodes a QueueReplicateAllRequest by writing its queue entries with their class, and rebuilds
 * the request from the decoded set. No other field is written.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import queue.QueueReplicateAllRequest;

import annotations.NotNull;

public class SetWrapperSerializer extends Serializer<QueueReplicateAllRequest> {

    public void writeSet(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueueReplicateAllRequest wrapper
    ) {
        // The class is stored with the value, so the reader can recreate the concrete set without
        // naming it.
        kryo.writeClassAndObject(output, wrapper.getQueueEntries());
    }

    @NotNull
    public QueueReplicateAllRequest readSet(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueueReplicateAllRequest> clazz
    ) {
        // The raw ImmutableSet cast assumes that class was written. Its element type is not
        // checked, and the set goes to the constructor as decoded.
        final ImmutableSet entries = (ImmutableSet) kryo.readClassAndObject(input);
        return new QueueReplicateAllRequest(entries);
    }

    @Override
    @NotNull
    public QueueReplicateAllRequest read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueueReplicateAllRequest> clazz
    ) {
        return readSet(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueueReplicateAllRequest value
    ) {
        writeSet(kryo, output, value);
    }
}
