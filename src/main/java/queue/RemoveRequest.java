package queue;

import annotations.NotNull;

import request.FlowDescriptor;

/**
 * Removes a delivered message, by its unique id, from a queue on the node that owns the queue; the
 * answer is a {@link FlagHolder} telling whether the queue is empty afterwards.
 */
public class RemoveRequest implements FlowDescriptor {

    @NotNull
    private final String queueId;
    @NotNull
    private final String uniqueId;

    public RemoveRequest(@NotNull final String queueId, @NotNull final String uniqueId) {
        this.queueId = queueId;
        this.uniqueId = uniqueId;
    }

    @NotNull
    public String getQueueId() {
        return queueId;
    }

    @NotNull
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * The queue id under the name VersionedRequestHandler reads.
     */
    @NotNull
    public String getQueueName() {
        return queueId;
    }

    /**
     * The unique id of the entry under the name VersionedRequestHandler reads.
     */
    @NotNull
    public String getShareName() {
        return uniqueId;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueId;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "RemoveRequest";
    }
}
