package app.topictree;

import com.google.common.collect.ImmutableSet;

/**
 * The answer to a {@link TopicTreeGetSubscriberFilterRequest}: the subscribers whose subscriptions
 * match the topic and pass the subscriber filter.
 */
public class TopicTreeGetSubscriberFilterResult {

	private final ImmutableSet<String> subscribers;

	public TopicTreeGetSubscriberFilterResult(final ImmutableSet<String> subscribers) {
		this.subscribers = subscribers;
	}

	public ImmutableSet<String> getSubscribers() {
		return subscribers;
	}

}
