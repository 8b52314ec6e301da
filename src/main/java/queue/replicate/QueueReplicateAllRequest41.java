/*
 * Cluster message holding a set of EntryGroup items. It is built either from such a set directly
 * or by converting every Group of a QueueReplicateAllRequest, and getType returns
 * "QueueReplicateAllRequest_4_1_0".
 */
package queue.replicate;

import annotations.NotNull;

import app.clientqueue.Group;

import app.subscription.model.EntryGroup;

import app.tag.ClusterMessage;

import com.google.common.collect.ImmutableSet;

import queue.QueueReplicateAllRequest;

public class QueueReplicateAllRequest41 implements ClusterMessage {

    public QueueReplicateAllRequest41(@NotNull final ImmutableSet<EntryGroup> items) {
        this.items = items;
    }

    public QueueReplicateAllRequest41(@NotNull final QueueReplicateAllRequest request) {
        final ImmutableSet<Group> queueEntries = request.getQueueEntries();

        // Each Group becomes a new EntryGroup in the source's iteration order. Wrappers equal to
        // one already added are dropped by the builder, and no entries give an empty set.
        final ImmutableSet.Builder<EntryGroup> builder = ImmutableSet.builder();
        for (final Group group : queueEntries) {
            builder.add(new EntryGroup(group));
        }

        items = builder.build();
    }

    @NotNull
    private final ImmutableSet<EntryGroup> items;

    @NotNull
    public ImmutableSet<EntryGroup> getItems() {
        return items;
    }

    @Override
    @NotNull
    public String getType() {
        return "QueueReplicateAllRequest_4_1_0";
    }
}
