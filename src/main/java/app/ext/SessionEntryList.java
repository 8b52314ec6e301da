/*
 * Immutable wrapper around a Guava ImmutableList of TopicSubscription entries, which keeps their
 * order and cannot be changed once built.
 */
package app.ext;

import cluster.subscriptions.TopicSubscription;

import com.google.common.collect.ImmutableList;

public class SessionEntryList {

    private final ImmutableList<TopicSubscription> entries;

    public SessionEntryList(final ImmutableList<TopicSubscription> entries) {
        this.entries = entries;
    }

    public ImmutableList<TopicSubscription> getEntries() {
        return entries;
    }
}
