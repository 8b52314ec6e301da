package app.client;

import com.google.common.collect.ImmutableSet;

/**
 * The subscriptions of a client session, as one node reports them.
 */
public class ClientSubscriptions {

    private final ImmutableSet<TopicSubscription> subscriptions;

    public ClientSubscriptions(final ImmutableSet<TopicSubscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public ImmutableSet<TopicSubscription> getSubscriptions() {
        return subscriptions;
    }
}
