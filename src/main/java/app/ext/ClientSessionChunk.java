package app.ext;

import annotations.NotNull3;

import app.row.BucketChunkResult;

import clientsession.AttributeValue;

import java.util.Map;

/**
 * Result holder that maps an Integer key to a chunk result of session attribute maps.
 */
public class ClientSessionChunk {
    @NotNull3
    private final Map<Integer, BucketChunkResult<Map<String, AttributeValue>>> chunks;

    /**
     * Keeps the caller's map as is, without copying; later changes to it show through getChunks.
     */
    public ClientSessionChunk(@NotNull3 final Map<Integer, BucketChunkResult<Map<String, AttributeValue>>> chunks) {
        this.chunks = chunks;
    }

    @NotNull3
    public Map<Integer, BucketChunkResult<Map<String, AttributeValue>>> getChunks() {
        return chunks;
    }
}
