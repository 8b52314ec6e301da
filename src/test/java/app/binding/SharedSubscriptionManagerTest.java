/*
 * Checks how SharedSubscriptionManager splits a $share filter into group and filter, and how
 * subscriber keys registered on a channel are picked, cleared and unregistered.
 */
package app.binding;

import mqtt.Qos;
import org.junit.jupiter.api.Test;
import subscription.Subscription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SharedSubscriptionManagerTest {

    /**
     * Null dependencies are enough here because this instance only resolves filters.
     */
    private final SharedSubscriptionManager manager = new SharedSubscriptionManager(null, null, null, null);

    @Test
    void share_filter_is_resolved_into_filter_and_group() {
        // $share/group/a/+/c resolves to share name "group" and filter "a/+/c": the level after
        // $share/ is the group, and the rest stays as the filter.
        final ResolvedSharedSubscription shared =
                manager.resolveSharedSubscription(new Subscription("$share/group/a/+/c", Qos.AT_LEAST_ONCE));
        assertEquals("a/+/c", shared.getSubscription().getTopic());
        assertEquals("group", shared.getShareName());

        // A filter without the $share/ prefix keeps its topic and gets a null share name.
        final ResolvedSharedSubscription plain =
                manager.resolveSharedSubscription(new Subscription("a/b", Qos.AT_LEAST_ONCE));
        assertEquals("a/b", plain.getSubscription().getTopic());
        assertNull(plain.getShareName());
    }

    @Test
    void pick_returns_one_registered_shard_key_until_unregistered() {
        final java.util.Properties settings = new java.util.Properties();
        // With two shards configured, the picked key is compared only after stripShardSuffix.
        settings.setProperty("shared-subscription.shards", "2");
        final SharedSubscriptionManager sharded =
                new SharedSubscriptionManager(new app.config.ConfigReader(settings), null, null, null);
        final io.netty.channel.embedded.EmbeddedChannel channel = new io.netty.channel.embedded.EmbeddedChannel();

        // No key is registered yet, so nothing can be picked.
        assertNull(sharded.pickSubscriber(channel, "g/a"));
        sharded.addShardedKeys(channel, "g/a", "g/a");

        final SubscriberToken token = sharded.pickSubscriber(channel, "g/a");
        assertEquals("g/a", sharded.stripShardSuffix(token.getKey()));

        // After clearing, a key registered alone is picked back unchanged; once it is unregistered
        // by its token, the pick is null again.
        sharded.clearSubscribers(channel, "g/a");
        final SubscriberToken single = sharded.registerSubscriber(channel, "g/a", "g/a");
        assertEquals("g/a", sharded.pickSubscriber(channel, "g/a").getKey());
        sharded.unregisterSubscriber(channel, "g/a", single);
        assertNull(sharded.pickSubscriber(channel, "g/a"));
    }
}
