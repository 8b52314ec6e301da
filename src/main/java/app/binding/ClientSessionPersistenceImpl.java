package app.binding;

import annotations.NotNull;

import app.ext.ClientSessionReplicationRequest;
import app.ext.SessionsExistRequest;

import channel.Channel2;

import clientsession.AttributeValue;

import clock.VectorClock;

import cluster.dispatch.ClusterConfigProvider;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import qualifiers.Qualifier;

import scope.ClientScope;

import storage.BaseAttributeStore;

import java.util.Set;
import java.util.concurrent.Executor;

import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

/**
 * The cluster side of the client sessions: hands a session on to the replicas of its client id and
 * asks other nodes which sessions they still hold.
 */
@LazySingleton
public class ClientSessionPersistenceImpl extends BaseAttributeStore implements ClientSessionPersistence {

    @NotNull
    private final Channel2 channel;

    @Inject
    public ClientSessionPersistenceImpl(final @Qualifier @NotNull ClientScope clientScope,
                                        final @NotNull Channel2 channel,
                                        final @NotNull ClusterConfigProvider clusterConfigProvider) {
        super(clientScope, channel, clusterConfigProvider.getClusterConfig().getReplicationFactor());
        this.channel = channel;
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
