/*
 * Holds a whole ImmutableSet of Subscriptions for one client with the request id and VectorClock
 * passed to SessionRequest; key() returns the client id. The fields match the batched add
 * replication request, and the class and name() tell the two apart.
 */
package app.model;

import clock.VectorClock;
import com.google.common.collect.ImmutableSet;
import subscription.Subscription;
import request.SessionRequest;

public class ClientSessionSubscriptionReplicationRequest extends SessionRequest {

	private final String clientId;
	private final ImmutableSet<Subscription> topics;

	public ClientSessionSubscriptionReplicationRequest(
		long requestId, VectorClock creationClock,
		String clientId, ImmutableSet<Subscription> topics
	) {

		super(requestId, creationClock);

		this.clientId = clientId;
		this.topics = topics;

	}

	@Override
	public String name() {
		return "ClientSessionSubscriptionReplicationRequest";
	}

	public String getClientId() {
		return clientId;
	}

	public ImmutableSet<Subscription> getTopics() {
		return topics;
	}

	@Override
	public String key() {
		return clientId;
	}

}
