package app.binding;

import annotations.NotNull;

import app.ext.ClientSessionRemoveRequest;
import app.ext.ClientSessionReplicationRequest;
import app.ext.SessionsExistRequest;
import app.sync.model.ClientSessionSyncRequest;

import channel.Channel2;

import clientsession.AttributeValue;

import clock.VectorClock;

import cluster.dispatch.ClusterConfigProvider;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import persistence.api.SessionStore;

import qualifiers.Qualifier;

import scope.ClientScope;

import storage.BaseAttributeStore;

import java.util.Set;
import java.util.concurrent.Executor;

import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The cluster side of the client sessions: hands a session on to the replicas of its client id and
 * asks other nodes which sessions they still hold.
 */
@LazySingleton
public class ClientSessionPersistenceImpl extends BaseAttributeStore implements ClientSessionPersistence {

    @NotNull
    private final Channel2 channel;

    @NotNull
    private final Provider<SessionStore> sessionStore;

    @Inject
    public ClientSessionPersistenceImpl(final @Qualifier @NotNull ClientScope clientScope,
                                        final @NotNull Channel2 channel,
                                        final @NotNull ClusterConfigProvider clusterConfigProvider,
                                        final @NotNull Provider<SessionStore> sessionStore) {
        super(clientScope, channel, clusterConfigProvider.getClusterConfig().getReplicationFactor());
        this.channel = channel;
        this.sessionStore = sessionStore;
    }

    /**
     * Sends the session with its timestamp and version to every replica of the client id.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> sendSubscriptionUpdates(final @NotNull String clientId, final @NotNull AttributeValue session,
                                                          final long timestamp, final @NotNull VectorClock version) {
        return replicate(new ClientSessionReplicationRequest(clientId, session, timestamp, version), directExecutor());
    }

    /**
     * Drops the client's session on every replica of the client id (a {@link ClientSessionRemoveRequest}), before it
     * is sent to them again.
     */
    @Override
    public void resetClient(final @NotNull String clientId) {
        sendToReplicas(new ClientSessionRemoveRequest(clientId));
    }

    /**
     * Sends the client's session as stored on this node, with the given timestamp, to the node
     * (a {@link ClientSessionSyncRequest}, which the node stores).
     */
    @Override
    @NotNull
    public ListenableFuture<Void> sendSessionUpdate(final @NotNull String clientId, final @NotNull String nodeId, final long timestamp) {
        final AttributeValue session = sessionStore.get().find(clientId);
        if (session == null) {
            return Futures.immediateFuture(null);
        }
        return channel.send(new ClientSessionSyncRequest(timestamp, clientId, session), nodeId, Object.class).map(ignored -> null);
    }

    /**
     * The client ids of the given ones whose session the node no longer holds.
     */
    @Override
    @NotNull
    @SuppressWarnings("unchecked")
    public ListenableFuture<Set<String>> filterClientsByVersion(final @NotNull String nodeId, final @NotNull Set<String> clientIds) {
        final ImmutableSet<String> asked = ImmutableSet.copyOf(clientIds);
        return channel.send(new SessionsExistRequest(asked), nodeId, Set.class)
                .map(existing -> ImmutableSet.copyOf(Sets.difference(asked, (Set<String>) existing)));
    }

    @NotNull
    private static Executor directExecutor() {
        return MoreExecutors.directExecutor();
    }
}
