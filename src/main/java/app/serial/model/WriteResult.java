/*
 * Kryo serializer that stores a SharedPublishAvailableRequest as a single string, its shared name,
 * and rebuilds the request from that string. The Kryo entry points write and read only cast or
 * forward to the typed helpers writeValue and readValue.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import annotations.NotNull;
import queue.SharedPublishAvailableRequest;

public class WriteResult extends Serializer {
    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeValue(kryo, output, (SharedPublishAvailableRequest) o);
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readValue(kryo, input, aClass);
    }

    /**
     * Only the shared name is written, so no other state of the request survives a round trip.
     */
    public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull SharedPublishAvailableRequest result) {
        output.writeString(result.getSharedName());
    }

    /**
     * Reads back the one string that writeValue wrote and wraps it in a new request; typeClass is
     * not used.
     */
    @NotNull
    public SharedPublishAvailableRequest readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SharedPublishAvailableRequest> typeClass) {
        // Read fields from the input
        String sharedName = input.readString();

        // Create and return the request object
        return new SharedPublishAvailableRequest(sharedName);
    }
}
