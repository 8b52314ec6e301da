/*
 * Kryo serializer for TopicTreeReplicateAddRequest. write puts the subscriber, segment key, the
 * Subscription without a class tag, a priority byte and a tag string in that order. read rebuilds
 * the request from them, passing the Subscription to the constructor first.
 */
package app.serial.models;

import app.topictree.TopicTreeReplicateAddRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import subscription.Subscription;

public class ByteDataSerializer extends Serializer<TopicTreeReplicateAddRequest> {
    @Override
    public void write(final Kryo kryo, final Output output, final TopicTreeReplicateAddRequest byteData) {
        output.writeString(byteData.getSubscriber());
        output.writeString(byteData.getSegmentKey());
        kryo.writeObject(output, byteData.getTopic());
        // Output.write(int) emits only the low eight bits as one byte, which readByte then
        // consumes on the read side.
        output.write(byteData.getPriority());
        output.writeString(byteData.getTag());
    }

    @Override
    public TopicTreeReplicateAddRequest read(final Kryo kryo, final Input input, final Class<TopicTreeReplicateAddRequest> type) {
        final var subscriber1 = input.readString();
        final var segmentKey1 = input.readString();
        final var topicId1 = kryo.readObject(input, Subscription.class);
        final var priority1 = input.readByte();
        final var tag = input.readString();
        return new TopicTreeReplicateAddRequest(topicId1, subscriber1, segmentKey1, priority1, tag);
    }
}
