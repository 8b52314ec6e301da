/*
 * Immutable value for one subscription, with all four fields set once in the constructor. Equality
 * and hashing cover every field, so a set of items keeps two entries for the same subscriber and
 * filter when their QoS or shared group differ. isShared is derived from the share name, not
 * stored separately.
 */
package items;

import annotations.NotNull;
import annotations.Nullable;

import java.util.Objects;

/**
 * One subscription of one subscriber in the topic tree: the topic filter, the granted QoS and the
 * shared group (null for a subscription that is not shared).
 */
public class SubscriptionItem {

    @NotNull
    private final String subscriber;
    @NotNull
    private final String topic;
    private final byte qos;
    @Nullable
    private final String shareName;

    public SubscriptionItem(@NotNull final String subscriber, @NotNull final String topic, final byte qos,
                            @Nullable final String shareName) {
        this.subscriber = subscriber;
        this.topic = topic;
        this.qos = qos;
        this.shareName = shareName;
    }

    @NotNull
    public String getSubscriber() {
        return subscriber;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    public byte getQos() {
        return qos;
    }

    @Nullable
    public String getShareName() {
        return shareName;
    }

    /**
     * A non-shared subscription is marked only by a null share name; there is no separate flag to
     * keep in step.
     */
    public boolean isShared() {
        return shareName != null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubscriptionItem)) {
            return false;
        }
        final SubscriptionItem that = (SubscriptionItem) o;
        // The QoS takes part in equality: ("c1", "a/b", 1, null) and ("c1", "a/b", 2, null) are
        // different items. Objects.equals lets two null share names match without a
        // NullPointerException.
        return qos == that.qos && subscriber.equals(that.subscriber) && topic.equals(that.topic)
                && Objects.equals(shareName, that.shareName);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal items hash alike; Objects.hash accepts the
        // null share name.
        return Objects.hash(subscriber, topic, qos, shareName);
    }

    @Override
    public String toString() {
        return "SubscriptionItem{" + subscriber + ", " + topic + ", qos=" + qos + ", share=" + shareName + '}';
    }
}
