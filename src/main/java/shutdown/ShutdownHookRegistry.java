package shutdown;

import annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Singleton;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Collects the node's shutdown hooks and runs them once, when the JVM shuts down.
 */
@Singleton
public class ShutdownHookRegistry {

    private static final Logger log = LoggerFactory.getLogger(ShutdownHookRegistry.class);

    /**
     * Set as soon as the hooks start to run; long-running work checks it to stop early.
     */
    public static final AtomicBoolean SHUTTING_DOWN = new AtomicBoolean(false);

    private final List<ShutdownHook> hooks = new ArrayList<>();

    public synchronized void register(final @NotNull ShutdownHook hook) {
        hooks.add(hook);
    }

    /**
     * Runs every registered hook by priority; a failing hook is logged and the others still run.
     */
    public void runHooks() {
        if (!SHUTTING_DOWN.compareAndSet(false, true)) {
            return;
        }
        final List<ShutdownHook> ordered;
        synchronized (this) {
            ordered = new ArrayList<>(hooks);
        }
        ordered.sort(Comparator.comparing(ShutdownHook::priority));
        final List<Thread> asynchronous = new ArrayList<>();
        for (final ShutdownHook hook : ordered) {
            log.debug("Running shutdown hook {}", hook.name());
            if (hook.isAsynchronous()) {
                final Thread thread = new Thread(() -> runSafely(hook), hook.name());
                thread.start();
                asynchronous.add(thread);
            } else {
                runSafely(hook);
            }
        }
        for (final Thread thread : asynchronous) {
            try {
                thread.join();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void runSafely(final @NotNull ShutdownHook hook) {
        try {
            hook.run();
        } catch (final RuntimeException e) {
            log.error("Shutdown hook {} failed", hook.name(), e);
        }
    }
}
