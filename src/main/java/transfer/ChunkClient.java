package transfer;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Fetches the chunks of the trace files of one node.
 */
public interface ChunkClient {

    /**
     * @return the bytes of the chunk; they are empty past the end of the file
     */
    ListenableFuture<byte[]> requestChunk(String fileName, int chunkIndex, String traceId);
}
