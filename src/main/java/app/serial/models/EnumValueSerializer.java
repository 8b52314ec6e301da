/*
 * Kryo serializer for TopicTreeGetSubscriberFilterRequest. write stores the segment key, the
 * subscriber and the filter's int code in that order. read reads the same three values back and
 * rebuilds the request.
 */
package app.serial.models;

import annotations.NotNull;
import app.topictree.TopicTreeGetSubscriberFilterRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import tree.SubscriberFilter;

public class EnumValueSerializer extends Serializer<TopicTreeGetSubscriberFilterRequest> {
    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final TopicTreeGetSubscriberFilterRequest request) {
        output.writeString(request.getSegmentKey());
        output.writeString(request.getSubscriber());
        // The filter is reduced to its int code. On read, SubscriberFilter.fromCode must turn that
        // code back into the same filter for the round trip to hold.
        output.writeInt(request.getFilter().getCode());
    }

    @Override
    public @NotNull TopicTreeGetSubscriberFilterRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<TopicTreeGetSubscriberFilterRequest> type) {
        final var segmentKey1 = input.readString();
        final var subscriber1 = input.readString();
        final var filter = SubscriberFilter.fromCode(input.readInt());
        return new TopicTreeGetSubscriberFilterRequest(segmentKey1, subscriber1, filter);
    }
}
