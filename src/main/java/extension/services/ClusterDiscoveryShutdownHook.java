/*
 * A shutdown hook that runs synchronously at DOES_NOT_MATTER priority and hands off to
 * ClusterDiscoveryService.destroyCallbacks. Its constructor is package-private, so only code in
 * this package can create it.
 */
package extension.services;

import annotations.NotNull;

import shutdown.ShutdownHook;

/**
 * Calls destroy on every discovery callback when the node stops.
 */
public class ClusterDiscoveryShutdownHook extends ShutdownHook {

    private final @NotNull ClusterDiscoveryService discoveryService;

    ClusterDiscoveryShutdownHook(final @NotNull ClusterDiscoveryService discoveryService) {
        this.discoveryService = discoveryService;
    }

    @Override
    public @NotNull String name() {
        return "ClusterDiscoveryShutdownHook";
    }

    @Override
    public @NotNull Priority priority() {
        return Priority.DOES_NOT_MATTER;
    }

    @Override
    public boolean isAsynchronous() {
        return false;
    }

    @Override
    public void run() {
        discoveryService.destroyCallbacks();
    }
}
