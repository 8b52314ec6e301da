/*
 * Encodes a QueuePubrelRequest as queue name, packet id and three nullable fields (retain, expiry,
 * delay), and decodes them with a tolerant reader. When the buffer has no bytes left, the reader
 * stops after the packet id or after retain and falls back to shorter constructors. Input written
 * with fewer trailing fields therefore still decodes.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import queue.QueuePubrelRequest;

import annotations.NotNull;

public class OptionalCountSerializer extends Serializer<QueuePubrelRequest> {

    public void writeOptionalCount(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueuePubrelRequest request
    ) {
        output.writeString(request.getQueueName());
        output.writeInt(request.getPacketId());
        // writeObjectOrNull stores Kryo's null marker before each value, so a null field
        // round-trips as null rather than failing.
        kryo.writeObjectOrNull(output, request.getRetain(), Boolean.class);
        kryo.writeObjectOrNull(output, request.getExpiry(), Long.class);
        kryo.writeObjectOrNull(output, request.getDelay(), Long.class);
    }

    @NotNull
    public QueuePubrelRequest readOptionalCount(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueuePubrelRequest> clazz
    ) {
        final String queueName = input.readString();
        final int packetId = input.readInt();
        // the nullable fields may be missing at the end of the input
        if (input.limit() - input.position() <= 0) {
            // Example: input holding only the name and packet id ends here and uses the
            // two-argument constructor.
            return new QueuePubrelRequest(queueName, packetId);
        }
        final Boolean retain = kryo.readObjectOrNull(input, Boolean.class);
        if (input.limit() - input.position() <= 0) {
            return new QueuePubrelRequest(queueName, packetId, retain, null, null);
        }
        // Expiry and delay are read as a pair with no check between them, so the input must hold
        // both or neither.
        final Long expiry = kryo.readObjectOrNull(input, Long.class);
        final Long delay = kryo.readObjectOrNull(input, Long.class);
        return new QueuePubrelRequest(queueName, packetId, retain, expiry, delay);
    }

    @Override
    @NotNull
    public QueuePubrelRequest read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueuePubrelRequest> clazz
    ) {
        return readOptionalCount(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueuePubrelRequest value
    ) {
        writeOptionalCount(kryo, output, value);
    }
}
