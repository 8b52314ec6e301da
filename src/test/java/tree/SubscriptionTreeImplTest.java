/*
 * Exercises SubscriptionTreeImpl directly across several behaviours. These are matching of exact,
 * + and # filters, a segment lookup that leaves out the root # entry, and duplicate adds with
 * removal keyed by share group. It also covers grouping shared subscribers into one PublishItem,
 * and the cleanup cycle where subscribers are taken in chunks and then removed or restored. The
 * subscribe helper adds each subscription at QoS 1 under an optional share group, and receivers
 * flattens the matched items into a set of client ids.
 */
package tree;

import com.codahale.metrics.Counter;
import com.google.common.collect.ImmutableSet;
import items.PublishItem;
import mqtt.Qos;
import org.junit.jupiter.api.Test;
import subscription.Subscription;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SubscriptionTreeImplTest {

    private final SubscriptionTreeImpl tree = new SubscriptionTreeImpl(16, 16, new Counter(), new Counter(), 1);

    private static Set<String> receivers(final ImmutableSet<PublishItem> items) {
        return items.stream().flatMap(i -> i.getSubscribers().stream()).collect(Collectors.toSet());
    }

    private void subscribe(final String client, final String filter, final String share) {
        tree.add(client, new Subscription(filter, Qos.AT_LEAST_ONCE), (byte) 1, share);
    }

    @Test
    void subscribe_then_match_with_wildcards_and_exact() {
        subscribe("plus", "a/+/c", null);
        subscribe("hash", "a/#", null);
        subscribe("exact", "a/b/c", null);
        subscribe("other", "x/y", null);
        subscribe("root", "#", null);

        assertEquals(Set.of("plus", "hash", "exact", "root"), receivers(tree.matchTopic("a/b/c", false)));
        assertEquals(Set.of("hash", "root"), receivers(tree.matchTopic("a/b", false)));
        assertEquals(Set.of("hash", "root"), receivers(tree.matchTopic("a", false)));
        assertEquals(Set.of("hash", "root"), receivers(tree.matchTopic("a/b/c/d", false)));
        // A topic starting with $ is matched by neither # nor any other filter here, so no one
        // receives it.
        assertEquals(Set.of(), receivers(tree.matchTopic("$SYS/x", false)));
        // "#" lies on every node, so a segment lookup leaves it to the local merge
        assertEquals(Set.of("plus", "hash", "exact"), receivers(tree.matchTopic("a/b/c", true)));
        // getTopicEntries for a/b/c returns only the root # subscriber, the one the segment lookup
        // above left out.
        assertEquals(Set.of("root"), receivers(tree.getTopicEntries("a/b/c")));
    }

    @Test
    void unsubscribe_removes_only_that_subscription() {
        subscribe("c1", "a/+", null);
        subscribe("c2", "a/+", null);
        assertTrue(tree.add("c3", new Subscription("a/+", Qos.AT_MOST_ONCE), (byte) 0, null));
        // A second add with the same client, filter, QoS and share returns false, so it is not
        // counted as a new subscription.
        assertFalse(tree.add("c3", new Subscription("a/+", Qos.AT_MOST_ONCE), (byte) 0, null));

        tree.remove("c1", "a/+", null);
        // c3 subscribed without a share group, so removing it under "group" finds nothing and c3
        // still receives a/b.
        tree.remove("c3", "a/+", "group");

        assertEquals(Set.of("c2", "c3"), receivers(tree.matchTopic("a/b", false)));
    }

    @Test
    void shared_group_is_one_item_with_its_members() {
        subscribe("m1", "s/+", "g");
        subscribe("m2", "s/+", "g");
        subscribe("solo", "s/+", null);

        final ImmutableSet<PublishItem> items = tree.matchTopic("s/1", false);
        final PublishItem group = items.stream().filter(i -> !i.isIndividual()).findFirst().orElseThrow();
        // The shared item's topic is the group name joined to the filter by a slash, and its
        // subscribers keep the order in which they were added.
        assertEquals("g/s/+", group.getTopic());
        assertEquals(List.of("m1", "m2"), group.getSubscribers());
        // Two items: one for group g holding m1 and m2, and one for the solo subscriber.
        assertEquals(2, items.size());
        assertEquals(ImmutableSet.of("m1", "m2"),
                tree.findSubscribers("s/1", item -> item.isShared()));
    }

    @Test
    void cleanup_drops_subscribers_without_live_session() {
        subscribe("dead", "t/1", null);
        subscribe("alive", "t/1", null);

        tree.cleanupTopics();
        // cleanupTopics marks both subscribers, and the first take returns them within the limit
        // of 10; a second take is empty because they were already handed out.
        final Set<String> chunk = tree.takeTopicsToClean(10);
        assertEquals(Set.of("dead", "alive"), chunk);
        assertTrue(tree.takeTopicsToClean(10).isEmpty());

        tree.removeTopics(Set.of("dead"));
        // dead is removed and alive restored, so only alive still matches t/1.
        tree.restoreTopics(Set.of("alive"));

        assertEquals(Set.of("alive"), receivers(tree.matchTopic("t/1", false)));
    }
}
