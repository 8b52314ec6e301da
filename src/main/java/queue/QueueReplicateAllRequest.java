/*
 * ClusterMessage carrying an ImmutableSet of Group entries in one message. As a Guava ImmutableSet
 * it cannot change after construction, and equal Group entries appear only once. Unlike the
 * FlowDescriptor requests, it has no key.
 */
package queue;

import annotations.NotNull;

import app.clientqueue.Group;

import app.tag.ClusterMessage;

import com.google.common.collect.ImmutableSet;

public class QueueReplicateAllRequest implements ClusterMessage {

    @NotNull
    private final ImmutableSet<Group> queueEntries;

    public QueueReplicateAllRequest(@NotNull final ImmutableSet<Group> queueEntries) {
        this.queueEntries = queueEntries;
    }

    @NotNull
    public ImmutableSet<Group> getQueueEntries() {
        return queueEntries;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "QueueReplicateAllRequest";
    }
}
