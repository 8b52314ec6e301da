/*
 * Batched add of a set of Subscriptions for one client, keyed by client id, built on a BaseRequest
 * request id without a vector clock.
 */
package app.model;

import annotations.NotNull;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import subscription.Subscription;
import request.BaseRequest;

public class ClientSessionSubscriptionBatchedAddRequest extends BaseRequest {

	private final String clientId;

	private final ImmutableSet<Subscription> topics;

	public ClientSessionSubscriptionBatchedAddRequest(long requestId, @NotNull String clientId, @NotNull ImmutableSet<Subscription> topics) {

		super(requestId);

		// Both checks throw NullPointerException with the given message after super(requestId) has
		// run; an empty topics set is accepted.
		Preconditions.checkNotNull(clientId, "Client id must not be null");
		Preconditions.checkNotNull(topics, "Topics must not be null");

		this.clientId = clientId;
		this.topics = topics;

	}

	@Override
	public String name() {
		return "ClientSessionSubscriptionBatchedAddRequest";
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
