/*
 * Remove request for one topic of one client, carrying the timestamp through BaseRequest.
 */
package app.model;

import request.BaseRequest;

/**
 * Asks the owner of a client's subscriptions to remove one of them.
 */
public class ClientSessionSubscriptionRemoveRequest extends BaseRequest {

    private final String clientId;
    private final String topic;

    public ClientSessionSubscriptionRemoveRequest(final long timestamp, final String clientId, final String topic) {
        super(timestamp);
        this.clientId = clientId;
        this.topic = topic;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Returns the client id, which is the key the other per-client subscription requests here also
     * return.
     */
    @Override
    public String key() {
        return clientId;
    }
}
