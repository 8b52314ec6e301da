package app.subscription.model;

/**
 * Pairs a backend with the topic it was registered under. The backend is required, but the topic
 * may be null.
 */
public class SubscriptionEntry {

    @annotations.NotNull
    private final backend.Backend subscription;
    @annotations.Nullable
    private final String topic;

    public SubscriptionEntry(final @annotations.NotNull backend.Backend subscription,
                             final @annotations.Nullable String topic) {
        this.subscription = subscription;
        this.topic = topic;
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
}
