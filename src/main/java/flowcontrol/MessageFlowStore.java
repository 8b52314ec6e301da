/*
 * Declares the synchronous topic and packet-id operations that the async flow runs in bucket
 * tasks; every method except clearAll takes the index of the bucket to act on.
 */
package flowcontrol;

import com.google.common.collect.ImmutableSet;

import common.AttributeScope;

import app.row.BatchedReadCursor;

import annotations.NotNull;

public interface MessageFlowStore {

    boolean contains(@NotNull String topic, int packetId, int bucketIndex);

    boolean add(@NotNull String topic, int packetId, int bucketIndex);

    boolean remove(@NotNull String topic, int packetId, int bucketIndex);

    void removeTopic(@NotNull String topic, int bucketIndex);

    void removeMatching(@NotNull AttributeScope scope, int bucketIndex);

    @NotNull
    ImmutableSet<Integer> getPacketIds(@NotNull String topic, int bucketIndex);

    void putPacketIds(@NotNull String topic, @NotNull ImmutableSet<Integer> packetIds, int bucketIndex);

    /**
     * The cursor carries the read position between calls: the Xodus store sets it to INPROGRESS
     * with the last topic, or END once the bucket is exhausted.
     */
    @NotNull
    ImmutableSet<TopicSubscription> fetchBatch(@NotNull AttributeScope scope, int bucketIndex,
                                               @NotNull BatchedReadCursor batch);

    void clearAll();
}
