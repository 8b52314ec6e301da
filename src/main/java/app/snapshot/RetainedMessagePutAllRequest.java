package app.snapshot;

import annotations.NotNull;

import request.BaseRequest;
import request.Request;

import java.util.HashSet;
import java.util.Set;

/**
 * A batch of retained message replicate-add and delete requests, answered once for the whole batch.
 */
public class RetainedMessagePutAllRequest implements Request {

    private final HashSet<BaseRequest> requests;

    public RetainedMessagePutAllRequest(@NotNull final Set<? extends BaseRequest> requests) {
        this.requests = new HashSet<>(requests);
    }

    @Override
    public String getType() {
        return "RetainedMessagePutAllRequest";
    }

    public Set<BaseRequest> getRequests() {
        return requests;
    }
}
