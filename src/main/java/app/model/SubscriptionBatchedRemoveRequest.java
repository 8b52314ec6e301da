package app.model;

import com.google.common.collect.ImmutableSet;
import request.BaseRequest;

/**
 * Asks the owner of a client's subscriptions to remove the subscriptions to the given topics.
 */
public class SubscriptionBatchedRemoveRequest extends BaseRequest {

    private final String clientId;
    private final ImmutableSet<String> topics;

    public SubscriptionBatchedRemoveRequest(final long timestamp, final String clientId, final ImmutableSet<String> topics) {
        super(timestamp);
        this.clientId = clientId;
        this.topics = topics;
    }

    public String getClientId() {
        return clientId;
    }

    public ImmutableSet<String> getTopics() {
        return topics;
    }

    @Override
    public String key() {
        return clientId;
    }
}
