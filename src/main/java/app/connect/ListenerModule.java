/*
 * Guice module that supplies the listener's collaborators. It provides the publish overload
 * toggle, the publish credit service that its provider selects, and a single-thread scheduled
 * executor for OCSP work that is stopped through the shutdown hook registry. equals and hashCode
 * make every instance count as the same module.
 */
package app.connect;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.concurrent.Executors;

import annotations.NotNull;
import app.publish.credit.PublishCreditService;
import app.publish.credit.PublishCreditServiceProvider;
import executors.OcspExecutorQualifier;
import features.FeatureToggle;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

/**
 * The bindings of the MQTT listener and its connection handlers.
 */
public class ListenerModule extends AbstractModule {

    @Provides
    @Singleton
    @NotNull FeatureToggle publishOverloadProtection() {
        // The publish overload protection is on; PublishCreditServiceProvider picks its service.
        return new FeatureToggle(true);
    }

    /**
     * Not a singleton, so each injection asks the provider to select a service again.
     */
    @Provides
    @NotNull PublishCreditService publishCreditService(final @NotNull PublishCreditServiceProvider provider) {
        return provider.selectService();
    }

    @Provides
    @Singleton
    @OcspExecutorQualifier
    @NotNull ListeningScheduledExecutorService ocspExecutor(final @NotNull ShutdownHookRegistry hooks) {
        // A single named thread, so OCSP tasks run one at a time.
        final ListeningScheduledExecutorService executor = MoreExecutors.listeningDecorator(
                Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "ocsp-fetcher")));
        // Ties the executor's lifetime to node shutdown; shutdownNow interrupts running tasks and
        // drops queued ones.
        hooks.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "OCSP executor shutdown";
            }

            @Override
            public @NotNull Priority priority() {
                return Priority.DOES_NOT_MATTER;
            }

            @Override
            public boolean isAsynchronous() {
                // Runs synchronously, but shutdownNow returns without waiting for tasks to end.
                return false;
            }

            @Override
            public void run() {
                executor.shutdownNow();
            }
        });
        return executor;
    }

    /**
     * All instances are equal, so that Guice installs the module once however often it is named.
     */
    @Override
    public boolean equals(final Object o) {
        return o instanceof ListenerModule;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: every instance hashes to the class hash, as equal objects must.
        return ListenerModule.class.hashCode();
    }
}
