/*
 * Immutable FlowDescriptor carrying a shared name, a long timestamp and an int limit. All three
 * are stored as given without range checks, so a zero or negative limit is accepted here. Its key
 * is the shared name.
 */
package queue;

import annotations.NotNull;

import request.FlowDescriptor;

public class SharedMessagesRequest implements FlowDescriptor {

    @NotNull
    private final String sharedName;
    private final long timestamp;
    private final int limit;

    public SharedMessagesRequest(
            @NotNull final String sharedName,
            final long timestamp,
            final int limit) {

        this.sharedName = sharedName;
        this.timestamp = timestamp;
        this.limit = limit;
    }

    @NotNull
    public String getSharedName() {
        return sharedName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    @NotNull
    public String getKey() {
        return sharedName;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "SharedMessagesRequest";
    }
}
