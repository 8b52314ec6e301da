/*
 * Kryo serializer for TopicTreeAddRequest. write puts the segment key, the subscriber, the
 * Subscription with no class tag, a priority byte and a tag string in that order. read follows the
 * same order and passes the Subscription to the constructor second.
 */
package app.serial.models;

import app.topictree.TopicTreeAddRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import subscription.Subscription;

public class TaggedRecordSerializer extends Serializer<TopicTreeAddRequest> {
    @Override
    public void write(final Kryo kryo, final Output output, final TopicTreeAddRequest record) {
        output.writeString(record.getSegmentKey());
        output.writeString(record.getSubscriber());
        kryo.writeObject(output, record.getTopic());
        output.writeByte(record.getPriority());
        output.writeString(record.getTag());
    }

    @Override
    public TopicTreeAddRequest read(final Kryo kryo, final Input input, final Class<TopicTreeAddRequest> type) {
        final var segmentKey1 = input.readString();
        final var subscriber1 = input.readString();
        // Subscription.class has to be named here because the stream holds no class tag for this
        // field.
        final var topic1 = kryo.readObject(input, Subscription.class);
        final var priority1 = input.readByte();
        final var tag = input.readString();
        return new TopicTreeAddRequest(segmentKey1, topic1, subscriber1, priority1, tag);
    }
}
