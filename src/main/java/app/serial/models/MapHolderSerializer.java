/*
 * Kryo serializer for TopicSegment. write stores the segment key, then the children map with its
 * class tag. read takes them back in that order.
 */
package app.serial.models;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import tree.TopicSegment;

public class MapHolderSerializer extends Serializer<TopicSegment> {
    @Override
    public void write(final Kryo kryo, final Output output, final TopicSegment segment) {
        output.writeString(segment.getSegmentKey());
        kryo.writeClassAndObject(output, segment.getChildren());
    }

    @Override
    public TopicSegment read(final Kryo kryo, final Input input, final Class<TopicSegment> type) {
        final var segmentKey = input.readString();
        // The class tag chooses how the children are decoded, and the raw ImmutableMap cast fails
        // if anything else was written.
        final var children = (ImmutableMap) kryo.readClassAndObject(input);
        return new TopicSegment(segmentKey, children);
    }
}
