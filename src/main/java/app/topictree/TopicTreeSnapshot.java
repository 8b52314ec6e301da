/*
 * Holds an ImmutableList of TopicSubscription entries as given, with no null check; getEntries()
 * returns that same list, which callers cannot modify.
 */
package app.topictree;

import com.google.common.collect.ImmutableList;
import cluster.subscriptions.TopicSubscription;

public class TopicTreeSnapshot {

	private final ImmutableList<TopicSubscription> entries;

	public TopicTreeSnapshot(ImmutableList<TopicSubscription> entries) {
		this.entries = entries;
	}

	public ImmutableList<TopicSubscription> getEntries() {
		return entries;
	}

}
