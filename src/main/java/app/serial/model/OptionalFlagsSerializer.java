/*
 * Encodes a QueuePubrelReplicationRequest as queue name, packet id, client id, origin clock and
 * three nullable fields (retain, expiry, delay), and decodes them in the same order. The origin is
 * written without a null marker, while the last three use Kryo's null-aware encoding. The reader
 * treats those three as one optional tail: either all are read or all become null.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import queue.QueuePubrelReplicationRequest;
import clock.VectorClock;

import annotations.NotNull;

public class OptionalFlagsSerializer extends Serializer<QueuePubrelReplicationRequest> {

    public void writeOptionalFlags(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueuePubrelReplicationRequest request
    ) {
        output.writeString(request.getQueueName());
        output.writeInt(request.getPacketId());
        output.writeString(request.getClientId());
        // The origin must be non-null, because writeObject stores no null marker and the reader
        // always expects a clock here.
        kryo.writeObject(output, request.getOrigin());
        kryo.writeObjectOrNull(output, request.getRetain(), Boolean.class);
        kryo.writeObjectOrNull(output, request.getExpiry(), Long.class);
        kryo.writeObjectOrNull(output, request.getDelay(), Long.class);
    }

    @NotNull
    public QueuePubrelReplicationRequest readOptionalFlags(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueuePubrelReplicationRequest> clazz
    ) {
        final String queueName = input.readString();
        final int packetId = input.readInt();
        final String clientId = input.readString();
        final VectorClock origin = kryo.readObject(input, VectorClock.class);
        // the nullable fields may be missing at the end of the input
        if (input.limit() - input.position() <= 0) {
            return new QueuePubrelReplicationRequest(queueName, packetId, clientId, origin, null, null, null);
        }
        // Once any byte follows the origin, all three values are read, so the tail must contain
        // all three.
        final Boolean retain = kryo.readObjectOrNull(input, Boolean.class);
        final Long expiry = kryo.readObjectOrNull(input, Long.class);
        final Long delay = kryo.readObjectOrNull(input, Long.class);
        return new QueuePubrelReplicationRequest(queueName, packetId, clientId, origin, retain, expiry, delay);
    }

    @Override
    @NotNull
    public QueuePubrelReplicationRequest read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<QueuePubrelReplicationRequest> clazz
    ) {
        return readOptionalFlags(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final QueuePubrelReplicationRequest value
    ) {
        writeOptionalFlags(kryo, output, value);
    }
}
