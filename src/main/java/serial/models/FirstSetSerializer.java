/*
 * Kryo serializer for QueueReplicateAllRequest40 whose whole wire form is its item collection. The
 * collection is written together with its class tag. On read, Kryo's serializer for that recorded
 * class decodes it, and the result is cast to ImmutableSet and wrapped in a new request.
 */
package serial.models;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import annotations.NotNull;
import queue.replicate.QueueReplicateAllRequest40;

public class FirstSetSerializer extends Serializer {
    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeFirstSet(kryo, output, (QueueReplicateAllRequest40) o);
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readFirstSet(kryo, input, aClass);
    }

    public void writeFirstSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull QueueReplicateAllRequest40 message) {
        // writeClassAndObject records the runtime class, so readFirstSet needs no type argument to
        // decode the items.
        kryo.writeClassAndObject(output, message.getItems());
    }

    @NotNull
    public QueueReplicateAllRequest40 readFirstSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<QueueReplicateAllRequest40> typeClass) {
        // The cast works only if getItems returned an ImmutableSet when it was written; any other
        // collection type throws ClassCastException here.
        ImmutableSet firstSet = (ImmutableSet) kryo.readClassAndObject(input);
        return new QueueReplicateAllRequest40(firstSet);
    }
}
