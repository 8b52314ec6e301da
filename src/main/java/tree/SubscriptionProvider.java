package tree;

/**
 * A source of the subscriptions that publishes are routed by; the topic tree is one. Callers reach
 * the topic tree through {@link TopicTreeApi}, so this type declares no members of its own.
 */
public interface SubscriptionProvider {
}
