package app.row;

import annotations.NotNull;
import app.binding.ChunkCursor;

/**
 * One chunk of a chunked read: the values read and the cursor to continue from.
 *
 * @param <T> the values
 */
public class Row<T> {

    @NotNull
    private final T value;
    @NotNull
    private final ChunkCursor cursor;

    public Row(@NotNull final T value, @NotNull final ChunkCursor cursor) {
        this.value = value;
        this.cursor = cursor;
    }

    @NotNull
    public T getValue() {
        return value;
    }

    @NotNull
    public ChunkCursor getCursor() {
        return cursor;
    }
}
