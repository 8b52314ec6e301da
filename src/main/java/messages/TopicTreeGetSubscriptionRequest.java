/*
 * Request for one subscriber's plain subscription on a topic filter. key returns the segment key,
 * so the request is routed by segment rather than by topic.
 */
package messages;

import annotations.NotNull;
import request.FlowDescriptor;

/**
 * Asks the node owning a segment for one subscriber's plain subscription on a topic filter.
 */
public class TopicTreeGetSubscriptionRequest implements FlowDescriptor {

    @NotNull
    private final String subscriberId;
    @NotNull
    private final String topic;
    @NotNull
    private final String segmentKey;

    /**
     * Arguments come in the order subscriber, topic, segment. TopicTreeGetSubscriptionsRequest
     * takes the segment first, and since all three are Strings the compiler cannot catch a swap.
     */
    public TopicTreeGetSubscriptionRequest(@NotNull final String subscriberId, @NotNull final String topic, @NotNull final String segmentKey) {
        this.subscriberId = subscriberId;
        this.topic = topic;
        this.segmentKey = segmentKey;
    }

    @NotNull
    public String getSubscriberId() {
        return subscriberId;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @NotNull
    public String getSegmentKey() {
        return segmentKey;
    }

    @Override
    public String key() {
        return segmentKey;
    }
}
