/*
 * Encodes a ClusterPublishRequest as QoS, topic, the nested PublishMessage, four booleans and an
 * optional list of subscription identifiers, and decodes the same layout into a new request. The
 * nested message goes through Kryo's registered serializer for its class, and the identifier list
 * uses this instance's GenericSerializer on both sides.
 */
package app.serial.entities;

import app.list.ClusterPublishRequest;
import codec.GenericSerializer;
import publish.PublishMessage;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

public class MessageSerializer extends Serializer {
    /**
     * One GenericSerializer per MessageSerializer, used for the subscription identifier list both
     * when writing and when reading.
     */
    public final GenericSerializer listSerializer = new GenericSerializer();

    public MessageSerializer() {
    }

    public void writeMessage(Kryo kryo, Output output, ClusterPublishRequest request) {
        output.writeInt(request.getQos());
        output.writeString(request.getTopic());
        // No null marker precedes the message, so readMessage always reads a PublishMessage here
        // and the request must carry one.
        kryo.writeObject(output, request.getMessage());
        output.writeBoolean(request.getRetain());
        output.writeBoolean(request.getDuplicate());
        output.writeBoolean(request.getOrdered());
        output.writeBoolean(request.getPersistent());
        // Unlike the message, the identifier list may be null: writeObjectOrNull stores a presence
        // marker and readObjectOrNull returns null when it sees that marker.
        kryo.writeObjectOrNull(output, request.getSubscriptionIdentifiers(), this.listSerializer);
    }

    public ClusterPublishRequest readMessage(Kryo kryo, Input input, Class<ClusterPublishRequest> type) {
        int qos = input.readInt();
        String topic = input.readString();
        PublishMessage message = kryo.readObject(input, PublishMessage.class);
        boolean isDuplicate = input.readBoolean();
        boolean isRetain = input.readBoolean();
        boolean isOrdered = input.readBoolean();
        boolean isPersistent = input.readBoolean();
        ImmutableList subscriptionIds = kryo.readObjectOrNull(input, ImmutableList.class, this.listSerializer);
        return new ClusterPublishRequest(message, qos, topic, isDuplicate, isRetain, isOrdered, isPersistent, subscriptionIds);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return this.readMessage(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        this.writeMessage(kryo, output, (ClusterPublishRequest) object);
    }
}
