/*
 * Cluster message holding a set of SubscriptionGroup items. It is built either from such a set
 * directly or by converting every Group of a QueueReplicateAllRequest, and getType returns
 * "QueueReplicateAllRequest_4_0".
 */
package queue.replicate;

import annotations.NotNull;

import app.clientqueue.Group;

import app.subscription.model.SubscriptionGroup;

import app.tag.ClusterMessage;

import com.google.common.collect.ImmutableSet;

import queue.QueueReplicateAllRequest;

public class QueueReplicateAllRequest40 implements ClusterMessage {

    public QueueReplicateAllRequest40(@NotNull final ImmutableSet<SubscriptionGroup> items) {
        this.items = items;
    }

    public QueueReplicateAllRequest40(@NotNull final QueueReplicateAllRequest request) {
        final ImmutableSet<Group> queueEntries = request.getQueueEntries();

        // Each Group is wrapped in a new SubscriptionGroup in the source's iteration order. The
        // builder drops any wrapper equal to one already added, and an empty source yields an
        // empty set.
        final ImmutableSet.Builder<SubscriptionGroup> builder = ImmutableSet.builder();
        for (final Group group : queueEntries) {
            builder.add(new SubscriptionGroup(group));
        }

        items = builder.build();
    }

    @NotNull
    private final ImmutableSet<SubscriptionGroup> items;

    @NotNull
    public ImmutableSet<SubscriptionGroup> getItems() {
        return items;
    }

    @Override
    @NotNull
    public String getType() {
        return "QueueReplicateAllRequest_4_0";
    }
}
