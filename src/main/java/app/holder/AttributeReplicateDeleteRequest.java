/*
 * Carries a compound key to delete, along with the session id and vector clock that SessionRequest
 * holds. The constructor does not null-check the key, so a null key only fails when getKeyString
 * is called.
 */
package app.holder;

import app.keyindex.CompoundKey;
import clock.VectorClock;

import request.SessionRequest;

public class AttributeReplicateDeleteRequest extends SessionRequest {

    private final CompoundKey compoundKey;

    public AttributeReplicateDeleteRequest(final CompoundKey compoundKey,
                                           final long sessionId,
                                           final VectorClock vectorClock) {
        super(sessionId, vectorClock);
        this.compoundKey = compoundKey;
    }

    public CompoundKey getCompoundKey() {
        return compoundKey;
    }

    @Override
    public String getKeyString() {
        // Only the primary key's string identifies the request. A null compound key throws
        // NullPointerException here.
        return compoundKey.getPrimaryKey().getKey();
    }

    @Override
    public String getRequestName() {
        return "AttributeReplicateDeleteRequest";
    }
}
