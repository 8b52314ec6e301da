/*
 * Kryo serializer for RetainedEntry that writes three fields in order: the subscription object
 * with its class tag, the topic string and the retained flag. readTypedNameFlag reads them back in
 * that order and passes all three to the RetainedEntry constructor.
 */
package serial.models;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import annotations.NotNull;
import app.subscription.model.RetainedEntry;
import backend.Backend;

public class TypedNameFlagSerializer extends Serializer {
    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeTypedNameFlag(kryo, output, (RetainedEntry) o);
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readTypedNameFlag(kryo, input, aClass);
    }

    public void writeTypedNameFlag(@NotNull Kryo kryo, @NotNull Output output, @NotNull RetainedEntry retainedEntry) {
        // Because the class is written with the object, any Backend subtype is restored as itself,
        // and the reader only casts to Backend.
        kryo.writeClassAndObject(output, retainedEntry.getSubscription()); // Serialize the Backend object field
        output.writeString(retainedEntry.getTopic()); // Serialize the String topic field
        output.writeBoolean(retainedEntry.isRetained()); // Serialize the boolean field
    }

    @NotNull
    public RetainedEntry readTypedNameFlag(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<RetainedEntry> typeClass) {
        // Manually deserialize each field
        Backend client = (Backend) kryo.readClassAndObject(input);
        // Topic and flag must be read after the subscription, matching the write order; reading
        // them out of order would misread the stream.
        String topic = input.readString();
        boolean retained = input.readBoolean();

        // Create and return a RetainedEntry object with the deserialized fields
        return new RetainedEntry(client, topic, retained);
    }
}
