package app.binding;

import annotations.NotNull3;
import annotations.Nullable3;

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

    @NotNull3
    ListenableFuture<Void> clientConnected(@NotNull3 String clientId, boolean cleanStart, @NotNull3 String sessionId,
                                           long timestamp, @Nullable3 Extra connectionInfo);

    @NotNull3
    ListenableFuture<Void> clientDisconnected(@NotNull3 String clientId, @NotNull3 String sessionId, long timestamp,
                                              long sessionExpiryInterval);

    @NotNull3
    ListenableFuture<Void> disconnectClient(@NotNull3 String clientId, @NotNull3 String nodeId, boolean sendWill,
                                            long sessionExpiryInterval, @Nullable3 VectorClock version);

    @NotNull3
    ListenableFuture<Void> removeSession(@NotNull3 String clientId);

    @NotNull3
    ListenableFuture<Void> setTtl(@NotNull3 String clientId, long ttl);

    /* writes and replication */

    @NotNull3
    ListenableFuture<Void> putSession(@NotNull3 String clientId, @NotNull3 AttributeValue session, long timestamp);

    @NotNull3
    ListenableFuture<Void> putSession(@NotNull3 String clientId, @NotNull3 AttributeValue session, long timestamp,
                                      @Nullable3 VectorClock version);

    @NotNull3
    ListenableFuture<Void> replicateSession(@NotNull3 String clientId, @NotNull3 AttributeValue session, long timestamp,
                                            @Nullable3 VectorClock version);

    /* reads */

    @NotNull3
    ListenableFuture<AttributeValue> getSession(@NotNull3 String clientId, @Nullable3 VectorClock version);

    @NotNull3
    ListenableFuture<AttributeValue> lookup(@NotNull3 String clientId);

    @NotNull3
    ListenableFuture<Boolean> sessionExists(@NotNull3 String clientId);

    @NotNull3
    ListenableFuture<Boolean> isClientConnected(@NotNull3 String clientId);

    @NotNull3
    Set<String> checkConnectedClients(@NotNull3 Collection<String> clientIds);

    /**
     * The client ids of the request that have a session in this node's store.
     */
    @NotNull3
    Set<String> checkSessionsExist(@NotNull3 SessionsExistRequest request);

    /**
     * Completes once the operations for the request's client that came before it are done.
     */
    @NotNull3
    ListenableFuture<Void> process(@NotNull3 FutureRequest request);

    @NotNull3
    ListenableFuture<Set<String>> getAllClients();

    @NotNull3
    ListenableFuture<Set<String>> getConnectedClientIds();

    @NotNull3
    ListenableFuture<SessionsChunk> getChunk(@NotNull3 ChunkCursor cursor);

    /**
     * Reads the next batch of every bucket of the cache not yet at its end, for the clients in the
     * scope, into the cache's value (client id to session with its stored timestamp).
     */
    @NotNull3
    ListenableFuture<Void> readClientSessions(@NotNull3 AttributeScope scope,
                                              @NotNull3 BucketedCache<ImmutableMap<String, Versioned<AttributeValue>>> cache);

    /**
     * Reads the next batch of one bucket ({@code buffer.getCapacity()} is the bucket index) for the
     * clients in the scope, as replication requests, into the buffer's value.
     */
    @NotNull3
    ListenableFuture<ResultBuffer<ImmutableSet<ClientSessionReplicationRequest>>> loadBatchSubscriptions(
            @NotNull3 AttributeScope scope, @NotNull3 ResultBuffer<ImmutableSet<ClientSessionReplicationRequest>> buffer);

    /**
     * Drops the sessions of the client ids that the cursor selects (those this node no longer holds).
     */
    @NotNull3
    ListenableFuture<Void> loadBuckets(@NotNull3 BucketCursor cursor);

    /* subscriptions of a session */

    @NotNull3
    ImmutableSet<TopicSubscription> lookupSession(@NotNull3 String sessionId);

    @NotNull3
    Set<TopicSubscription> getSubscriptions(@NotNull3 String sessionId);

    @NotNull3
    List<ListenableFuture<Set<TopicSubscription>>> getNodeFutures();

    @NotNull3
    ListenableFuture<Map<String, Boolean>> checkActive(@NotNull3 Set<String> topics);

    /* where clients live */

    @NotNull3
    String getNodeForClient(@NotNull3 String clientId);

    @NotNull3
    String getConnectedNode(@NotNull3 String clientId);

    @NotNull3
    Map<String, Set<String>> groupClientsByNode(@NotNull3 ImmutableSet<String> clientIds);

    /**
     * One chunk of the local sessions: per bucket, the sessions read and where to go on.
     */
    interface SessionsChunk {
        @NotNull3
        Map<Integer, BucketChunkResult<Map<String, AttributeValue>>> getSessions();
    }
}
