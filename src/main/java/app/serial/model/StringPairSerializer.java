/*
 * Encodes a QueueSharedRemoveRequest as two strings, queue name then share name, and rebuilds it
 * from them. This is the same layout LabeledSerializer uses, minus the origin clock.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import queue.QueueSharedRemoveRequest;

import annotations.NotNull;

public class StringPairSerializer extends Serializer<QueueSharedRemoveRequest> {

    public void writeStringPair(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueueSharedRemoveRequest value
    ) {
        // Kryo's writeString accepts null, so either name may be null and reads back as null.
        output.writeString(value.getQueueName());
        output.writeString(value.getShareName());
    }

    @NotNull
    public QueueSharedRemoveRequest readStringPair(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueueSharedRemoveRequest> clazz
    ) {
        final String queueName = input.readString();
        // Nothing in the stream marks which string is which, and position alone decides, so the
        // two reads must stay in write order.
        final String shareName = input.readString();
        return new QueueSharedRemoveRequest(queueName, shareName);
    }

    @Override
    @NotNull
    public QueueSharedRemoveRequest read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueueSharedRemoveRequest> clazz
    ) {
        return readStringPair(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueueSharedRemoveRequest value
    ) {
        writeStringPair(kryo, output, value);
    }
}
