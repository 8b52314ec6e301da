/*
 * Hands out whatever the injected DashboardMetricsUpdater provider returns, typed as
 * SummaryProvider; each create asks the provider anew.
 */
package app.dashboard;

import annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Gives the node's {@link SummaryProvider}, the one {@link DashboardMetricsUpdater}.
 */
public class SummaryFactory {

    private final @NotNull Provider<DashboardMetricsUpdater> updater;

    @Inject
    SummaryFactory(final @NotNull Provider<DashboardMetricsUpdater> updater) {
        this.updater = updater;
    }

    public @NotNull SummaryProvider create() {
        return updater.get();
    }
}
