/*
 * Encodes a QueueAddRequest as queue name, durable flag, message, shared flag and persistent flag,
 * and rebuilds it from the same fields. Every field is read unconditionally, so the input must
 * contain all five.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import queue.QueueAddRequest;
import publish.PublishMessage;

import annotations.NotNull;

public class FlagRecordSerializer extends Serializer<QueueAddRequest> {

    public void writeFlagRecord(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueueAddRequest record
    ) {
        // Kryo's writeString accepts a null name, and readString returns it as null.
        output.writeString(record.getQueueName());
        output.writeBoolean(record.getDurable());
        // The message is written without class information, so it must be non-null, and the reader
        // names PublishMessage.class.
        kryo.writeObject(output, record.getQueueMessage());
        output.writeBoolean(record.getShared());
        output.writeBoolean(record.getPersistent());
    }

    @NotNull
    public QueueAddRequest readFlagRecord(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueueAddRequest> clazz
    ) {
        final String queueName = input.readString();
        final boolean durable = input.readBoolean();
        final PublishMessage message = kryo.readObject(input, PublishMessage.class);
        // The two trailing flags are plain booleans, and only their position tells shared from
        // persistent, so their order must match the writer.
        final boolean shared = input.readBoolean();
        final boolean persistent = input.readBoolean();
        return new QueueAddRequest(queueName, durable, message, shared, persistent);
    }

    @Override
    @NotNull
    public QueueAddRequest read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueueAddRequest> clazz
    ) {
        return readFlagRecord(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueueAddRequest value
    ) {
        writeFlagRecord(kryo, output, value);
    }
}
