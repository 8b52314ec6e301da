package app.model;

import request.FlowDescriptor;

/**
 * Asks for the members stored for a shared subscription.
 */
public class SubscriptionLookupRequest implements FlowDescriptor {

    private final String sharedTopic;

    public SubscriptionLookupRequest(final String sharedTopic) {
        this.sharedTopic = sharedTopic;
    }

    public String getSharedTopic() {
        return sharedTopic;
    }

    @Override
    public String key() {
        return sharedTopic;
    }
}
