/*
 * Adds the supervision shutdown hook to the registry in a post-construct callback, so registration
 * happens once the injector has built this object.
 */
package app.shutdown;

import shutdown.ShutdownHookRegistry;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * Registers the supervision shutdown hook at the shutdown hook registry.
 */
public class ShutdownHookRegistrar {

    private final ShutdownHookRegistry registry;
    private final SupervisionShutdownHook hook;

    @Inject
    ShutdownHookRegistrar(final ShutdownHookRegistry registry, final SupervisionShutdownHook hook) {
        this.registry = registry;
        this.hook = hook;
    }

    @PostConstruct
    public void register() {
        registry.register(this.hook);
    }
}
