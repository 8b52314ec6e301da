/*
 * Starts a single node, opens a node on its client scope that is not a cluster member, and picks a
 * client whose replica is that node. It then queues a message so that the replication has to fail,
 * and captures the FutureUtils logger to confirm that the failure was logged but not at ERROR
 * level. The logger's appender and level are restored in finally.
 */
package app.clientqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.TestNodes;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.inject.Injector;
import com.google.inject.Key;
import futures.FutureUtils;
import mqtt.Qos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import publish.PublishFactory;
import qualifiers.Qualifier;
import scope.ClientScope;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * A message is queued while its replica has left the cluster but is still on the ring, as when a frozen node is
 * suspected: the failed replication, whose result nobody awaits, is no error.
 */
class ReplicaLeftTest {

    @Test
    void a_replication_to_a_node_that_left_logs_no_error(@TempDir final File dataDir) throws Exception {
        final Injector node = TestNodes.node(dataDir, "replica-left", 25301, "127.0.0.1[25301]");
        // The cast to logback's Logger is needed to attach an appender and set a level.
        final Logger futures = (Logger) LoggerFactory.getLogger(FutureUtils.class);
        final ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        // DEBUG makes the logger record lower-level events too, so the failed replication leaves a
        // record whatever level it is logged at.
        futures.setLevel(Level.DEBUG);
        futures.addAppender(log);
        try {
            final ClientScope scope = node.getInstance(Key.get(ClientScope.class, Qualifier.class));
            // Opening left-node puts it on the ring without it being a member, so replication to
            // it cannot succeed.
            scope.open("left-node");
            String clientId = "client";
            // Tries client, client-0 and so on until left-node is among the one replica the scope
            // picks.
            for (int i = 0; !scope.getReplicas(clientId, 1).contains("left-node"); i++) {
                clientId = "client-" + i;
            }

            node.getInstance(ClientQueueService.class).scheduleInsert(clientId, false, new PublishFactory.PublishBuilder()
                    .messageId(1).clientId("sender").topic("t/left").qos(Qos.AT_LEAST_ONCE).payload(new byte[]{1}).build())
                    .get(10, TimeUnit.SECONDS);
            // Replication is not awaited by the insert, so the test waits up to 10 seconds for any
            // log event.
            for (int i = 0; i < 200 && log.list.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // A non-empty log shows that the failure was reached, so the empty ERROR list below
            // means something.
            assertFalse(log.list.isEmpty());
            assertEquals(List.of(), log.list.stream().filter(event -> event.getLevel() == Level.ERROR)
                    .map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList()));
        } finally {
            futures.detachAppender(log);
            // A null level makes the logger take its level from its parent again.
            futures.setLevel(null);
            TestNodes.disconnect(node);
        }
    }
}
