/*
 * Starts two nodes in @BeforeAll, shared by both tests, with one cluster name and one member list,
 * and waits until they see each other. ask sends a request from the first node to the second and
 * turns the outcome into a status. Success gives OK, a ClusterException gives the status it
 * carries, and any other failure or a timeout propagates. The second test puts a throwing handler
 * into the second node's receiver map, and that change stays for the rest of the class.
 */
package app.dispatch;

import app.TestNodes;
import app.export.BackupListRequest;
import app.ext.ClientConnectedRequest;
import app.holder.AttributeStoreRequest;
import app.keyindex.CompoundKey;
import app.keyindex.PrimaryKey;
import app.kind.ClusterState;
import app.license.request.LicenseCheckRequest;
import app.message.request.MessageRequest;
import app.snapshot.RetainedMessageGetRequest;
import app.tag.ClusterStateRequest;
import app.topictree.TopicTreeAddRequest;
import app.tracing.TraceFileListRequest;
import channel.Channel2;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.BroadcastMode;
import exceptions.ClusterException;
import messaging.MessageStatus;
import mqtt.Qos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import parameters.ExtensionMessageOptionsImpl;
import publish.PublishFactory;
import qualifiers.Qualifier;
import queue.PollAndTransformRequest;
import queue.QueueAddRequest;
import request.Request;
import scope.ClientScope;
import subscription.Subscription;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Two nodes on loopback built as the node's start builds them: a request of each family sent from
 * one node is answered by the other's handler through the RequestDispatcher over the provider
 * registry; a request with no handler, or whose handler throws, is answered FAILED.
 */
class RequestDispatcherTest {

    /**
     * These ports must match the cluster ports passed to TestNodes.node below.
     */
    private static final String MEMBERS = "127.0.0.1[19400],127.0.0.1[19401]";

    @TempDir
    static File dataDir;
    private static Injector first;
    private static Injector second;

    @BeforeAll
    static void start() throws Exception {
        first = TestNodes.node(new File(dataDir, "19400"), "dispatch-test", 19400, MEMBERS);
        second = TestNodes.node(new File(dataDir, "19401"), "dispatch-test", 19401, MEMBERS);
        TestNodes.awaitNodes(first, 2);
        // Fails at once with a message if discovery did not complete, instead of letting each
        // request time out.
        assertEquals(2, channel(first).getNodes().size(), "the nodes did not find each other");
    }

    private static Channel2 channel(final Injector node) {
        return node.getInstance(Channel2.class);
    }

    @AfterAll
    static void stop() {
        TestNodes.disconnect(second, first);
    }

    /**
     * The status the second node answers the request with.
     */
    private static MessageStatus ask(final Request request) throws Exception {
        try {
            // Object.class accepts any answer body, because only the status matters. A timeout
            // raises TimeoutException, which is not caught below.
            channel(first).send(request, channel(second).getLocalNodeId(), Object.class).map(answer -> answer)
                    .get(20, TimeUnit.SECONDS);
            return MessageStatus.OK;
        } catch (final ExecutionException e) {
            // A ClusterException carries the status the remote side answered with, for example
            // FAILED.
            if (e.getCause() instanceof ClusterException) {
                return ((ClusterException) e.getCause()).getStatus();
            }
            throw e;
        }
    }

    @Test
    void a_request_of_each_family_is_answered_by_the_other_nodes_handler() throws Exception {
        // a client id the second node owns, so that the owner's handlers serve it
        final ClientScope owners = second.getInstance(Key.get(ClientScope.class, Qualifier.class));
        String client = "client";
        // Tries "client", then "client-0", "client-1" and so on, with no upper bound, until the
        // second node's ring names the second node as owner.
        for (int i = 0; !channel(second).getLocalNodeId().equals(owners.getOwner(client)); i++) {
            client = "client-" + i;
        }
        // One request per family; the chosen client id keys the attribute, connection, queue and
        // topic-tree requests, so they reach the owner's handlers.
        final List<Request> requests = List.of(
                new ClusterStateRequest(ClusterState.RUNNING),
                new LicenseCheckRequest(),
                new AttributeStoreRequest(new CompoundKey(new PrimaryKey(false, client), "name"), new byte[]{1}),
                new ClientConnectedRequest(true, client, channel(first).getLocalNodeId(), System.currentTimeMillis(), null),
                new QueueAddRequest(client, false, new PublishFactory.PublishBuilder().topic("a/b")
                        .payload(new byte[]{1}).withQos(Qos.fromNumber(1)).build(), false, false),
                new TopicTreeAddRequest(client, new Subscription("a/b", Qos.fromNumber(1)), client, (byte) 1, null),
                new RetainedMessageGetRequest(System.currentTimeMillis(), "a/b"),
                BackupListRequest.INSTANCE,
                new TraceFileListRequest("recordings", "rec"),
                new MessageRequest("ping", new ExtensionMessageOptionsImpl(BroadcastMode.ALL, Map.of()),
                        "x".getBytes(StandardCharsets.UTF_8)));
        for (final Request request : requests) {
            // The request name is the assertion message, so a failure names the family that was
            // not answered OK.
            assertEquals(MessageStatus.OK, ask(request), request.getRequestName());
        }
    }

    @Test
    void unregistered_and_throwing_requests_are_answered_failed() throws Exception {
        // a request class of the node that the registry does not name
        assertEquals(MessageStatus.FAILED, ask(new PollAndTransformRequest("queue", 1)));

        // Writes straight into the dispatcher's receiver map; the cast gives the throwing lambda
        // its target type.
        second.getInstance(RequestDispatcher.class).getReceivers().put(PollAndTransformRequest.class,
                (RequestHandler<PollAndTransformRequest>) (request, response, sender) -> {
                    throw new IllegalStateException("handler fails");
                });
        // Same request as before, now reaching a handler; the exception it throws must still come
        // back as FAILED, not as an unanswered request.
        assertEquals(MessageStatus.FAILED, ask(new PollAndTransformRequest("queue", 1)));
    }
}
