/*
 * Immutable FlowDescriptor naming a queue and a share name to remove, together with the
 * VectorClock it originates from. Its key is the queue name, not the share name, so removals of
 * different share names from one queue report the same key.
 */
package queue;

import annotations.NotNull;

import clock.VectorClock;

import request.FlowDescriptor;

public class QueueSharedRemoveReplicationRequest implements FlowDescriptor {

    @NotNull
    private final String queueName;
    @NotNull
    private final String shareName;
    @NotNull
    private final VectorClock origin;

    public QueueSharedRemoveReplicationRequest(
            @NotNull final String queueName,
            @NotNull final String shareName,
            @NotNull final VectorClock origin) {

        this.queueName = queueName;
        this.shareName = shareName;
        this.origin = origin;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    @NotNull
    public String getShareName() {
        return shareName;
    }

    @NotNull
    public VectorClock getOrigin() {
        return origin;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "QueueSharedRemoveReplicationRequest";
    }
}
