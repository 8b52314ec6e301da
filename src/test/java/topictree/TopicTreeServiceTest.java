/*
 * Builds a TopicTreeService for a single node named node1, whose client scope holds only that
 * node's id, with a topic tree distribution level of 1. It then adds three subscriptions and
 * checks getSubscribers by collecting the client ids from every PublishItem returned for a topic.
 * Each add and remove future is awaited for up to five seconds before the next step, so each
 * lookup sees the finished change. Removing one client's filter must leave the other matching
 * subscribers in place.
 */
package topictree;

import app.config.ConfigReader;
import buckets.BucketCoordinator;
import channel.Channel2;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import items.PublishItem;
import metrics.MetricsHolder;
import mqtt.Qos;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import scope.ClientScope;
import subscription.Subscription;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A lone node: subscriptions added through the service are found for a matching topic, and are
 * gone after an unsubscribe.
 */
class TopicTreeServiceTest {

    private TopicTreeService service;

    @BeforeEach
    void setUp() {
        final Properties properties = new Properties();
        properties.setProperty("topic-tree.distribution-level", "1");
        final ConfigReader config = new ConfigReader(properties);
        final NodeIdentity identity = new NodeIdentity("node1");
        final ClientScope scope = new ClientScope(ImmutableList.of(identity.getId()));
        final ClusterConfigProvider clusterConfig = new ClusterConfigProvider(config);
        final Channel2 channel = new Channel2(identity, clusterConfig, () -> null, scope, scope);
        // The service shares the config, node identity, cluster config and scope with the Channel2
        // built above, so all of them describe the same single node.
        service = new TopicTreeService(scope, channel, clusterConfig, new MetricsHolder(new MetricRegistry()), config,
                () -> null, identity, new BucketCoordinator(config), scope, null);
    }

    @Test
    void subscriptionIsFoundForMatchingTopicsUntilRemoved() throws Exception {
        service.addSubscription("client-a", new Subscription("a/+/c", Qos.AT_LEAST_ONCE), (byte) 1, null).get(5, TimeUnit.SECONDS);
        service.addSubscription("client-b", new Subscription("a/#", Qos.AT_MOST_ONCE), (byte) 0, null).get(5, TimeUnit.SECONDS);
        service.addSubscription("client-c", new Subscription("a/b/d", Qos.AT_MOST_ONCE), (byte) 0, null).get(5, TimeUnit.SECONDS);

        // Topic a/b/c matches a/+/c, with + taking b, and a/#, but not a/b/d; topic a/b/d matches
        // a/# and the exact filter a/b/d.
        assertEquals(Set.of("client-a", "client-b"), subscribersOf("a/b/c"));
        assertEquals(Set.of("client-b", "client-c"), subscribersOf("a/b/d"));

        service.removeSubscription("client-a", "a/+/c", null).get(5, TimeUnit.SECONDS);
        assertEquals(Set.of("client-b"), subscribersOf("a/b/c"));
    }

    private Set<String> subscribersOf(final String topic) throws Exception {
        final Set<String> subscribers = new HashSet<>();
        // A topic can yield several PublishItems, so the union of their subscriber lists is
        // compared as a set; order, and which item holds a client, do not matter.
        for (final PublishItem item : service.getSubscribers(topic).get(5, TimeUnit.SECONDS).getItems()) {
            subscribers.addAll(item.getSubscribers());
        }
        return subscribers;
    }
}
