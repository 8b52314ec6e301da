package availability;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import shutdown.ShutdownHookRegistry;

/**
 * Tells whether this node serves requests. A node that is shutting down is unavailable; calls
 * made then fail with {@link #UNAVAILABLE}.
 */
@LazySingleton
public class AvailabilityService {

    public static final IllegalStateException UNAVAILABLE =
            new IllegalStateException("The node is not available at the moment");

    public boolean isUnavailable() {
        return ShutdownHookRegistry.SHUTTING_DOWN.get();
    }
}
