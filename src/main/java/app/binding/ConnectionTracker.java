/*
 * Turns the store's asynchronous connected flag into SessionData. Only when the flag is
 * Boolean.TRUE is the node looked up, through a synchronous getConnectedNode call; a false or null
 * flag gives a disconnected result with no node.
 */
package app.binding;

import annotations.NotNull;

import clientsession.SessionData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * Finds out from the session store whether a client is connected, and to which node.
 */
@LazySingleton
public class ConnectionTracker {

    private final ClientSessionStore sessionStore;

    @Inject
    public ConnectionTracker(final ClientSessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    @NotNull
    public ListenableFuture<SessionData> fetchSessionAsync(@NotNull final String clientId) {
        // directExecutor runs the mapping on the thread that completes the store's future, so
        // getConnectedNode runs on that thread too.
        return Futures.transform(sessionStore.isClientConnected(clientId),
                connected -> Boolean.TRUE.equals(connected)
                        ? new SessionData(true, sessionStore.getConnectedNode(clientId))
                        : new SessionData(false, null),
                MoreExecutors.directExecutor());
    }
}
