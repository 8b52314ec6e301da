package app.holder;

import com.google.common.collect.ImmutableList;

import request.Request;

/**
 * One batch of attribute replication: the entries read from the local store, each with its
 * timestamp and vector clock, sent to a replica as one request.
 */
public class ReadResult implements Request {

    private final ImmutableList<AttributeReplicationRequest> entries;

    public ReadResult(final ImmutableList<AttributeReplicationRequest> entries) {
        this.entries = entries;
    }

    public ImmutableList<AttributeReplicationRequest> getEntries() {
        return entries;
    }

    public ImmutableList<AttributeReplicationRequest> getRequests() {
        return entries;
    }

    @Override
    public String getRequestName() {
        return "AttributeReplicationBatchedRequest";
    }
}
