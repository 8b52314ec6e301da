/*
 * Runs one CleanupSessionsTask with the session store, persistence and client-session store
 * replaced by JDK proxies. Every proxy call is logged, name plus arguments, into one shared list,
 * so the order of calls across all three is checked. Each proxy returns its fixed answer for every
 * method. The clock map is real, so the test can see which clocks the task drops.
 */
package cluster.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.binding.ClientSessionPersistence;
import app.binding.ClientSessionStore;
import buckets.BucketExecutor;
import buckets.KeyClockMap;
import clientsession.AttributeValue;
import clock.VectorClock;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import common.Versioned;
import org.junit.jupiter.api.Test;
import persistence.api.ClientSubscription;
import persistence.api.RetainedState;
import persistence.api.SessionStore;
import scope.ClientScope;
import storage.Serializer2;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The clean-up of one bucket after a merge: clocks of ids no longer held are dropped and the names of departed nodes
 * leave the remaining clocks, each stored session is reset on its replicas and sent again with a newer clock, and
 * clients recorded as connected to a node that no longer holds them are disconnected.
 */
class CleanupSessionsTaskTest {

    private final List<String> calls = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T recording(final Class<T> type, final Object answer) {
        // The same answer comes back whatever method is called, so each proxy stands for a single
        // return value.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + Arrays.asList(args));
            return answer;
        });
    }

    @Test
    void sessions_are_sent_again_and_lost_connections_disconnected() throws Exception {
        final AttributeValue session = new AttributeValue(true, "b", 0);
        // The snapshot's set holds "left" and its map holds "kept" with version fields 1 and 100;
        // that 100 reappears in the expected sendSubscriptionUpdates call.
        final RetainedState snapshot = new RetainedState(Set.of("left"), Map.of("kept", new Versioned<>(session, 1, 100L)),
                List.of(new ClientSubscription("kept", "b")));
        final SessionStore store = recording(SessionStore.class, snapshot);
        final ClientSessionPersistence persistence = recording(ClientSessionPersistence.class, Futures.immediateFuture(Set.of("kept")));
        final ClientSessionStore sessions = recording(ClientSessionStore.class, Futures.immediateFuture(null));
        final KeyClockMap<String> clocks = new KeyClockMap<>(new Serializer2());
        // The clock of "kept" names only node "gone", which is in the departed list; with "gone"
        // dropped and the local node "a" counted, the expected sent clock is {a=1}.
        clocks.put("left", new VectorClock(Map.of("a", 3L), 0));
        clocks.put("kept", new VectorClock(Map.of("gone", 2L), 0));
        final SettableFuture<Void> result = SettableFuture.create();

        new CleanupSessionsTask(0, List.of("gone"), store, persistence, sessions, clocks, 1, new ClientScope(ImmutableList.of("a")), "a",
                result, 0, new BucketExecutor(1, MoreExecutors.newDirectExecutorService())).doTask(0, ImmutableList.of(0), 0);
        result.get(10, TimeUnit.SECONDS);

        final VectorClock sent = new VectorClock(Map.of("a", 1L), 0);
        // The first recorded call is left out; the sent clock appears in both the resend and the
        // disconnect, whose node "b" comes from the stored session.
        assertEquals(List.of("resetClient[kept]", "sendSubscriptionUpdates[kept, " + session + ", 100, " + sent + "]",
                "filterClientsByVersion[b, [kept]]", "disconnectClient[kept, b, true, " + Long.MAX_VALUE + ", " + sent + "]"),
                calls.subList(1, calls.size()));
        // The clock of "left" has been taken out of the map.
        assertNull(clocks.get("left"));
    }
}
