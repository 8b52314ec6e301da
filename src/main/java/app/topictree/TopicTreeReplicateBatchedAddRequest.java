/*
 * Replicated batched add holding a subscriber and an ordered ImmutableList of
 * ResolvedSharedSubscriptions. Unlike TopicTreeBatchedAddRequest it has no null checks, so null
 * arguments are stored and returned as given.
 */
package app.topictree;

import app.binding.ResolvedSharedSubscription;
import com.google.common.collect.ImmutableList;
import request.Request;

public class TopicTreeReplicateBatchedAddRequest implements Request {

	private final String subscriber;
	private final ImmutableList<ResolvedSharedSubscription> subscriptions;

	public TopicTreeReplicateBatchedAddRequest(
		String subscriber,
		ImmutableList<ResolvedSharedSubscription> subscriptions) {

		this.subscriber = subscriber;
		this.subscriptions = subscriptions;

	}

	public String getSubscriber() {
		return subscriber;
	}

	public ImmutableList<ResolvedSharedSubscription> getSubscriptions() {
		return subscriptions;
	}

	@Override
	public String name() {
		return "TopicTreeReplicateBatchedAddRequest";
	}

}
