package timing;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

/**
 * The wall clock of this node, as the handover of subscription buckets reads it.
 */
@LazySingleton
public class Clock {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
