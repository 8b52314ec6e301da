package app.topictree;

import com.google.common.collect.ImmutableSet;

/**
 * The answer to a {@link TopicTreeGetSubscriberTopicRequest}: the subscribers of the topic filter
 * equal to the topic that pass the subscriber filter.
 */
public class TopicTreeGetSubscriberTopicResult {

	private final ImmutableSet<String> topics;

	public TopicTreeGetSubscriberTopicResult(final ImmutableSet<String> topics) {
		this.topics = topics;
	}

	public ImmutableSet<String> getTopics() {
		return topics;
	}

}
