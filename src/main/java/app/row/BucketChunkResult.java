package app.row;

import annotations.NotNull;
import annotations.Nullable;

/**
 * It will be used in resuming the iteration from where it was left, iff
 * the iteration is stopped in the middle of in previous attempt.
 *
 * Refer usage in {@link persistence.api.RetainedMessageStore#readRetainedChunk(common.AttributeScope, int, String, int)}
 * and {@link persistence.api.SessionStore#readChunk(common.AttributeScope, int, String, int)}
 *
 */
public class BucketChunkResult<T> {

    /**
     * One chunk of a bucket read. value holds the entries read, finished tells whether the
     * iteration completed, and lastKey, which may be null, is where the next chunk resumes.
     * bucketIndex names the bucket the chunk came from.
     */
    @NotNull
    private final T value;
    private final boolean finished;
    @Nullable
    private final String lastKey;
    private final int bucketIndex;

    public BucketChunkResult(@NotNull final T value,
                             final boolean finished,
                             @Nullable String lastKey,
                             final int bucketIndex) {
        this.value = value;
        this.finished = finished;
        this.lastKey = lastKey;
        this.bucketIndex = bucketIndex;
    }

    @NotNull
    public T getValue() {
        return value;
    }

    public boolean getFinished() {
        return finished;
    }

    @Nullable
    public String getLastKey() {
        return lastKey;
    }

    public int getBucketIndex() {
        return bucketIndex;
    }

    @Override
    public String toString() {
        return "BucketChunkResult{" +
                "value=" + value +
                ", finished=" + finished +
                ", lastKey='" + lastKey + '\'' +
                ", bucketIndex=" + bucketIndex +
                '}';
    }
}
