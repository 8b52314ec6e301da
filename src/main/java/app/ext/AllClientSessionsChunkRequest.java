/*
 * Immutable request carrying a request id and a ChunkCursor. As a FlowDescriptor it reports a
 * fixed request name and uses the request id as its key, so two instances with the same id give
 * the same key.
 */
package app.ext;

import annotations.NotNull;

import app.binding.ChunkCursor;

import request.FlowDescriptor;

public class AllClientSessionsChunkRequest implements FlowDescriptor {

    @NotNull
    private final String requestId;

    @NotNull
    private final ChunkCursor sessionInfo;

    public AllClientSessionsChunkRequest(@NotNull final String requestId, @NotNull final ChunkCursor sessionInfo) {
        this.requestId = requestId;
        this.sessionInfo = sessionInfo;
    }

    @NotNull
    public String getRequestId() {
        return requestId;
    }

    @NotNull
    public ChunkCursor getSessionInfo() {
        return sessionInfo;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return "AllClientSessionsChunkRequest";
    }

    @Override
    @NotNull
    public String getKey() {
        return requestId;
    }
}
