/*
 * Mutable paging state passed between successive readBatch calls: START reads a bucket from its
 * first key, INPROGRESS with a saved last key resumes after that key, and END makes the next call
 * return an empty list.
 */
package app.row;

/**
 *
 * Refer {@link persistence.api.RetainedMessageStore#readRetainedMap(common.AttributeScope, int, BatchedReadCursor)} for example.
 *
 */
public class BatchedReadCursor {
    private CursorState state;
    private String lastKey;
    private int batchSize;

    public BatchedReadCursor(int batchSize) {
        this.batchSize = batchSize;
        this.state = BatchedReadCursor.CursorState.START;
    }

    public CursorState getState() {
        return state;
    }

    public void setState(CursorState state) {
        this.state = state;
    }

    public void setLastKey(String lastKey) {
        this.lastKey = lastKey;
    }

    public String getLastKey() {
        return lastKey;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public enum CursorState {
        START, INPROGRESS, END;
    }
}
