/*
 * Carries a set of Subscriptions for one client, plus the request id and VectorClock passed to
 * SessionRequest. The topics are an ImmutableSet, so equal subscriptions appear once and holders
 * cannot change it; key() returns the client id.
 */
package app.model;

import clock.VectorClock;
import com.google.common.collect.ImmutableSet;
import subscription.Subscription;
import request.SessionRequest;

public class ClientSessionSubscriptionBatchedAddReplicationRequest extends SessionRequest {

	private final String clientId;
	private final ImmutableSet<Subscription> topics;

	public ClientSessionSubscriptionBatchedAddReplicationRequest(
		long requestId, VectorClock creationClock,
		String clientId, ImmutableSet<Subscription> topics
	) {

		super(requestId, creationClock);

		this.clientId = clientId;
		this.topics = topics;

	}

	@Override
	public String name() {
		return "ClientSessionSubscriptionBatchedAddReplicationRequest";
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
