/*
 * Kryo serializer for QueueReplicateAllRequest421 whose only stored content is its item
 * collection. It is written with writeClassAndObject, so its class travels with it. readThirdSet
 * decodes it by that class, casts it to ImmutableSet and passes it to the request constructor.
 */
package serial.models;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import annotations.NotNull;
import queue.replicate.QueueReplicateAllRequest421;

public class ThirdSetSerializer extends Serializer {
    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeThirdSet(kryo, output, (QueueReplicateAllRequest421) o);
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readThirdSet(kryo, input, aClass);
    }

    public void writeThirdSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull QueueReplicateAllRequest421 request) {
        // The class tag written here lets the reader decode the collection without knowing its
        // concrete type in advance.
        kryo.writeClassAndObject(output, request.getItems());
    }

    @NotNull
    public QueueReplicateAllRequest421 readThirdSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<QueueReplicateAllRequest421> typeClass) {
        // The cast assumes getItems yielded an ImmutableSet at write time; any other type throws
        // ClassCastException here.
        ImmutableSet thirdSet = (ImmutableSet) kryo.readClassAndObject(input);
        return new QueueReplicateAllRequest421(thirdSet);
    }
}
