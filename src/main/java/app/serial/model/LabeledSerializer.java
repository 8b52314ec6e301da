/*
 * Encodes a QueueSharedRemoveReplicationRequest as its queue name, share name and origin clock,
 * and decodes them in that order into a new request. The origin goes through Kryo's VectorClock
 * serializer without class information.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import queue.QueueSharedRemoveReplicationRequest;
import clock.VectorClock;

import annotations.NotNull;

public class LabeledSerializer extends Serializer<QueueSharedRemoveReplicationRequest> {

    public void writeLabeled(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueueSharedRemoveReplicationRequest value
    ) {
        output.writeString(value.getQueueName());
        output.writeString(value.getShareName());
        // No null marker is written for the origin, so it must be non-null. A null here makes
        // writeObject throw.
        kryo.writeObject(output, value.getOrigin());
    }

    @NotNull
    public QueueSharedRemoveReplicationRequest readLabeled(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueueSharedRemoveReplicationRequest> clazz
    ) {
        final String queueName = input.readString();
        // Both names are plain strings with nothing to tell them apart, so the queue name must be
        // read before the share name, exactly as written.
        final String shareName = input.readString();
        final VectorClock origin = kryo.readObject(input, VectorClock.class);
        return new QueueSharedRemoveReplicationRequest(queueName, shareName, origin);
    }

    @Override
    @NotNull
    public QueueSharedRemoveReplicationRequest read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueueSharedRemoveReplicationRequest> clazz
    ) {
        return readLabeled(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueueSharedRemoveReplicationRequest value
    ) {
        writeLabeled(kryo, output, value);
    }
}
