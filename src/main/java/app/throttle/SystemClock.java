/*
 * Wraps System.nanoTime as an injectable singleton clock for token timestamps and queue timeouts.
 */
package app.throttle;

import javax.inject.Singleton;

@Singleton
public class SystemClock {

    public long currentNanos() {
        return System.nanoTime();
    }
}
