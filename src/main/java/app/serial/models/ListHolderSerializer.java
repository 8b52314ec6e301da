/*
 * Kryo serializer for TopicTreeReplicateBatchedRemoveRequest. write stores the subscriber string,
 * then the topic filters through ListSerialization.writeList. read restores the subscriber, then
 * passes the next class-tagged object with kryo and input to ListSerialization.readList to get the
 * list.
 */
package app.serial.models;

import annotations.NotNull;
import app.topictree.TopicTreeReplicateBatchedRemoveRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import util.ListSerialization;

public class ListHolderSerializer extends Serializer<TopicTreeReplicateBatchedRemoveRequest> {
    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final TopicTreeReplicateBatchedRemoveRequest listHolder) {
        output.writeString(listHolder.getSubscriber());
        ListSerialization.writeList(listHolder.getTopicFilters(), kryo, output);
    }

    @Override
    public @NotNull TopicTreeReplicateBatchedRemoveRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<TopicTreeReplicateBatchedRemoveRequest> type) {
        final var subscriber = input.readString();
        // readClassAndObject decodes whatever class the stream names. The raw cast then requires
        // an ImmutableList, which readList receives together with kryo and the input.
        final var list = ListSerialization.readList((ImmutableList) kryo.readClassAndObject(input), kryo, input);
        return new TopicTreeReplicateBatchedRemoveRequest(subscriber, list);
    }
}
