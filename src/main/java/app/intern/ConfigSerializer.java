/*
 * Kryo serializer for Subscription. write emits the topic, the retain-handling code as an int, the
 * two flags, then the nullable subscription identifier and QoS. read takes them back in the same
 * order and passes them to the constructor in the constructor's own argument order.
 */
package app.intern;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import mqtt.Qos;
import retain.RetainHandling;
import subscription.Subscription;

public class ConfigSerializer extends Serializer<Subscription> {
    @Override
    public void write(final Kryo kryo, final Output output, final Subscription reference) {
        output.writeString(reference.getTopic());
        output.writeInt(reference.getRetainHandling().getCode());
        output.writeBoolean(reference.isNoLocal());
        output.writeBoolean(reference.isRetainAsPublished());
        // writeObjectOrNull writes a null marker, so an absent identifier or QoS comes back as
        // null on read.
        kryo.writeObjectOrNull(output, reference.getSubscriptionIdentifier(), Integer.class);
        kryo.writeObjectOrNull(output, reference.getQos(), Qos.class);
    }

    @Override
    public Subscription read(final Kryo kryo, final Input input, final Class<Subscription> type) {
        final var topic = input.readString();
        final var retainHandling = RetainHandling.fromCode(input.readInt());
        final var noLocal = input.readBoolean();
        final var retainAsPublished = input.readBoolean();
        var subscriptionIdentifier = kryo.readObjectOrNull(input, Integer.class);
        // A stored identifier of -1 or lower reads back as null; for example -1 becomes null,
        // while 0 and 5 are kept.
        subscriptionIdentifier = subscriptionIdentifier != null && subscriptionIdentifier > -1 ? subscriptionIdentifier : null;
        final var qos = kryo.readObjectOrNull(input, Qos.class);
        return new Subscription(topic, qos, noLocal, retainAsPublished, retainHandling, subscriptionIdentifier);
    }
}
