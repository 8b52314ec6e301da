package request;

import clock.VectorClock;

/**
 * A keyed replication request: besides its timestamp it carries the vector clock of the value it
 * replicates, so the receiver can tell whether the value is newer than its own.
 */
public abstract class SessionRequest extends BaseRequest {

    private final VectorClock vectorClock;

    protected SessionRequest(final long timestamp, final VectorClock vectorClock) {
        super(timestamp);
        this.vectorClock = vectorClock;
    }

    public VectorClock getVectorClock() {
        return vectorClock;
    }
}
