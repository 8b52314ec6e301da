package queue;

import annotations.NotNull3;

import clock.VectorClock;

import com.google.common.collect.ImmutableList;

import request.FlowDescriptor;

/**
 * A replicated removal of entries of a shared queue: the entry named by the share name and the
 * listed entries (applied by RemoteRequestHandler).
 */
public class QueueRemoteRequest implements FlowDescriptor {

    @NotNull3
    private final String queueName;
    @NotNull3
    private final String shareName;
    @NotNull3
    private final VectorClock origin;
    @NotNull3
    private final ImmutableList<String> queueEntries;

    public QueueRemoteRequest(@NotNull3 final String queueName, @NotNull3 final String shareName,
                              @NotNull3 final VectorClock origin, @NotNull3 final ImmutableList<String> queueEntries) {
        this.queueName = queueName;
        this.shareName = shareName;
        this.origin = origin;
        this.queueEntries = queueEntries;
    }

    @NotNull3
    public String getQueueName() {
        return queueName;
    }

    @NotNull3
    public String getShareName() {
        return shareName;
    }

    @NotNull3
    public VectorClock getOrigin() {
        return origin;
    }

    @NotNull3
    public ImmutableList<String> getQueueEntries() {
        return queueEntries;
    }

    @Override
    @NotNull3
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "QueueRemoteRequest";
    }
}
