/*
 * Request for all of a subscriber's subscriptions on a topic filter. key returns the segment key,
 * so routing goes by segment.
 */
package messages;

import annotations.NotNull;
import request.FlowDescriptor;

/**
 * Asks the node owning a segment for all subscriptions of one subscriber on a topic filter.
 */
public class TopicTreeGetSubscriptionsRequest implements FlowDescriptor {

    @NotNull
    private final String segmentKey;
    @NotNull
    private final String subscriberId;
    @NotNull
    private final String topic;

    /**
     * Arguments come in the order segment, subscriber, topic. TopicTreeGetSubscriptionRequest
     * takes the segment last, and since all are Strings a swap goes unnoticed.
     */
    public TopicTreeGetSubscriptionsRequest(@NotNull final String segmentKey, @NotNull final String subscriberId, @NotNull final String topic) {
        this.segmentKey = segmentKey;
        this.subscriberId = subscriberId;
        this.topic = topic;
    }

    @NotNull
    public String getSegmentKey() {
        return segmentKey;
    }

    @NotNull
    public String getSubscriberId() {
        return subscriberId;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @Override
    public String key() {
        return segmentKey;
    }
}
