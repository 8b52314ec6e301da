/*
 * Kryo serializer for TopicSubscription. write stores the wrapped subscription with its class tag,
 * then the shared flag and the shared group string. read restores the three in the same order.
 */
package app.intern;

import cluster.subscriptions.TopicSubscription;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import subscription.Subscription;

public class ReferenceSerializer extends Serializer<TopicSubscription> {
    @Override
    public void write(final Kryo kryo, final Output output, final TopicSubscription crossReference) {
        kryo.writeClassAndObject(output, crossReference.getTopic());
        output.writeBoolean(crossReference.isShared());
        output.writeString(crossReference.getSharedGroup());
    }

    @Override
    public TopicSubscription read(final Kryo kryo, final Input input, final Class<TopicSubscription> type) {
        // The class tag written by writeClassAndObject picks the decoded type, and the cast
        // requires that type to be a Subscription.
        final var reference = (Subscription) kryo.readClassAndObject(input);
        final var isShared = input.readBoolean();
        final var sharedGroup = input.readString();
        return new TopicSubscription(reference, isShared, sharedGroup);
    }
}
