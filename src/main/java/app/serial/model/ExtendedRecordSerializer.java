/*
 * Encodes a QueueAddReplicationRequest as queue name, durable flag, expiry, replication mode,
 * message, origin clock and a trailing persistent flag, and decodes them in the same order. Mode,
 * message and origin go through Kryo's registered serializers without class information, so the
 * reader names each class explicitly. The persistent flag is the only field the reader treats as
 * optional.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import config.QueueConfig.Mode;
import queue.QueueAddReplicationRequest;
import clock.VectorClock;
import publish.PublishMessage;

import annotations.NotNull;

public class ExtendedRecordSerializer extends Serializer<QueueAddReplicationRequest> {

    public void writeRecord(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueueAddReplicationRequest value
    ) {
        output.writeString(value.getQueueName());
        output.writeBoolean(value.getDurable());
        output.writeLong(value.getExpiry());
        // writeObject writes no null marker, so the mode, message and origin must all be non-null.
        kryo.writeObject(output, value.getReplicationMode());
        kryo.writeObject(output, value.getQueueMessage());
        kryo.writeObject(output, value.getOrigin());
        output.writeBoolean(value.getPersistent());
    }

    @NotNull
    public QueueAddReplicationRequest readRecord(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueueAddReplicationRequest> clazz
    ) {
        final String queueName = input.readString();
        final boolean durable = input.readBoolean();
        final long expiry = input.readLong();
        final Mode mode = kryo.readObject(input, Mode.class);
        final PublishMessage message = kryo.readObject(input, PublishMessage.class);
        final VectorClock origin = kryo.readObject(input, VectorClock.class);
        // the persistent flag may be missing at the end of the input
        boolean persistent = false;
        // When the check reports no further input, persistent keeps its false default instead of
        // failing the read.
        if (input.canReadInt()) {
            persistent = input.readBoolean();
        }
        // The constructor takes message before expiry and mode, which differs from the wire order.
        // Any change to these arguments must follow the constructor's signature, not the stream.
        return new QueueAddReplicationRequest(queueName, durable, message, expiry, mode, origin, persistent);
    }

    @Override
    @NotNull
    public QueueAddReplicationRequest read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueueAddReplicationRequest> clazz
    ) {
        return readRecord(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueueAddReplicationRequest value
    ) {
        writeRecord(kryo, output, value);
    }
}
