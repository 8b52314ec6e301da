/*
 * Holds one replicated removal for a shared queue: the queue name, the share name, the origin
 * clock and a list of entry ids, all required and fixed at construction. getKey returns only the
 * queue name, so removals for different share names of the same queue all get one key.
 */
package queue;

import annotations.NotNull;

import clock.VectorClock;

import com.google.common.collect.ImmutableList;

import request.FlowDescriptor;

/**
 * A replicated removal of entries of a shared queue: the entry named by the share name and the
 * listed entries (applied by RemoteRequestHandler).
 */
public class QueueRemoteRequest implements FlowDescriptor {

    @NotNull
    private final String queueName;
    @NotNull
    private final String shareName;
    @NotNull
    private final VectorClock origin;
    /**
     * Stored as given; an empty list is accepted, and nothing here checks for empty or repeated
     * ids.
     */
    @NotNull
    private final ImmutableList<String> queueEntries;

    public QueueRemoteRequest(@NotNull final String queueName, @NotNull final String shareName,
                              @NotNull final VectorClock origin, @NotNull final ImmutableList<String> queueEntries) {
        this.queueName = queueName;
        this.shareName = shareName;
        this.origin = origin;
        this.queueEntries = queueEntries;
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

    @NotNull
    public ImmutableList<String> getQueueEntries() {
        return queueEntries;
    }

    @Override
    @NotNull
    public String getKey() {
        return queueName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "QueueRemoteRequest";
    }
}
