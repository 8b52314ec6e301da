/*
 * Encodes a SharedMessagesRequest as its shared name, a timestamp and a limit, and rebuilds it
 * from those fields in the same order. Each field is read unconditionally, so the input must
 * contain all three.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import queue.SharedMessagesRequest;

import annotations.NotNull;

public class StampedSerializer extends Serializer<SharedMessagesRequest> {

    public void writeStamped(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final SharedMessagesRequest value
    ) {
        output.writeString(value.getSharedName());
        // writeLong and writeInt without a flag use fixed widths of 8 and 4 bytes, so the part
        // after the name always takes 12 bytes.
        output.writeLong(value.getTimestamp());
        output.writeInt(value.getLimit());
    }

    @NotNull
    public SharedMessagesRequest readStamped(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<SharedMessagesRequest> clazz
    ) {
        final String sharedName = input.readString();
        final long timestamp = input.readLong();
        final int limit = input.readInt();
        // The limit reaches the constructor exactly as decoded, including zero or negative values.
        return new SharedMessagesRequest(sharedName, timestamp, limit);
    }

    @Override
    @NotNull
    public SharedMessagesRequest read(
        @NotNull final Kryo kryo,
        @NotNull final Input input,
        @NotNull final Class<SharedMessagesRequest> clazz
    ) {
        return readStamped(kryo, input, clazz);
    }

    @Override
    public void write(
        @NotNull final Kryo kryo,
        @NotNull final Output output,
        @NotNull final SharedMessagesRequest value
    ) {
        writeStamped(kryo, output, value);
    }
}
