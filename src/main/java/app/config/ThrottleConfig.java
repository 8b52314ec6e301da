package app.config;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

/**
 * The node's default incoming bandwidth limit per client in bytes per second; 0 means no limit.
 */
@LazySingleton
public class ThrottleConfig {

    public long getReadLimit() {
        return 0;
    }
}
