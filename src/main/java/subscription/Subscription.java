/*
 * A value object for one topic filter subscription with its MQTT 5 options. The two-argument
 * constructor and the of and forTopic factories fill in defaults: no local off, retain as
 * published off, retain handling SEND and no subscription identifier. Equality and hashing use
 * every field, while ordering uses the topic alone.
 */
package subscription;

import mqtt.Qos;
import retain.RetainHandling;

import java.util.Objects;

/**
 * A client's subscription to a topic filter with its MQTT 5 options; subscriptions sort by topic filter.
 */
public class Subscription implements Comparable<Subscription> {

    private final String topic;
    private final Qos qos;
    private final boolean noLocal;
    private final boolean retainAsPublished;
    private final RetainHandling retainHandling;
    private final Integer subscriptionIdentifier;

    public Subscription(final String topic, final Qos qos) {
        this(topic, qos, false, false, RetainHandling.SEND, null);
    }

    public Subscription(final String topic, final Qos qos, final boolean noLocal, final boolean retainAsPublished,
                        final RetainHandling retainHandling, final Integer subscriptionIdentifier) {
        this.topic = topic;
        this.qos = qos;
        this.noLocal = noLocal;
        this.retainAsPublished = retainAsPublished;
        this.retainHandling = retainHandling;
        this.subscriptionIdentifier = subscriptionIdentifier;
    }

    /**
     * A subscription that stands for a bare topic filter key; {@link #toKey()} gives the key back.
     */
    public static Subscription of(final String key) {
        // Uses AT_MOST_ONCE and the other defaults, so such a key equals only a subscription built
        // the same way, not a real one with the same topic but another QoS or options.
        return new Subscription(key, Qos.AT_MOST_ONCE);
    }

    /**
     * Same as {@link #of(String)}: a subscription that only names its topic filter, as a removal needs.
     */
    public static Subscription forTopic(final String topic) {
        return of(topic);
    }

    public String toKey() {
        return topic;
    }

    public String getTopic() {
        return topic;
    }

    public Qos getQos() {
        return qos;
    }

    public boolean isNoLocal() {
        return noLocal;
    }

    public boolean isRetainAsPublished() {
        return retainAsPublished;
    }

    public RetainHandling getRetainHandling() {
        return retainHandling;
    }

    public Integer getSubscriptionIdentifier() {
        return subscriptionIdentifier;
    }

    @Override
    public int compareTo(final Subscription other) {
        // Only the topic is compared, so two subscriptions that differ just in QoS or options
        // compare as 0 yet are not equal. A sorted set or map keeps only one of them.
        return topic.compareTo(other.topic);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Subscription that = (Subscription) o;
        // Fields that may be null, the topic and the subscription identifier, go through
        // Objects.equals; QoS and retain handling are compared with ==.
        return noLocal == that.noLocal && retainAsPublished == that.retainAsPublished && Objects.equals(topic, that.topic)
                && qos == that.qos && retainHandling == that.retainHandling
                && Objects.equals(subscriptionIdentifier, that.subscriptionIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, qos, noLocal, retainAsPublished, retainHandling, subscriptionIdentifier);
    }

    @Override
    public String toString() {
        // A null QoS prints as "-", as in "a/b (qos -)", and the other options are not shown.
        return topic + " (qos " + (qos == null ? "-" : qos.getValue()) + ")";
    }
}
