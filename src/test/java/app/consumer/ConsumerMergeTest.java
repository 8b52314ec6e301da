package app.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.TestNodes;
import app.kind.ClusterState;
import app.kind.ClusterStateNotifier;
import app.kind.NodeTransition;
import app.tag.ClusterStateRequest;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import channel.Channel2;
import cluster.dispatch.NodeIdentity;
import com.google.inject.Injector;
import com.google.inject.Key;
import org.jgroups.Address;
import org.jgroups.View;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import qualifiers.Qualifier;
import scope.ClientScope;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * A node with a consumer merges back after a split: while it is off its ring of running nodes (as ClusterManager.merge
 * takes it off) and the other node is too (as the split took it off), the other node tells it that it runs, as the
 * larger side of a merge does. The consumer's queue set is rebuilt on the empty ring, and no state listener fails.
 */
class ConsumerMergeTest {

    private static final String MEMBERS = "127.0.0.1[28201],127.0.0.1[28202]";

    @Test
    void the_running_state_of_the_other_side_during_a_merge_fails_no_listener(@TempDir final File dataDir) throws Exception {
        final Injector first = TestNodes.node(new File(dataDir, "first"), "consumer-merge", 28201, MEMBERS);
        final Injector second = TestNodes.node(new File(dataDir, "second"), "consumer-merge", 28202, MEMBERS);
        final ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(ClusterStateNotifier.class)).addAppender(log);
        try {
            TestNodes.awaitNodes(first, 2);
            final String local = second.getInstance(NodeIdentity.class).getNodeId();
            final String other = first.getInstance(NodeIdentity.class).getNodeId();
            second.getInstance(PollingSubscriptionHandler.class).subscribe("merge-consumer", "merge/#").get(10, TimeUnit.SECONDS);

            // the split: the second node sees a view of its own, then goes off its ring for the merge
            final ClusterStateNotifier states = second.getInstance(ClusterStateNotifier.class);
            final Address secondAddress = second.getInstance(Channel2.class).getAddress(local);
            final long viewId = second.getInstance(Channel2.class).getJChannel().getView().getViewId().getId();
            second.getInstance(NodeTransition.class).viewAccepted(new View(secondAddress, viewId + 1, List.of(secondAddress)));
            for (int i = 0; i < 200 && states.getState(other) != null; i++) {
                Thread.sleep(50);
            }
            second.getInstance(Key.get(ClientScope.class, Qualifier.class)).close(local);

            first.getInstance(Channel2.class).send(new ClusterStateRequest(ClusterState.RUNNING), local, Object.class).map(answer -> answer)
                    .get(10, TimeUnit.SECONDS);
            for (int i = 0; i < 200 && states.getState(other) != ClusterState.RUNNING; i++) {
                Thread.sleep(50);
            }
            assertEquals(ClusterState.RUNNING, states.getState(other));
            assertEquals(List.of(), log.list.stream().filter(event -> event.getLevel() == Level.ERROR)
                    .map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList()));
        } finally {
            ((Logger) LoggerFactory.getLogger(ClusterStateNotifier.class)).detachAppender(log);
            TestNodes.disconnect(second, first);
        }
    }
}
