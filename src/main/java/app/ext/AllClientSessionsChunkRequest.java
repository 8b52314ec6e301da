package app.ext;

import annotations.NotNull3;

import app.binding.ChunkCursor;

import request.FlowDescriptor;

/**
 * Request for one chunk of all client sessions; the chunk position is carried in sessionInfo.
 */
public class AllClientSessionsChunkRequest implements FlowDescriptor {

    @NotNull3
    private final String requestId;

    @NotNull3
    private final ChunkCursor sessionInfo;

    public AllClientSessionsChunkRequest(@NotNull3 final String requestId, @NotNull3 final ChunkCursor sessionInfo) {
        this.requestId = requestId;
        this.sessionInfo = sessionInfo;
    }

    @NotNull3
    public String getRequestId() {
        return requestId;
    }

    @NotNull3
    public ChunkCursor getSessionInfo() {
        return sessionInfo;
    }

    @Override
    @NotNull3
    public String getRequestName() {
        return "AllClientSessionsChunkRequest";
    }

    @Override
    @NotNull3
    public String getKey() {
        // Keyed by requestId, so two requests with the same id share a key whatever their cursor.
        return requestId;
    }
}
