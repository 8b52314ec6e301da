/*
 * Pairs a backend with an optional topic string and a retained flag, exposed under two name sets,
 * subscription and topic or backend and tag, which return the same fields. Built from a
 * GroupEntry, it copies the tag and takes the retained flag from isCached.
 */
package app.subscription.model;

import app.clientqueue.GroupEntry;

public class RetainedEntry {

    @annotations.NotNull
    private final backend.Backend subscription;
    /**
     * May be null, and then both getTopic and getTag return null.
     */
    @annotations.Nullable
    private final String topic;
    private final boolean retained;

    public RetainedEntry(@annotations.NotNull final backend.Backend subscription,
                         @annotations.Nullable final String topic,
                         final boolean retained) {
        this.subscription = subscription;
        this.topic = topic;
        this.retained = retained;
    }

    public RetainedEntry(final @annotations.NotNull GroupEntry entry) {
        // A PubrelPacket backend is wrapped in an event.Event2 before storing, so getSubscription
        // and getBackend return the wrapper rather than the packet; any other backend is stored as
        // is.
        if (entry.getBackend() instanceof pubrel.PubrelPacket) {
            this.subscription = new event.Event2((pubrel.PubrelPacket) entry.getBackend());
        } else {
            this.subscription = entry.getBackend();
        }
        this.topic = entry.getTag();
        // The retained flag mirrors the entry's isCached value.
        this.retained = entry.isCached();
    }

    @annotations.NotNull
    public backend.Backend getSubscription() {
        return subscription;
    }

    @annotations.Nullable
    public String getTopic() {
        return topic;
    }

    /**
     * Same as {@link #getSubscription()}, under the name queue groups read.
     */
    @annotations.NotNull
    public backend.Backend getBackend() {
        return subscription;
    }

    /**
     * Same as {@link #getTopic()}, under the name queue groups read.
     */
    @annotations.Nullable
    public String getTag() {
        return topic;
    }

    public boolean isRetained() {
        return retained;
    }
}
