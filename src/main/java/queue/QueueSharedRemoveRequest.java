/*
 * Immutable FlowDescriptor naming a queue and a share name; it matches
 * QueueSharedRemoveReplicationRequest without the VectorClock. The key is the queue name alone, so
 * the share name plays no part in it.
 */
package queue;

import annotations.NotNull;

import request.FlowDescriptor;

public class QueueSharedRemoveRequest implements FlowDescriptor {

    @NotNull
    private final String queueName;
    @NotNull
    private final String shareName;

    public QueueSharedRemoveRequest(
            @NotNull final String queueName,
            @NotNull final String shareName) {

        this.queueName = queueName;
        this.shareName = shareName;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    @NotNull
    public String getShareName() {
        return shareName;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "QueueSharedRemoveRequest";
    }
}
