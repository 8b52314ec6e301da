package queue;

import annotations.NotNull3;

import request.FlowDescriptor;

/**
 * Polls up to count messages from a client queue on the node that owns it; keyed by queue id.
 */
public class PollAndTransformRequest implements FlowDescriptor {

    @NotNull3 private final String queueId;
    private final int count;

    public PollAndTransformRequest(@NotNull3 final String queueId, final int count) {
        this.queueId = queueId;
        this.count = count;
    }

    @NotNull3
    public String getQueueId() {
        return queueId;
    }

    public int getCount() {
        return count;
    }

    @Override
    @NotNull3
    public String getKey() {
        return queueId;
    }
}
