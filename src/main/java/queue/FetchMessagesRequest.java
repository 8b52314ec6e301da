package queue;

import annotations.NotNull;

import com.google.common.primitives.ImmutableIntArray;

import request.FlowDescriptor;

/**
 * Reads messages from a client queue on the node that owns it, handing out the given packet ids; offset caps
 * the number of messages (0 for no cap).
 */
public class FetchMessagesRequest implements FlowDescriptor {

    @NotNull private final String queueName;
    @NotNull private final ImmutableIntArray entryIds;
    private final long offset;

    public FetchMessagesRequest(
            @NotNull final String queueName,
            @NotNull final ImmutableIntArray entryIds,
            final long offset) {
        this.queueName = queueName;
        this.entryIds = entryIds;
        this.offset = offset;
    }

    @NotNull
    public String getQueueName() {
        return queueName;
    }

    @NotNull
    public ImmutableIntArray getEntryIds() {
        return entryIds;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "FetchMessagesRequest";
    }
}
