/*
 * Pairs a compound key with a byte value to store, plus the session id and vector clock that
 * SessionRequest holds. Neither the key nor the value is checked for null when the object is
 * built.
 */
package app.holder;

import app.keyindex.CompoundKey;
import clock.VectorClock;

import request.SessionRequest;

public class AttributeReplicateStoreRequest extends SessionRequest {

    private final CompoundKey compoundKey;
    private final byte[] value;

    public AttributeReplicateStoreRequest(final CompoundKey compoundKey,
                                          final byte[] value,
                                          final long sessionId,
                                          final VectorClock vectorClock) {
        super(sessionId, vectorClock);
        this.compoundKey = compoundKey;
        // The array is kept as passed in, so later writes to the caller's array show through
        // getValue.
        this.value = value;
    }

    public CompoundKey getCompoundKey() {
        return compoundKey;
    }

    public byte[] getValue() {
        // Returns the stored array itself, not a copy.
        return value;
    }

    @Override
    public String getKeyString() {
        // A null compound key throws NullPointerException here.
        return compoundKey.getPrimaryKey().getKey();
    }

    @Override
    public String getRequestName() {
        return "AttributeReplicateStoreRequest";
    }
}
