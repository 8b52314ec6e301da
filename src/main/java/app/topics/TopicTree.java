/*
 * Exposes part of the injected topic tree API to peers. replicateSegment adds a segment entry
 * under a key. getTopics turns the local subscribers of one topic, after the subscriber filter,
 * into at most one TopicEntry.
 */
package app.topics;

import annotations.NotNull;
import app.entries.TopicEntry;
import tree.SubscriberFilter;
import tree.TopicSegment;
import tree.TopicTreeApi;

import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * This node's topic tree as peers see it: segments they replicate here and the topics they fetch.
 */
@LazySingleton
public class TopicTree {

    @NotNull
    private final TopicTreeApi topicTree;

    @Inject
    public TopicTree(@NotNull final TopicTreeApi topicTree) {
        this.topicTree = topicTree;
    }

    public void replicateSegment(@NotNull final TopicSegment segment, @NotNull final String segmentKey) {
        // The segment and key pass straight through to the tree; nothing is checked here.
        topicTree.addSegmentEntry(segment, segmentKey);
    }

    @NotNull
    public ImmutableSet<TopicEntry> getTopics(@NotNull final String topic, @NotNull final SubscriberFilter filter) {
        // Only subscribers held on this node are read, via getLocalSubscribersOfType.
        final ImmutableSet<String> subscribers = topicTree.getLocalSubscribersOfType(topic, filter);
        // No matching subscribers gives an empty set rather than an entry with no subscribers.
        if (subscribers.isEmpty()) {
            return ImmutableSet.of();
        }
        // The result holds one entry pairing the queried topic with its subscribers. For example,
        // topic "a/b" with subscribers {c1, c2} gives {TopicEntry("a/b", {c1, c2})}.
        return ImmutableSet.of(new TopicEntry(topic, subscribers));
    }
}
