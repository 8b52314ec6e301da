/*
 * Kryo serializer for TopicTreeGetSubscriberTopicRequest. write stores the segment key and
 * subscriber as strings and the filter as its int code. read reverses this in the same order.
 */
package app.serial.models;

import annotations.NotNull;
import app.topictree.TopicTreeGetSubscriberTopicRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import tree.SubscriberFilter;

public class EnumNamedSerializer extends Serializer<TopicTreeGetSubscriberTopicRequest> {
    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final TopicTreeGetSubscriberTopicRequest request) {
        output.writeString(request.getSegmentKey());
        output.writeString(request.getSubscriber());
        // Only the enum's code is stored, not its name or ordinal. Each code must keep mapping to
        // the same filter through SubscriberFilter.fromCode, or data already written will decode
        // wrongly.
        output.writeInt(request.getFilter().getCode());
    }

    @Override
    public @NotNull TopicTreeGetSubscriberTopicRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<TopicTreeGetSubscriberTopicRequest> type) {
        final var segmentKey1 = input.readString();
        final var subscriber1 = input.readString();
        final var filter = SubscriberFilter.fromCode(input.readInt());
        return new TopicTreeGetSubscriberTopicRequest(segmentKey1, subscriber1, filter);
    }
}
