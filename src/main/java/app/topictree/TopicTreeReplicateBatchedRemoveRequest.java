/*
 * Replicated batched removal listing TopicFilters for one subscriber; as a plain Request it has no
 * key(). Its constructor checks neither argument, whereas TopicTreeBatchedRemoveRequest checks
 * both.
 */
package app.topictree;

import annotations.NotNull;
import com.google.common.collect.ImmutableList;
import filter.TopicFilter;
import request.Request;

public class TopicTreeReplicateBatchedRemoveRequest implements Request {

	@NotNull
	private final String subscriber;

	@NotNull
	private final ImmutableList<TopicFilter> topicFilters;

	public TopicTreeReplicateBatchedRemoveRequest(@NotNull String subscriber, @NotNull ImmutableList<TopicFilter> topicFilters) {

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
	@NotNull
	public String name() {
		return "TopicTreeReplicateBatchedRemoveRequest";
	}

}
