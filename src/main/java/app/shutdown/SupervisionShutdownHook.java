/*
 * Shutdown hook that stops the supervision scheduled executor: run takes the executor from the
 * injected provider and calls shutdown, which stops new submissions without interrupting running
 * tasks. It runs synchronously at low priority.
 */
package app.shutdown;

import shutdown.ShutdownHook;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import supervision.ExecutorQualifier;

import javax.inject.Inject;
import javax.inject.Provider;

import annotations.NotNull;

public class SupervisionShutdownHook extends ShutdownHook {

    private final Provider<ListeningScheduledExecutorService> executorProvider;

    @Inject
    SupervisionShutdownHook(@ExecutorQualifier final Provider<ListeningScheduledExecutorService> executorProvider) {
        this.executorProvider = executorProvider;
    }

    @Override
    public @NotNull String name() {
        return "Supervision Shutdown";
    }

    @Override
    public @NotNull Priority priority() {
        return Priority.LOW;
    }

    @Override
    public boolean isAsynchronous() {
        return false;
    }

    @Override
    public void run() {
        executorProvider.get().shutdown();
    }
}
