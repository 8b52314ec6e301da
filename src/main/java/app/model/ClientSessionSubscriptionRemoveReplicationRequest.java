/*
 * Carries one Subscription to remove for one client, with the request id and VectorClock handed to
 * SessionRequest; key() returns the client id. Its fields match the add replication request, and
 * only the class and name() tell them apart.
 */
package app.model;

import clock.VectorClock;
import subscription.Subscription;
import request.SessionRequest;

public class ClientSessionSubscriptionRemoveReplicationRequest extends SessionRequest {

	private final String clientId;
	private final Subscription topic;

	public ClientSessionSubscriptionRemoveReplicationRequest(
		long requestId, VectorClock creationClock,
		String clientId, Subscription topic
	) {

		super(requestId, creationClock);

		this.clientId = clientId;
		this.topic = topic;

	}

	@Override
	public String name() {
		return "ClientSessionSubscriptionRemoveReplicationRequest";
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
