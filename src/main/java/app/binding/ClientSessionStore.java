package app.binding;

import annotations.NotNull;
import annotations.Nullable;

import app.client.TopicSubscription;
import app.kind.BucketedCache;
import app.kind.ResultBuffer;
import app.ext.ClientSessionReplicationRequest;
import app.ext.FutureRequest;
import app.ext.SessionsExistRequest;
import app.row.BucketChunkResult;

import clientsession.AttributeValue;

import clock.VectorClock;

import common.AttributeScope;
import common.Versioned;

import cursor.BucketCursor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import extras.Extra;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cluster-wide store of client sessions ({@link AttributeValue} per client id): connect and
 * disconnect, replication between owner and replicas, lookups and the node a client lives on.
 */
public interface ClientSessionStore {

    /** The session expiry interval of a session that never expires (MQTT: 2^32 - 1 seconds). */
    long SESSION_EXPIRY_NEVER = 4294967295L;

    /* lifecycle of a session */

    @NotNull
    ListenableFuture<Void> clientConnected(@NotNull String clientId, boolean cleanStart, @NotNull String sessionId,
                                           long timestamp, @Nullable Extra connectionInfo);

    @NotNull
    ListenableFuture<Void> clientDisconnected(@NotNull String clientId, @NotNull String sessionId, long timestamp,
                                              long sessionExpiryInterval);

    @NotNull
    ListenableFuture<Void> disconnectClient(@NotNull String clientId, @NotNull String nodeId, boolean sendWill,
                                            long sessionExpiryInterval, @Nullable VectorClock version);

    @NotNull
    ListenableFuture<Void> removeSession(@NotNull String clientId);

    @NotNull
    ListenableFuture<Void> setTtl(@NotNull String clientId, long ttl);

    /* writes and replication */

    @NotNull
    ListenableFuture<Void> putSession(@NotNull String clientId, @NotNull AttributeValue session, long timestamp);

    @NotNull
    ListenableFuture<Void> putSession(@NotNull String clientId, @NotNull AttributeValue session, long timestamp,
                                      @Nullable VectorClock version);

    @NotNull
    ListenableFuture<Void> replicateSession(@NotNull String clientId, @NotNull AttributeValue session, long timestamp,
                                            @Nullable VectorClock version);

    /* reads */

    @NotNull
    ListenableFuture<AttributeValue> getSession(@NotNull String clientId, @Nullable VectorClock version);

    @NotNull
    ListenableFuture<AttributeValue> lookup(@NotNull String clientId);

    @NotNull
    ListenableFuture<Boolean> sessionExists(@NotNull String clientId);

    @NotNull
    ListenableFuture<Boolean> isClientConnected(@NotNull String clientId);

    @NotNull
    Set<String> checkConnectedClients(@NotNull Collection<String> clientIds);

    /**
     * The client ids of the request that have a session in this node's store.
     */
    @NotNull
    Set<String> checkSessionsExist(@NotNull SessionsExistRequest request);

    /**
     * Completes once the operations for the request's client that came before it are done.
     */
    @NotNull
    ListenableFuture<Void> process(@NotNull FutureRequest request);

    @NotNull
    ListenableFuture<Set<String>> getAllClients();

    @NotNull
    ListenableFuture<Set<String>> getConnectedClientIds();

    @NotNull
    ListenableFuture<SessionsChunk> getChunk(@NotNull ChunkCursor cursor);

    /**
     * Reads the next batch of every bucket of the cache not yet at its end, for the clients in the
     * scope, into the cache's value (client id to session with its stored timestamp).
     */
    @NotNull
    ListenableFuture<Void> readClientSessions(@NotNull AttributeScope scope,
                                              @NotNull BucketedCache<ImmutableMap<String, Versioned<AttributeValue>>> cache);

    /**
     * Reads the next batch of one bucket ({@code buffer.getCapacity()} is the bucket index) for the
     * clients in the scope, as replication requests, into the buffer's value.
     */
    @NotNull
    ListenableFuture<ResultBuffer<ImmutableSet<ClientSessionReplicationRequest>>> loadBatchSubscriptions(
            @NotNull AttributeScope scope, @NotNull ResultBuffer<ImmutableSet<ClientSessionReplicationRequest>> buffer);

    /**
     * Drops the sessions of the client ids that the cursor selects (those this node no longer holds).
     */
    @NotNull
    ListenableFuture<Void> loadBuckets(@NotNull BucketCursor cursor);

    /* subscriptions of a session */

    @NotNull
    ImmutableSet<TopicSubscription> lookupSession(@NotNull String sessionId);

    @NotNull
    Set<TopicSubscription> getSubscriptions(@NotNull String sessionId);

    @NotNull
    List<ListenableFuture<Set<TopicSubscription>>> getNodeFutures();

    @NotNull
    ListenableFuture<Map<String, Boolean>> checkActive(@NotNull Set<String> topics);

    /* where clients live */

    @NotNull
    String getNodeForClient(@NotNull String clientId);

    @NotNull
    String getConnectedNode(@NotNull String clientId);

    @NotNull
    Map<String, Set<String>> groupClientsByNode(@NotNull ImmutableSet<String> clientIds);

    /**
     * One chunk of the local sessions: per bucket, the sessions read and where to go on.
     */
    interface SessionsChunk {
        @NotNull
        Map<Integer, BucketChunkResult<Map<String, AttributeValue>>> getSessions();
    }
}
