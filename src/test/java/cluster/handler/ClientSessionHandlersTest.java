/*
 * Calls the connect, disconnect and check handlers directly, without a cluster. Each handler gets
 * a RequestResponse that decodes replies with KryoCodec into a list. The first two tests use a
 * proxy store that records each call as the method name plus its arguments. The third uses a real
 * ClientSessionStoreImpl on a temporary data folder, closes it, and opens a second store on the
 * same folder to check what was kept. Ownership comes from a one-id ClientScope compared with the
 * handler's NodeIdentity.
 */
package cluster.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.ClientSessionStore;
import app.config.ConfigReader;
import app.ext.ClientConnectedRequest;
import app.ext.CheckClientConnectedRequest;
import app.ext.ClientDisconnectedRequest;
import app.ext.SessionsExistRequest;

import channel.KryoCodec;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;

import config.ConfigParams;

import cluster.sessions.ClientSessionStoreImpl;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import messaging.MessageStatus;
import messaging.RequestResponse;

import org.jgroups.Message;
import org.jgroups.blocks.Response;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scope.ClientScope;

import shutdown.ShutdownHookRegistry;

/**
 * Connect and disconnect go into the session store on the owner; a node that does not own the
 * client answers NOT_RESPONSIBLE and leaves the store alone.
 */
class ClientSessionHandlersTest {

    /**
     * Each entry is the method name followed by its arguments as printed by List.toString, for
     * example clientConnected[client, true, s1, 10, null].
     */
    private final List<String> storeCalls = new ArrayList<>();
    /**
     * Every store method answers with a future already completed with null, so handlers that wait
     * on the store carry on at once.
     */
    private final ClientSessionStore store = (ClientSessionStore) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{ClientSessionStore.class}, (proxy, method, args) -> {
                storeCalls.add(method.getName() + Arrays.asList(args));
                return Futures.immediateFuture(null);
            });
    private final ClusterConfigProvider config = new ClusterConfigProvider(new ConfigReader(new Properties()));

    /**
     * Both send overloads end in the byte-array one: a Message is unwrapped to its buffer, which
     * must hold a KryoCodec-encoded reply. Decoded replies are appended in call order.
     */
    private static RequestResponse response(final List<KryoCodec.Reply> replies) {
        return new RequestResponse(new Response() {
            @Override
            public void send(final Object reply, final boolean isException) {
                replies.add(KryoCodec.decodeReply((byte[]) reply));
            }

            @Override
            public void send(final Message reply, final boolean isException) {
                send(reply.getBuffer(), isException);
            }
        });
    }

    @Test
    void connect_and_disconnect_on_owner_reach_the_store() {
        final ClientScope scope = new ClientScope(ImmutableList.of("a"));
        final NodeIdentity identity = new NodeIdentity("a");
        final List<KryoCodec.Reply> replies = new ArrayList<>();

        // The sender is "b", not the owner "a", yet the store is reached. The next test, with the
        // same sender, shows that the scope and identity decide responsibility, not the sender.
        new ClientConnectedRequestHandler(store, scope, scope, identity, config)
                .handle(new ClientConnectedRequest(true, "client", "s1", 10L, null), response(replies), "b");
        new ClientDisconnectedRequestHandler(store, scope, scope, identity, config)
                .handle(new ClientDisconnectedRequest("client", "s1", 20L, 60L), response(replies), "b");

        // The store sees the request fields in its own order: for the connect, the clean flag
        // moves after the client id; for the disconnect, 20 is followed by 60.
        assertEquals(List.of("clientConnected[client, true, s1, 10, null]", "clientDisconnected[client, s1, 20, 60]"), storeCalls);
        assertEquals(2, replies.size());
        assertTrue(replies.stream().allMatch(reply -> reply.status == MessageStatus.OK));
    }

    @Test
    void connect_on_other_node_is_not_responsible() {
        final ClientScope scope = new ClientScope(ImmutableList.of("b"));
        final List<KryoCodec.Reply> replies = new ArrayList<>();

        // The scope is owned by "b" while this node's identity is "a". So this node is not the
        // owner: no store call is made, and the single reply carries NOT_RESPONSIBLE.
        new ClientConnectedRequestHandler(store, scope, scope, new NodeIdentity("a"), config)
                .handle(new ClientConnectedRequest(false, "client", "s1", 10L, null), response(replies), "b");

        // storeCalls is an instance field, and JUnit makes a new instance per test, so the calls
        // from the first test do not appear here.
        assertTrue(storeCalls.isEmpty());
        assertEquals(MessageStatus.NOT_RESPONSIBLE, replies.get(0).status);
    }

    @Test
    void session_store_keeps_connect_and_disconnect_across_a_restart(@TempDir final Path dataFolder) {
        final ClientScope scope = new ClientScope(ImmutableList.of("a"));
        final NodeIdentity identity = new NodeIdentity("a");
        final Properties settings = new Properties();
        settings.setProperty(ConfigParams.DATA_FOLDER, dataFolder.toString());
        final ConfigParams params = new ConfigParams(new ConfigReader(settings));
        // The store writes under DATA_FOLDER, the JUnit temporary folder, so the store reopened
        // below reads what this one wrote.
        final ClientSessionStoreImpl sessions = new ClientSessionStoreImpl(scope, null, config, identity, params, () -> null, new ShutdownHookRegistry());
        sessions.open();
        final List<KryoCodec.Reply> replies = new ArrayList<>();

        // The connect names node "a", this node, as the connection's node, so the later disconnect
        // from "b" does not match it.
        new ClientConnectedRequestHandler(sessions, scope, scope, identity, config)
                .handle(new ClientConnectedRequest(true, "client", "a", 10L, null), response(replies), "b");
        // This check gives reply index 1, which must be true: the client is connected right after
        // the connect.
        new CheckClientConnectedRequestHandler(sessions).handle(new CheckClientConnectedRequest("client"), response(replies), "b");
        // a disconnect from another node than the one holding the connection leaves the session connected
        sessions.clientDisconnected("client", "b", 15L, 0L);
        assertEquals(true, Futures.getUnchecked(sessions.isClientConnected("client")));
        // a new session that is not clean never expires while it is connected (a backup keeps it)
        Futures.getUnchecked(sessions.clientConnected("kept", false, "a", 12L, null));
        // The expected value is 2^32 − 1, the largest unsigned 32-bit number.
        assertEquals(4294967295L, Futures.getUnchecked(sessions.getSession("kept", null)).getSessionExpiry());
        // This disconnect names node "a", the connection's node, so it does end the connection and
        // stores the expiry 60 that the reopened store returns below.
        new ClientDisconnectedRequestHandler(sessions, scope, scope, identity, config)
                .handle(new ClientDisconnectedRequest("client", "a", 20L, 60L), response(replies), "b");
        new CheckClientConnectedRequestHandler(sessions).handle(new CheckClientConnectedRequest("client"), response(replies), "b");
        sessions.close();

        // The four replies, in order, are connect, check (true), disconnect and check (false). The
        // direct clientDisconnected and clientConnected calls bypass the handlers and add no
        // reply.
        assertEquals(4, replies.size());
        assertTrue(replies.stream().allMatch(reply -> reply.status == MessageStatus.OK));
        assertEquals(true, replies.get(1).result);
        assertEquals(false, replies.get(3).result);

        final ClientSessionStoreImpl reopened = new ClientSessionStoreImpl(scope, null, config, identity, params, () -> null, new ShutdownHookRegistry());
        reopened.open();
        try {
            // Of the two ids asked about, only the one stored before close is found: the session
            // survived the restart, and "other" never existed.
            assertEquals(java.util.Set.of("client"), reopened.checkSessionsExist(new SessionsExistRequest(java.util.Set.of("client", "other"))));
            assertEquals(60L, Futures.getUnchecked(reopened.getSession("client", null)).getSessionExpiry());
        } finally {
            reopened.close();
        }
    }
}
