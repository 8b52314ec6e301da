/*
 * Kryo serializer for TopicTreeBatchedRemoveRequest. write puts the subscriber string first, then
 * the topic filter list through ListSerialization.writeList. read takes the subscriber back and
 * hands the next class-tagged object to ListSerialization.readList to rebuild the list.
 */
package app.serial.models;

import annotations.NotNull;
import app.topictree.TopicTreeBatchedRemoveRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import util.ListSerialization;

public class ImmutableListHolderSerializer extends Serializer<TopicTreeBatchedRemoveRequest> {
    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final TopicTreeBatchedRemoveRequest listHolder) {
        output.writeString(listHolder.getSubscriber());
        ListSerialization.writeList(listHolder.getTopicFilters(), kryo, output);
    }

    @Override
    public @NotNull TopicTreeBatchedRemoveRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<TopicTreeBatchedRemoveRequest> type) {
        final var subscriber = input.readString();
        // The decoded object is cast to a raw ImmutableList before readList receives it. The
        // stream must hold an ImmutableList at this point, or a ClassCastException follows.
        final var list = ListSerialization.readList((ImmutableList) kryo.readClassAndObject(input), kryo, input);
        return new TopicTreeBatchedRemoveRequest(subscriber, list);
    }
}
