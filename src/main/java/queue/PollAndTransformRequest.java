package queue;

import annotations.NotNull;

import request.FlowDescriptor;

/**
 * Polls up to count messages from a client queue on the node that owns it; keyed by queue id.
 */
public class PollAndTransformRequest implements FlowDescriptor {

    @NotNull private final String queueId;
    private final int count;

    public PollAndTransformRequest(@NotNull final String queueId, final int count) {
        this.queueId = queueId;
        this.count = count;
    }

    @NotNull
    public String getQueueId() {
        return queueId;
    }

    public int getCount() {
        return count;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueId;
    }
}
