/*
 * Handles per-bucket maps of loaded session holders. It keeps only holders whose stored value is
 * connected and groups their clocks by that value's node id. For each node it starts a version
 * check whose result feeds a ClientHealthCheckCallback, and all those callbacks share this
 * callback's resultFuture. A null result, or one with no connected sessions, completes the future
 * with null; a load failure fails it.
 */
package cluster.sessions;

import annotations.NotNull;
import annotations.Nullable;

import app.binding.ClientSessionPersistence;
import app.binding.ClientSessionStore;

import clientsession.AttributeValue;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cluster.dispatch.NodeIdentity;

import scope.ClientScope;

import clock.VectorClock;

import buckets.BucketExecutor;

public class SessionsLoadedCallback implements FutureCallback<List<Map<String, SessionHolder>>> {

    @NotNull
    private final SettableFuture<Void> resultFuture;

    @NotNull
    private final ClientSessionPersistence subscriptionStore;

    @NotNull
    private final ClientSessionStore sessionStore;

    /**
     * Passed as the attempt value, which is the bucket the disconnect task runs on.
     */
    @NotNull
    private final Integer nodeIndex;

    @NotNull
    private final BucketExecutor executor;

    @NotNull
    private final ClientScope nodeResolver;

    @NotNull
    private final NodeIdentity sessionConfig;

    public SessionsLoadedCallback(@NotNull SettableFuture<Void> resultFuture, @NotNull ClientSessionPersistence subscriptionStore,
                                  @NotNull ClientSessionStore sessionStore, @NotNull Integer nodeIndex,
                                  @NotNull BucketExecutor executor, @NotNull ClientScope nodeResolver, @NotNull NodeIdentity sessionConfig) {
        this.resultFuture = resultFuture;
        this.subscriptionStore = subscriptionStore;
        this.sessionStore = sessionStore;
        this.nodeIndex = nodeIndex;
        this.executor = executor;
        this.nodeResolver = nodeResolver;
        this.sessionConfig = sessionConfig;
    }

    @Override
    public void onSuccess(@Nullable List<Map<String, SessionHolder>> result) {
        handleLoaded(result);
    }

    @Override
    public void onFailure(@NotNull Throwable t) {
        resultFuture.setException(t);
    }


    public void handleLoaded(@Nullable List<Map<String, SessionHolder>> result) {
        // A null list means nothing was loaded: success without any checks.
        if (result == null) {
            resultFuture.set(null);
            return;
        }

        Map<String, Map<String, VectorClock>> filteredClientIds = filterByDeliveredMessages(result);
        // No connected sessions anywhere, so no checks are started.
        if (filteredClientIds.isEmpty()) {
            resultFuture.set(null);
            return;
        }

        for (Map.Entry<String, Map<String, VectorClock>> entry : filteredClientIds.entrySet()) {
            String nodeId = entry.getKey();
            Map<String, VectorClock> sessionsMap = entry.getValue();

            ListenableFuture<Set<String>> versionCheckFuture = subscriptionStore.filterClientsByVersion(nodeId, sessionsMap.keySet());
            // Every node's callback gets the same resultFuture; a SettableFuture accepts only its
            // first completion, so later set or setFuture calls from other nodes do not change it.
            Futures.addCallback(versionCheckFuture, new ClientHealthCheckCallback(nodeId, sessionsMap, sessionStore, resultFuture, nodeIndex, executor, nodeResolver,
                    sessionConfig.getNodeId()), MoreExecutors.directExecutor());

        }
    }

    @NotNull
    private Map<String, Map<String, VectorClock>> filterByDeliveredMessages(@NotNull List<Map<String, SessionHolder>> mapResults) {
        Map<String, Map<String, VectorClock>> result = new HashMap<>();

        for (Map<String, SessionHolder> mapResult : mapResults) {
            // Null and empty per-bucket maps are skipped.
            if (mapResult != null && !mapResult.isEmpty()) {
                for (Map.Entry<String, SessionHolder> listResult : mapResult.entrySet()) {
                    SessionHolder holder = listResult.getValue();
                    AttributeValue clientSession = holder.getClientSession();
                    if (clientSession != null && clientSession.isConnected()) {
                        // The grouping key is the stored value's node id.
                        String clientId = clientSession.getNodeId();
                        Map<String, VectorClock> sessions = result.computeIfAbsent(clientId, (key) -> new HashMap<>());
                        // A client id repeated under the same node keeps the clock of the last
                        // holder seen.
                        sessions.put(holder.getClientId(), holder.getSession());
                    }
                }
            }
        }
        return result;
    }
}
