/*
 * Kryo serializer that stores a ResolvedSharedSubscription as a QoS byte, then the share name,
 * then the nested Subscription written without a class tag. read consumes the fields in that same
 * order and rebuilds the object.
 */
package app.intern;

import app.binding.ResolvedSharedSubscription;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import subscription.Subscription;

public class ByteTaggedSerializer extends Serializer<ResolvedSharedSubscription> {
    @Override
    public void write(final Kryo kryo, final Output output, final ResolvedSharedSubscription crossReference) {
        output.writeByte(crossReference.getQos());
        output.writeString(crossReference.getShareName());
        kryo.writeObject(output, crossReference.getSubscription());
    }

    @Override
    public ResolvedSharedSubscription read(final Kryo kryo, final Input input, final Class<ResolvedSharedSubscription> type) {
        final var qos1 = input.readByte();
        final var shareName = input.readString();
        // readObject must be given the concrete class because write used writeObject, which puts
        // no type information in the stream.
        final var subscription = kryo.readObject(input, Subscription.class);
        return new ResolvedSharedSubscription(subscription, qos1, shareName);
    }
}
