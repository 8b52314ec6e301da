/*
 * Batched topic tree removal for one subscriber, listing the TopicFilters to remove in an
 * ImmutableList; as a plain Request it has no key().
 */
package app.topictree;

import annotations.NotNull;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import filter.TopicFilter;
import request.Request;

public class TopicTreeBatchedRemoveRequest implements Request {

	@NotNull
	private final String subscriber;

	@NotNull
	private final ImmutableList<TopicFilter> topicFilters;

	public TopicTreeBatchedRemoveRequest(@NotNull String subscriber, @NotNull ImmutableList<TopicFilter> topicFilters) {

		// A null argument throws NullPointerException with these messages before any field is set;
		// an empty filter list is accepted.
		Preconditions.checkNotNull(subscriber, "Subscriber must not be null");
		Preconditions.checkNotNull(topicFilters, "Topics must not be null");

		this.subscriber = subscriber;
		this.topicFilters = topicFilters;

	}

	@NotNull
	public String getSubscriber() {
		return subscriber;
	}

	@NotNull
	public ImmutableList<TopicFilter> getTopicFilters() {
		return topicFilters;
	}

	@Override
	public String name() {
		return "TopicTreeBatchedRemoveRequest";
	}

}
