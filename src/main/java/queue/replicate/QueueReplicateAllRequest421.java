/*
 * Cluster message holding a set of RetainedGroup items. It is built either from such a set
 * directly or by converting every Group of a QueueReplicateAllRequest, and getType returns
 * "QueueReplicateAllRequest_4_2_1".
 */
package queue.replicate;

import annotations.NotNull;

import app.clientqueue.Group;

import app.subscription.model.RetainedGroup;

import app.tag.ClusterMessage;

import com.google.common.collect.ImmutableSet;

import queue.QueueReplicateAllRequest;

public class QueueReplicateAllRequest421 implements ClusterMessage {

    public QueueReplicateAllRequest421(@NotNull final ImmutableSet<RetainedGroup> items) {
        this.items = items;
    }

    public QueueReplicateAllRequest421(@NotNull final QueueReplicateAllRequest request) {
        final ImmutableSet<Group> queueEntries = request.getQueueEntries();

        // Each Group is wrapped in a new RetainedGroup, keeping the source's iteration order. The
        // builder discards wrappers equal to earlier ones, and an empty source produces an empty
        // set.
        final ImmutableSet.Builder<RetainedGroup> builder = ImmutableSet.builder();
        for (final Group group : queueEntries) {
            builder.add(new RetainedGroup(group));
        }

        items = builder.build();
    }

    @NotNull
    private final ImmutableSet<RetainedGroup> items;

    @NotNull
    public ImmutableSet<RetainedGroup> getItems() {
        return items;
    }

    @Override
    @NotNull
    public String getType() {
        return "QueueReplicateAllRequest_4_2_1";
    }
}
