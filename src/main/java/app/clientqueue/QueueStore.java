/*
 * Declares the cluster-side queue operations on top of AsyncEntryStore, with every method
 * returning a ListenableFuture<Void> that callers chain or wait on instead of getting a value.
 * Queues are addressed by a queue id plus a shared flag, or by a client id alone for the
 * per-client calls. Every method except enqueue, forwardAddAll and the two notify methods also
 * takes a VectorClock. Only updatePubrel has a body, and it delegates to applyAddPubrel.
 */
package app.clientqueue;

import annotations.NotNull;
import annotations.Nullable;

import clock.VectorClock;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.ListenableFuture;

import config.QueueConfig;

import publish.PublishMessage;

import java.util.List;

/**
 * The client and shared subscription queues as the cluster sees them: forwarding to the owner,
 * replication to the replicas and each replica's apply of a replicated change. The local
 * operations are those of {@link AsyncEntryStore}.
 */
public interface QueueStore extends AsyncEntryStore {

    @NotNull
    ListenableFuture<Void> enqueue(@NotNull String queueId, boolean shared, @NotNull PublishMessage publish, boolean encrypt, boolean forwarded);

    /**
     * Batch counterpart of enqueue that sends a list of publishes at once; unlike enqueue it has
     * no forwarded flag.
     */
    @NotNull
    ListenableFuture<Void> forwardAddAll(@NotNull String queueId, boolean shared, @NotNull List<PublishMessage> publishes, boolean encrypt);

    /**
     * Takes only a client id and no shared flag; the shared variant below takes a queue id
     * instead.
     */
    @NotNull
    ListenableFuture<Void> notifyPublishAvailable(@NotNull String clientId);

    @NotNull
    ListenableFuture<Void> notifySharedPublishAvailable(@NotNull String queueId);

    /**
     * The queueSize parameter is typed QueueConfig.Mode, and the encrypted flag and clock are
     * passed along with the single message.
     */
    @NotNull
    ListenableFuture<Void> replicateAdd(@NotNull String queueId, boolean shared, @NotNull PublishMessage message, long timeout, @NotNull QueueConfig.Mode queueSize, @NotNull VectorClock vectorClock, boolean encrypted);

    /**
     * Same parameters as replicateAdd, except that it takes a list of publishes in place of one
     * message.
     */
    @NotNull
    ListenableFuture<Void> replicateAddAll(@NotNull String queueId, boolean shared, @NotNull List<PublishMessage> publishes, long timeout, @NotNull QueueConfig.Mode queueSize, @NotNull VectorClock vectorClock, boolean encrypted);

    /**
     * Acknowledge and poll share one parameter list: packet ids as an ImmutableIntArray, unique
     * ids and QoS 0 ids as separate lists, and a nullable acknowledge string.
     */
    @NotNull
    ListenableFuture<Void> replicateAcknowledge(@NotNull String queueId, boolean shared, @NotNull ImmutableIntArray packetIds, @NotNull ImmutableList<String> uniqueIds, @NotNull ImmutableList<String> qos0Ids, @NotNull VectorClock vectorClock, @Nullable String acknowledge);

    @NotNull
    ListenableFuture<Void> replicatePoll(@NotNull String queueId, boolean shared, @NotNull ImmutableIntArray packetIds, @NotNull ImmutableList<String> uniqueIds, @NotNull ImmutableList<String> qos0Ids, @NotNull VectorClock vectorClock, @Nullable String acknowledge);

    @NotNull
    ListenableFuture<Void> replicateRemoveByPacketId(@NotNull String clientId, int maxQos, @NotNull String uniqueId, @NotNull VectorClock vectorClock);

    /**
     * The boxed Boolean and Long parameters may be null, so an implementation must check them
     * before unboxing, or it throws NullPointerException.
     */
    @NotNull
    ListenableFuture<Void> replicateAddPubrel(@NotNull String clientId, int maxQos, @Nullable String uniqueId, @NotNull VectorClock vectorClock, @Nullable Boolean encrypted, @Nullable Long mostSignificantBits, @Nullable Long leastSignificantBits);

    @NotNull
    ListenableFuture<Void> replicateRemove(@NotNull String clientId, int maxQos, @Nullable String uniqueId, @NotNull VectorClock vectorClock);

    /**
     * Has the same parameter list as replicateAddPubrel, which lets updatePubrel forward its
     * arguments here unchanged apart from their order.
     */
    @NotNull
    ListenableFuture<Void> applyAddPubrel(@NotNull String clientId, int maxQos, @Nullable String uniqueId, @NotNull VectorClock vectorClock, @Nullable Boolean encrypted, @Nullable Long mostSignificantBits, @Nullable Long leastSignificantBits);

    @NotNull
    ListenableFuture<Void> replicateClear(@NotNull String queueId, boolean shared, @NotNull VectorClock vectorClock);

    /**
     * Mirrors replicateClear parameter for parameter.
     */
    @NotNull
    ListenableFuture<Void> applyClear(@NotNull String queueId, boolean shared, @NotNull VectorClock vectorClock);

    /**
     * Takes GroupEntry items rather than PublishMessage items, plus an encrypted flag for the
     * whole group.
     */
    @NotNull
    ListenableFuture<Void> createGroup(@NotNull String queueId, boolean shared, @NotNull ImmutableList<GroupEntry> publishes, @NotNull VectorClock vectorClock, boolean encrypted);

    /**
     * Keyed by queue id and node id, with no shared flag.
     */
    @NotNull
    ListenableFuture<Void> replicateRemoveShared(@NotNull String queueId, @NotNull String nodeId, @NotNull VectorClock vectorClock);

    @NotNull
    ListenableFuture<Void> replicateSharedRemove(@NotNull String queueId, @NotNull String nodeId, @NotNull VectorClock vectorClock);

    @NotNull
    ListenableFuture<Void> replicateRemoveInFlightMarker(@NotNull String clientId, @NotNull String nodeId, @NotNull VectorClock vectorClock);

    @NotNull
    ListenableFuture<Void> replicateUpdate(@NotNull String queueId, @NotNull String nodeId, @NotNull VectorClock vectorClock);

    @NotNull
    ListenableFuture<Void> replicateRemoveAllQos0(@NotNull String clientId, @NotNull boolean shared, @NotNull VectorClock vectorClock);

    /**
     * Overloads replicateUpdate; the second parameter is a boolean here and a String in the other
     * overload, so a call resolves by that argument's type.
     */
    @NotNull
    ListenableFuture<Void> replicateUpdate(@NotNull String clientId, boolean shared, @NotNull VectorClock vectorClock);

    /**
     * Applies a replicated removal of the entry {@code uniqueId} and of the listed entries of a
     * shared queue.
     */
    @NotNull
    ListenableFuture<Void> removeReplication(@NotNull String queueId, @NotNull String uniqueId, @NotNull VectorClock vectorClock, @NotNull ImmutableList<String> entries);

    /**
     * {@link #applyAddPubrel} with the packet id given first and the client queue second.
     */
    @NotNull
    default ListenableFuture<Void> updatePubrel(final int maxQos, @NotNull final String clientId, @Nullable final String uniqueId, @NotNull final VectorClock vectorClock,
                                                @Nullable final Boolean encrypted, @Nullable final Long mostSignificantBits, @Nullable final Long leastSignificantBits) {
        // Only swaps the first two arguments, so any change to applyAddPubrel's parameters must
        // also be made here.
        return applyAddPubrel(clientId, maxQos, uniqueId, vectorClock, encrypted, mostSignificantBits, leastSignificantBits);
    }
}
