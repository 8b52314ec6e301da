/*
 * Immutable value that holds a subscription, whether it is shared, and an optional shared group
 * name; the subscription is checked for null at construction.
 */
package cluster.subscriptions;

import annotations.NotNull;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import subscription.Subscription;

public class TopicSubscription {

    @NotNull
    private final Subscription topic;
    private final boolean shared;

    /**
     * Nullable and not checked against the shared flag.
     */
    @Nullable
    private final String sharedGroup;

    public TopicSubscription(@NotNull Subscription topic, boolean shared, @Nullable String sharedGroup) {
        // Throws NullPointerException with this message instead of storing a null topic.
        Preconditions.checkNotNull(topic, "Topic cannot be null");
        this.topic = topic;
        this.shared = shared;
        this.sharedGroup = sharedGroup;
    }

    @NotNull
    public Subscription getTopic() {
        return topic;
    }


    public boolean isShared() {
        return shared;
    }

    @Nullable
    public String getSharedGroup() {
        return sharedGroup;
    }
}
