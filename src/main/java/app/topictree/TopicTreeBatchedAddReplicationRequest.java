/*
 * Carries one subscriber's resolved shared subscriptions to another node, as an immutable list.
 * The fields are set once in the constructor and only read afterwards.
 */
package app.topictree;

import app.binding.ResolvedSharedSubscription;
import com.google.common.collect.ImmutableList;
import request.Request;

/**
 * Replicates a batch of subscriptions of one subscriber to a replica of their segments.
 */
public class TopicTreeBatchedAddReplicationRequest implements Request {

    /**
     * One subscriber for the whole batch; every subscription in the list belongs to it.
     */
    private final String subscriber;
    private final ImmutableList<ResolvedSharedSubscription> subscriptions;

    public TopicTreeBatchedAddReplicationRequest(final String subscriber, final ImmutableList<ResolvedSharedSubscription> subscriptions) {
        this.subscriber = subscriber;
        this.subscriptions = subscriptions;
    }

    public String getSubscriber() {
        return subscriber;
    }

    public ImmutableList<ResolvedSharedSubscription> getSubscriptions() {
        return subscriptions;
    }
}
