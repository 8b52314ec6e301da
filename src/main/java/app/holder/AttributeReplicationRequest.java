/*
 * Carries an IndexedSet to replicate, plus the session id and vector clock that SessionRequest
 * holds. The key string comes from the set's index rather than from a compound key.
 */
package app.holder;

import app.keyindex.IndexedSet;
import clock.VectorClock;

import request.SessionRequest;

public class AttributeReplicationRequest extends SessionRequest {

    private final IndexedSet key;

    public AttributeReplicationRequest(final IndexedSet key,
                                       final long sessionId,
                                       final VectorClock vectorClock) {
        super(sessionId, vectorClock);
        this.key = key;
    }

    public IndexedSet getKey() {
        return key;
    }

    @Override
    public String getKeyString() {
        // A null IndexedSet or a null index throws NullPointerException here.
        return key.getIndex().getKey();
    }

    @Override
    public String getRequestName() {
        return "AttributeReplicationRequest";
    }
}
