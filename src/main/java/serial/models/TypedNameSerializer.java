/*
 * Kryo serializer for SubscriptionEntry that writes the subscription object with its class tag,
 * followed by the topic string. readTypedName reads them back in that order and builds a new
 * SubscriptionEntry from the two values.
 */
package serial.models;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import annotations.NotNull;
import app.subscription.model.SubscriptionEntry;
import backend.Backend;

public class TypedNameSerializer extends Serializer {
    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeTypedName(kryo, output, (SubscriptionEntry) o);
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readTypedName(kryo, input, aClass);
    }

    public void writeTypedName(@NotNull Kryo kryo, @NotNull Output output, @NotNull SubscriptionEntry subscriptionEntry) {
        // writeClassAndObject records the concrete class, so the reader can restore any Backend
        // subtype.
        kryo.writeClassAndObject(output, subscriptionEntry.getSubscription()); // Serialize Backend object
        output.writeString(subscriptionEntry.getTopic()); // Serialize topic string
    }

    @NotNull
    public SubscriptionEntry readTypedName(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SubscriptionEntry> typeClass) {
        // The recorded class decides what is built, and the result is then cast to Backend.
        Backend client = (Backend) kryo.readClassAndObject(input);
        // The topic comes second because writeTypedName wrote it after the subscription.
        String topic = input.readString();
        return new SubscriptionEntry(client, topic);
    }
}
