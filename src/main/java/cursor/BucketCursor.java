package cursor;

import channel.Channel2;

import scope.ClientScope;

import timing.Clock;

/**
 * A versioned load that goes bucket by bucket and reads the time from the node's clock.
 */
public class BucketCursor extends ClientCursor {

    private final Clock clock;

    public BucketCursor(final Channel2 channel, final ClientScope scope, final int version, final Clock clock) {
        super(channel, scope, version);
        this.clock = clock;
    }

    public Clock getClock() {
        return clock;
    }
}
