/*
 * Pairs a nullable result value of type R with a BatchedReadCursor built from batchSize and a
 * fixed capacity, so one object carries a batch result and its read position.
 */
package app.kind;

import annotations.Nullable;

import app.row.BatchedReadCursor;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Used to wrap function result and cursor to next batch if any
 *
 * @param <R> result type
 */
@NotThreadSafe
public class ResultBuffer<R>
{
    @Nullable
    private R value;

    private final int capacity;

    /**
     * Created in the constructor and never reassigned, so every call to getQueue returns the same
     * cursor.
     */
    private BatchedReadCursor queue;

    public ResultBuffer(final int capacity, final int batchSize)
    {
        this.capacity = capacity;
        this.queue = new BatchedReadCursor(batchSize);
    }

    @Nullable
    public R getValue()
    {
        return value;
    }

    public void setValue(@annotations.NotNull final R value)
    {
        this.value = value;
    }

    @annotations.NotNull
    public BatchedReadCursor getQueue()
    {
        return queue;
    }

    public int getCapacity()
    {
        return capacity;
    }
}
