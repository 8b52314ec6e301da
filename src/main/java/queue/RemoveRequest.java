package queue;

import annotations.NotNull3;

import request.FlowDescriptor;

/**
 * Removes a delivered message, by its unique id, from a queue on the node that owns the queue; the
 * answer is a {@link FlagHolder} telling whether the queue is empty afterwards.
 */
public class RemoveRequest implements FlowDescriptor {

    @NotNull3
    private final String queueId;
    @NotNull3
    private final String uniqueId;

    public RemoveRequest(@NotNull3 final String queueId, @NotNull3 final String uniqueId) {
        this.queueId = queueId;
        this.uniqueId = uniqueId;
    }

    @NotNull3
    public String getQueueId() {
        return queueId;
    }

    @NotNull3
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * The queue id under the name VersionedRequestHandler reads.
     */
    @NotNull3
    public String getQueueName() {
        return queueId;
    }

    /**
     * The unique id of the entry under the name VersionedRequestHandler reads.
     */
    @NotNull3
    public String getShareName() {
        return uniqueId;
    }

    @Override
    @NotNull3
    public String getKey() {
        return queueId;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "RemoveRequest";
    }
}
