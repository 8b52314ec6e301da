package flowcontrol;

import app.kind.BucketedCache;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import annotations.NotNull;

/**
 * Asynchronous, bucket-routed front of MessageFlowStore. In DefaultAsyncMessageFlow every local
 * operation for a topic runs on the bucket executor keyed by that topic, so all entries of one
 * topic land in the same bucket. Fetch, replace and sync address the node named by the normalized
 * topic after comparing its version. An older node gets no request and yields an empty result.
 * Sync and replace return at once when the topic belongs to the local node, while fetch does not
 * check this. Failed futures pass unchanged through the transformations, so a failed remote step
 * skips the local step that follows it.
 */
public interface AsyncMessageFlow {

    /**
     * Add an entry to the message flow store.
     *
     * @param topic The topic to add an entry for.
     * @param packetId The packet ID to add an entry for.
     * @return <strong>True</strong> if the value was saved, <strong>False</strong> if the entry
     *     already existed.
     */
    @NotNull
    ListenableFuture<Boolean> addAsync(@NotNull String topic, int packetId);

    /**
     * Remove an entry from the message flow store.
     *
     * @param topic The topic to remove an entry for.
     * @param packetId The packet ID to remove entry for.
     * @return <strong>True</strong> if the value was deleted, <strong>False</strong> if the entry
     *     was not present.
     */
    @NotNull
    ListenableFuture<Boolean> removeAsync(@NotNull String topic, int packetId);

    /**
     * Remove a topic from the store.
     *
     * @param topic The topic to remove all entries for.
     * @return A future that completes once the action has been done.
     */
    @NotNull
    ListenableFuture<Void> removeTopicAsync(@NotNull String topic);

    /**
     * Send the packet ids of a topic to the node responsible for it and remove the topic from the local store.
     * Nothing is done if the topic belongs to the local node.
     *
     * @param topic The topic to replicate removed queue entries for.
     * @return A future that completes once the action has been done.
     */
    @NotNull
    ListenableFuture<Void> syncTopicAsync(@NotNull String topic);

    /**
     * Store the packet ids for a given topic, replacing the existing ones.
     *
     * @param topic The topic to store packet ids for.
     * @param packetIds The packet ids to add a flow entry for.
     * @return A future that completes once the action has been done.
     */
    @NotNull
    ListenableFuture<Void> putPacketIdsAsync(@NotNull String topic, @NotNull ImmutableSet<Integer> packetIds);

    /**
     * Fetch the packet ids of a topic from the node responsible for it and replace the local ones.
     * Nothing is done if the topic belongs to the local node.
     *
     * @param topic The topic to replace packet ids for.
     * @return A future that completes once the action has been done.
     */
    @NotNull
    ListenableFuture<Void> replaceTopicAsync(@NotNull String topic);

    /**
     * Get all the packet ids for the given topic.
     *
     * @param topic The topic to get the contents for.
     * @return A future that contains the packet ids.
     */
    @NotNull
    ListenableFuture<PacketIdSet> fetchPacketIdsAsync(@NotNull String topic);

    /**
     * Get and remove all the packetIds for the given topic.
     *
     * @param topic The topic to get and remove the packet ids for.
     * @return A future that contains the packet ids.
     */
    @NotNull
    ListenableFuture<ImmutableSet<Integer>> takePacketIdsAsync(@NotNull String topic);

    /**
     * Fetch the next batch of topics matching the given client from every bucket and store them in the cache.
     *
     * @param topicCache The bucketed cache holding the read cursors and receiving the results.
     * @param clientId the client id the topics are matched against.
     * @return A future that contains the updated cache.
     */
    @NotNull
    ListenableFuture<BucketedCache<ImmutableSet<TopicSubscription>>> filterAsync(
            @NotNull BucketedCache<ImmutableSet<TopicSubscription>> topicCache,
            @NotNull String clientId);

    /**
     * Remove all topics from the message flow store that do not belong to the local node and are not shared.
     *
     * @return A future that completes once the action has been done.
     */
    @NotNull
    ListenableFuture<Void> pruneAsync();

    /**
     * Clear the store contents.
     */
    void clear();
}
