package nodes;

import annotations.NotNull;

import licensing.LicenseHolder;

import status.NodeStatus;

/**
 * What one node tells the others about itself for the licence checks and the dashboard: its
 * licence, its CPUs and its version.
 */
public class NodePage implements LicenseHolder {

    private final @NotNull NodeStatus license;
    private final int cpus;
    private final @NotNull String version;

    public NodePage(@NotNull final NodeStatus license, final int cpus, @NotNull final String version) {
        this.license = license;
        this.cpus = cpus;
        this.version = version;
    }

    @Override
    public @NotNull NodeStatus getLicense() {
        return license;
    }

    public int getCpus() {
        return cpus;
    }

    public @NotNull String getVersion() {
        return version;
    }
}
