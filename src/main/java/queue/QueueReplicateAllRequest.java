package queue;

import annotations.NotNull3;

import app.clientqueue.Group;

import app.tag.ClusterMessage;

import com.google.common.collect.ImmutableSet;

/**
 * Cluster message carrying a whole set of queue groups at once; the ImmutableSet holds no
 * duplicates or nulls.
 */
public class QueueReplicateAllRequest implements ClusterMessage {

    @NotNull3
    private final ImmutableSet<Group> queueEntries;

    public QueueReplicateAllRequest(@NotNull3 final ImmutableSet<Group> queueEntries) {
        this.queueEntries = queueEntries;
    }

    @NotNull3
    public ImmutableSet<Group> getQueueEntries() {
        return queueEntries;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueueReplicateAllRequest";
    }
}
