/*
 * Encodes a TopicSubscription as its topic string followed by its packet-id set, and decodes in
 * the same order into a new subscription; the set goes through a static shared SetSerializer and
 * comes back as the ImmutableSet class that SetType names.
 */
package app.serial.collections;

import annotations.NotNull;
import codec.SetSerializer;
import types.SetType;
import flowcontrol.TopicSubscription;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

public class NamedSetSerializer extends Serializer {
    private static final SetSerializer itemSerializer = new SetSerializer();

    public NamedSetSerializer() {
    }

    public void writeNamedSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull TopicSubscription subscription) {
        // The topic comes first and the reader takes the string before the set, so changing the
        // order on one side only would misread both fields.
        output.writeString(subscription.getTopic());
        kryo.writeObject(output, subscription.getPacketIds(), itemSerializer);
    }

    @NotNull
    public TopicSubscription readNamedSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TopicSubscription> type) {
        String topic = input.readString();
        // The same serializer instance used on write is passed here, so the set is decoded without
        // a class tag in the stream.
        ImmutableSet packetIds = kryo.readObject(input, SetType.getSetClass(), itemSerializer);
        return new TopicSubscription(topic, packetIds);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return this.readNamedSet(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        this.writeNamedSet(kryo, output, (TopicSubscription) object);
    }
}
