package app.model;

import request.BaseRequest;

/**
 * Asks the owner of a client's subscriptions to remove all of them.
 */
public class SubscriptionClearRequest extends BaseRequest {

    private final String clientId;

    public SubscriptionClearRequest(final long timestamp, final String clientId) {
        super(timestamp);
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String key() {
        return clientId;
    }
}
