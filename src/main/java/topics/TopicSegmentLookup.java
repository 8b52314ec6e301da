package topics;

import common.AttributeScope;

import com.google.common.collect.ImmutableSet;

import cursor.ClientCursor;

import tree.TopicSegment;

/**
 * The segments of the topic tree, as a handover to another node reads them.
 */
public interface TopicSegmentLookup {

    ImmutableSet<TopicSegment> findSegments(AttributeScope scope);

    void stopVersionedLoad(ClientCursor cursor);
}
