/*
 * Kryo serializer for QueueReplicateAllRequest41 that writes nothing but its item collection. The
 * collection is stored with its class tag. The read side lets Kryo decode it by that recorded
 * class, casts it to ImmutableSet and wraps it in a new request.
 */
package serial.models;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import annotations.NotNull;
import queue.replicate.QueueReplicateAllRequest41;

public class SecondSetSerializer extends Serializer {
    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeSecondSet(kryo, output, (QueueReplicateAllRequest41) o);
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readSecondSet(kryo, input, aClass);
    }

    public void writeSecondSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull QueueReplicateAllRequest41 message) {
        // Writing the class alongside the object is what lets readSecondSet use readClassAndObject
        // without a type argument.
        kryo.writeClassAndObject(output, message.getItems());
    }

    @NotNull
    public QueueReplicateAllRequest41 readSecondSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<QueueReplicateAllRequest41> typeClass) {
        // This succeeds only if the written items were an ImmutableSet; any other recorded class
        // throws ClassCastException on this cast.
        ImmutableSet secondSet = (ImmutableSet) kryo.readClassAndObject(input);
        return new QueueReplicateAllRequest41(secondSet);
    }
}
