/*
 * Receives the client ids returned by a version check for one node. On success it disconnects
 * those that the scope resolves to the local node, running the work as a task on the bucket
 * executor. Completion goes through the shared resultFuture: a null set or a suspected node
 * completes it with null, any other failure fails it, and otherwise it follows the bucket task's
 * future. The sessions map supplies each client's clock for the disconnect call and is only read.
 */
package cluster.sessions;

import annotations.NotNull;
import annotations.Nullable;

import app.binding.ClientSessionStore;

import futures.FutureUtils;

import clock.VectorClock;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.Set;

import scope.ClientScope;

import org.jgroups.SuspectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import buckets.BucketCoordinator;
import buckets.BucketExecutor;

public class ClientHealthCheckCallback implements FutureCallback<Set<String>> {

    private static final Logger LOG = LoggerFactory.getLogger(ClientHealthCheckCallback.class);

    @NotNull
    private final String nodeId;

    @NotNull
    private final Map<String, VectorClock> sessions;

    @NotNull
    private final ClientSessionStore sessionStore;

    @NotNull
    private final SettableFuture<Void> resultFuture;

    /**
     * Used as the bucket number passed to executeOnBucket.
     */
    private final int attempt;

    @NotNull
    private final BucketExecutor executor;

    @NotNull
    private final ClientScope nodeResolver;

    @NotNull
    private final String localNodeId;

    public ClientHealthCheckCallback(@NotNull String nodeId, @NotNull Map<String, VectorClock> sessions, @NotNull ClientSessionStore sessionStore,
                                     @NotNull SettableFuture<Void> resultFuture, int attempt, @NotNull BucketExecutor executor,
                                     @NotNull ClientScope nodeResolver, @NotNull String localNodeId) {
        this.nodeId = nodeId;
        this.sessions = sessions;
        this.sessionStore = sessionStore;
        this.resultFuture = resultFuture;
        this.attempt = attempt;
        this.executor = executor;
        this.nodeResolver = nodeResolver;
        this.localNodeId = localNodeId;
    }

    @Override
    public void onSuccess(@Nullable Set<String> filteredClientIds) {
        checkClientHealth(filteredClientIds);
    }

    /**
     * Also callable directly, without going through the future callback.
     */
    public void checkClientHealth(@Nullable Set<String> filteredClientIds) {
        if (filteredClientIds == null) {
            // A null result leaves nothing to check, so the future completes successfully at once.
            resultFuture.set(null);
        } else {
            ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            ListenableFuture<Void> checkFuture = executor.executeOnBucket(attempt, new BucketCoordinator.BucketTask<Void>() {
                @NotNull
                @Override
                public Void doTask(int bucket, @NotNull ImmutableList<Integer> assignments, int version) {
                    for (String clientId : filteredClientIds) {
                        // Only clients whose resolved owner equals the local node id are
                        // disconnected; all others are skipped.
                        String clientNode = nodeResolver.resolveOwner(clientId, false);
                        if (localNodeId.equals(clientNode)) {
                            // Null when the client id has no entry in sessions; the value is
                            // passed on as it is.
                            VectorClock session = sessions.get(clientId);
                            // Every client disconnected here gets the flag true and
                            // Long.MAX_VALUE.
                            sessionStore.disconnectClient(clientId, nodeId, true, Long.MAX_VALUE, session);
                        }
                    }
                    return null;
                }
            });

            // resultFuture follows the bucket task: a task failure fails it through
            // transformAsync, otherwise it completes with the merge of builder's contents.
            resultFuture.setFuture(Futures.transformAsync(checkFuture, (result) -> FutureUtils.mergeAll(builder.build()), MoreExecutors.directExecutor()));
        }
    }

    @Override
    public void onFailure(@NotNull Throwable t) {
        // An unreachable node is not treated as an error: the check is skipped and the future
        // completes with null, so a merged wait over several nodes is not failed by it.
        if (t instanceof SuspectedException) {
            LOG.trace("Postponing health-check for connected clients because node {} is unreachable", nodeId);
            resultFuture.set(null);
        } else {
            resultFuture.setException(t);
        }
    }
}
