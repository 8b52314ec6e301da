/*
 * Holds a client id and one Subscription on top of a BaseRequest request id, with no vector clock;
 * key() returns the client id, and neither field is null-checked.
 */
package app.model;

import subscription.Subscription;
import request.BaseRequest;

public class ClientSessionSubscriptionAddRequest extends BaseRequest {

	private final String clientId;
	private final Subscription topic;

	public ClientSessionSubscriptionAddRequest(long requestId, String clientId, Subscription topic) {

		super(requestId);

		this.clientId = clientId;
		this.topic = topic;

	}

	@Override
	public String name() {
		return "ClientSessionSubscriptionAddRequest";
	}

	public String getClientId() {
		return clientId;
	}

	public Subscription getTopic() {
		return topic;
	}

	@Override
	public String key() {
		return clientId;
	}

}
