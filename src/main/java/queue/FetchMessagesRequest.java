package queue;

import annotations.NotNull3;

import com.google.common.primitives.ImmutableIntArray;

import request.FlowDescriptor;

/**
 * Reads messages from a client queue on the node that owns it, handing out the given packet ids; offset caps
 * the number of messages (0 for no cap).
 */
public class FetchMessagesRequest implements FlowDescriptor {

    @NotNull3 private final String queueName;
    @NotNull3 private final ImmutableIntArray entryIds;
    private final long offset;

    public FetchMessagesRequest(
            @NotNull3 final String queueName,
            @NotNull3 final ImmutableIntArray entryIds,
            final long offset) {
        this.queueName = queueName;
        this.entryIds = entryIds;
        this.offset = offset;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    @NotNull3
    public ImmutableIntArray getEntryIds() {
        return entryIds;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "FetchMessagesRequest";
    }
}
