package flowcontrol;

import com.google.common.collect.ImmutableSet;

import common.AttributeScope;

import app.row.BatchedReadCursor;

import annotations.NotNull3;

/**
 * Per-bucket storage of topic and packet id entries. bucketIndex selects the bucket and must be a
 * valid index into the implementation's buckets. add and remove report whether an entry actually
 * changed.
 */
public interface MessageFlowStore {

    boolean contains(@NotNull3 String topic, int packetId, int bucketIndex);

    boolean add(@NotNull3 String topic, int packetId, int bucketIndex);

    boolean remove(@NotNull3 String topic, int packetId, int bucketIndex);

    void removeTopic(@NotNull3 String topic, int bucketIndex);

    void removeMatching(@NotNull3 AttributeScope scope, int bucketIndex);

    @NotNull3
    ImmutableSet<Integer> getPacketIds(@NotNull3 String topic, int bucketIndex);

    void putPacketIds(@NotNull3 String topic, @NotNull3 ImmutableSet<Integer> packetIds, int bucketIndex);

    @NotNull3
    ImmutableSet<TopicSubscription> fetchBatch(@NotNull3 AttributeScope scope, int bucketIndex,
                                               @NotNull3 BatchedReadCursor batch);

    void clearAll();
}
