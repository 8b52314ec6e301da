/*
 * Carries a removal for one subscription. key returns the segment key, so the request goes to the
 * nodes of that segment.
 */
package messages;

import annotations.NotNull;
import annotations.Nullable;
import request.FlowDescriptor;

/**
 * Replicates the removal of one subscription to the nodes holding its segment.
 */
public class TopicTreeRemoveSubscriptionRequest implements FlowDescriptor {

    @NotNull
    private final String segmentKey;
    @NotNull
    private final String topic;
    @NotNull
    private final String subscriberId;
    /**
     * Null when no shared group is given.
     */
    @Nullable
    private final String sharedGroupId;

    /**
     * Arguments come in the order segment, topic, subscriber, group. Here topic precedes the
     * subscriber, unlike TopicTreeGetSubscriptionsRequest; all are Strings, so a swap compiles.
     */
    public TopicTreeRemoveSubscriptionRequest(@NotNull final String segmentKey, @NotNull final String topic, @NotNull final String subscriberId, @Nullable final String sharedGroupId) {
        this.segmentKey = segmentKey;
        this.topic = topic;
        this.subscriberId = subscriberId;
        this.sharedGroupId = sharedGroupId;
    }

    @NotNull
    public String getSegmentKey() {
        return segmentKey;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @NotNull
    public String getSubscriberId() {
        return subscriberId;
    }

    @Nullable
    public String getSharedGroupId() {
        return sharedGroupId;
    }

    @Override
    public String key() {
        return segmentKey;
    }
}
