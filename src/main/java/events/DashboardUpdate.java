package events;

import annotations.NotNull;

/**
 * Posted when the dashboard figures of the cluster have been collected anew.
 */
public final class DashboardUpdate {

    private DashboardUpdate() {
    }

    public static @NotNull DashboardUpdate create() {
        return new DashboardUpdate();
    }
}
