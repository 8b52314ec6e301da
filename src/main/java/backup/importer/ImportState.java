package backup.importer;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether this node takes part in a restore: set when a restore's prerequisites are checked here,
 * cleared when its result arrives.
 */
@LazySingleton
public class ImportState {

    private final AtomicBoolean active = new AtomicBoolean(false);

    public void setActive(final boolean active) {
        this.active.set(active);
    }
}
