/*
 * Immutable value pairing a topic string with an ImmutableSet of subscriber names. Equality and
 * hashing use both fields.
 */
package app.entries;

import annotations.NotNull;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;

/**
 * A topic with the subscribers that a topic tree holds for it.
 */
public class TopicEntry {

    @NotNull
    private final String topic;
    @NotNull
    private final ImmutableSet<String> subscribers;

    public TopicEntry(@NotNull final String topic, @NotNull final ImmutableSet<String> subscribers) {
        this.topic = topic;
        this.subscribers = subscribers;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @NotNull
    public ImmutableSet<String> getSubscribers() {
        return subscribers;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check lets a subclass instance equal a TopicEntry.
        if (!(o instanceof TopicEntry)) {
            return false;
        }
        final TopicEntry that = (TopicEntry) o;
        // Set equality ignores order, so entries whose subscribers are {a, b} and {b, a} are
        // equal.
        return topic.equals(that.topic) && subscribers.equals(that.subscribers);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields as equals, so equal entries hash alike.
        return Objects.hash(topic, subscribers);
    }
}
