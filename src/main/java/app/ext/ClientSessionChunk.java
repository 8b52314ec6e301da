/*
 * Holds a map from Integer to BucketChunkResult, where each result wraps a map of attribute names
 * to AttributeValue. The map is stored and returned as given, with no copy.
 */
package app.ext;

import annotations.NotNull;

import app.row.BucketChunkResult;

import clientsession.AttributeValue;

import java.util.Map;

public class ClientSessionChunk {
    @NotNull
    private final Map<Integer, BucketChunkResult<Map<String, AttributeValue>>> chunks;

    public ClientSessionChunk(@NotNull final Map<Integer, BucketChunkResult<Map<String, AttributeValue>>> chunks) {
        this.chunks = chunks;
    }

    @NotNull
    public Map<Integer, BucketChunkResult<Map<String, AttributeValue>>> getChunks() {
        return chunks;
    }
}
