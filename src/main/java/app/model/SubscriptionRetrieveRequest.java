package app.model;

import app.binding.ChunkCursor;
import request.Request;

/**
 * Asks a node for the next chunk of all its stored subscriptions.
 */
public class SubscriptionRetrieveRequest implements Request {

    private final ChunkCursor cursor;

    public SubscriptionRetrieveRequest(final ChunkCursor cursor) {
        this.cursor = cursor;
    }

    public ChunkCursor getCursor() {
        return cursor;
    }
}
