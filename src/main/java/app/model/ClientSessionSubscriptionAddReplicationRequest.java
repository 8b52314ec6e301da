/*
 * Carries one Subscription for one client, along with the request id and VectorClock handed to
 * SessionRequest; key() returns the client id, and no argument is null-checked here.
 */
package app.model;

import clock.VectorClock;
import subscription.Subscription;
import request.SessionRequest;

public class ClientSessionSubscriptionAddReplicationRequest extends SessionRequest {

	private final String clientId;
	private final Subscription topic;

	public ClientSessionSubscriptionAddReplicationRequest(
		long requestId, VectorClock creationClock,
		String clientId, Subscription topic
	) {

		super(requestId, creationClock);

		this.clientId = clientId;
		this.topic = topic;

	}

	@Override
	public String name() {
		return "ClientSessionSubscriptionAddReplicationRequest";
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
