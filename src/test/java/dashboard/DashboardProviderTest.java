/*
 * Runs DashboardProvider.DashboardCollector three times over two nodes whose answers come from a
 * Channel2 subclass instead of the network. A NodeSummaryType request gets a summary carrying the
 * asked node's id; any other request gets that node's attention entries from a map. The first run
 * checks the merged, sorted entries, the summaries and one update event. The second checks that a
 * repeat run keeps the list stable. The third, after node2 leaves the scope, checks that its data
 * goes.
 */
package dashboard;

import app.config.ConfigReader;
import app.license.MessageSink;
import app.license.NodeDataProvider;
import app.node.NodeSummaryType;

import channel.Channel2;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import events.DashboardUpdate;
import events.EventBus;

import model.AttentionEntry;
import model.AttentionType;
import model.Severity;

import nodes.NodePage;

import org.junit.jupiter.api.Test;

import request.Request;
import request.RequestFuture;

import scope.ClientScope;

import status.NodeStatus;

import statusprovider.NodeStatusProvider;

import summary.NodeSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The dashboard collects every node's summary and attention entries over the cluster channel and
 * merges the entries.
 */
class DashboardProviderTest {

    /**
     * The licence pages of the nodes: none.
     */
    private static final NodeDataProvider NODE_DATA = new NodeDataProvider() {
        @Override
        public ListenableFuture<Map<String, NodePage>> fetchAll() {
            // Completes at once with no pages.
            return Futures.immediateFuture(Map.of());
        }

        @Override
        public ListenableFuture<Void> checkLimits(final int value, final int limit, final int warningLimit) {
            return Futures.immediateFuture(null);
        }

        @Override
        public void sendMessage(final NodeStatus node, final MessageSink sink) {
        }

        @Override
        public void reportWarning() {
        }
    };

    private static AttentionEntry entry(final long timestamp, final String message) {
        // Every entry has the same severity and type, so only time and message tell them apart.
        return new AttentionEntry(timestamp, message, Severity.WARN, AttentionType.CONNECTION_LIMIT);
    }

    @Test
    @SuppressWarnings("unchecked")
    void entriesOfTwoNodesAreMergedSortedAndDroppedWithTheirNode() {
        final Map<String, List<AttentionEntry>> answers = new HashMap<>();
        // "shared" is reported at 100 by node1 and at 200 by node2; merged by message it keeps 200
        // and sorts between "only node1" at 300 and "only node2" at 50.
        answers.put("node1", List.of(entry(100, "shared"), entry(300, "only node1")));
        answers.put("node2", List.of(entry(200, "shared"), entry(50, "only node2")));
        final ClientScope nodes = new ClientScope(List.of("node1", "node2"));
        final Channel2 channel = new Channel2(new NodeIdentity("node1"),
                new ClusterConfigProvider(new ConfigReader(new Properties())), () -> null, nodes, nodes) {
            @Override
            public <S, Q extends Request> RequestFuture<S, Q> send(final Q request, final String node, final Class<S> type) {
                final Object answer;
                if (request instanceof NodeSummaryType) {
                    final NodeSummary summary = new NodeSummary(10, 1000, 2);
                    summary.setNodeId(node);
                    answer = summary;
                } else {
                    answer = answers.get(node);
                }
                // Wraps an already completed future, so each answer is ready without waiting.
                return new RequestFuture<>(Futures.immediateFuture((S) answer), node, this, request, 1000, null, null);
            }
        };
        final EventBus eventBus = new EventBus();
        final AtomicInteger updates = new AtomicInteger();
        eventBus.register(new Object() {
            @Subscribe
            public void onUpdate(final DashboardUpdate update) {
                updates.incrementAndGet();
            }
        });
        final Map<String, NodeSummary> summaries = new ConcurrentHashMap<>();
        final ArrayList<AttentionEntry> entries = new ArrayList<>();
        final DashboardProvider.DashboardCollector collector = new DashboardProvider.DashboardCollector(
                summaries, entries, new ArrayList<>(), new HashMap<>(), nodes, channel,
                NODE_DATA, eventBus, new NodeStatusProvider());

        collector.run();

        // One entry per message, the newest first.
        assertEquals(List.of("only node1", "shared", "only node2"), messages(entries));
        assertEquals(Set.of("node1", "node2"), summaries.keySet());
        assertEquals(1, updates.get());

        // A known entry that both nodes report keeps the later time.
        collector.run();
        assertEquals(List.of("only node1", "shared", "only node2"), messages(entries));
        // The shared entry still carries node2's 200, not node1's 100.
        assertEquals(200, entries.get(1).getTimestamp());

        nodes.close("node2");
        collector.run();

        // node2's own entry is dropped while "shared" stays, because node1 still reports it;
        // node2's summary goes too.
        assertEquals(List.of("only node1", "shared"), messages(entries));
        assertEquals(Set.of("node1"), summaries.keySet());
    }

    private static List<String> messages(final List<AttentionEntry> entries) {
        return entries.stream().map(AttentionEntry::getMessage).collect(Collectors.toList());
    }
}
