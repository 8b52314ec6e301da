package queue;

import annotations.NotNull3;

import request.FlowDescriptor;

/**
 * Removal request that needs both queueName and shareName.
 */
public class QueueSharedRemoveRequest implements FlowDescriptor {

    @NotNull3
    private final String queueName;
    @NotNull3
    private final String shareName;

    public QueueSharedRemoveRequest(
            @NotNull3 final String queueName,
            @NotNull3 final String shareName) {

        this.queueName = queueName;
        this.shareName = shareName;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    @NotNull3
    public String getShareName() {
        return shareName;
    }

    /**
     * Keyed by queueName only; shareName does not enter the key.
     */
    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueueSharedRemoveRequest";
    }
}
