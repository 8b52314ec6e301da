/*
 * Batched topic tree add for one subscriber, carrying an ordered ImmutableList of
 * ResolvedSharedSubscriptions; it implements plain Request with no key().
 */
package app.topictree;

import annotations.NotNull;
import app.binding.ResolvedSharedSubscription;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import request.Request;

public class TopicTreeBatchedAddRequest implements Request {

	private final String subscriber;
	private final ImmutableList<ResolvedSharedSubscription> subscriptions;

	public TopicTreeBatchedAddRequest(@NotNull String subscriber, @NotNull ImmutableList<ResolvedSharedSubscription> subscriptions) {

		// The checks run before assignment, so a null subscriber or list throws
		// NullPointerException and no instance is built; an empty list passes.
		Preconditions.checkNotNull(subscriber, "Subscriber must not be null.");
		Preconditions.checkNotNull(subscriptions, "Subscriptions must not be null.");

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
		return "TopicTreeBatchedAddRequest";
	}

}
