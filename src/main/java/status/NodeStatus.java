package status;

import annotations.NotNull;
import annotations.Nullable;

import types.LicenseType;

/**
 * The licence a node runs with: its type, its id (null for a licence without one, such as the
 * trial) and the CPUs it grants (0 unless a CPU licence).
 */
public final class NodeStatus {

    /**
     * What a node runs with when it holds no licence.
     */
    public static final NodeStatus TRIAL = new NodeStatus(LicenseType.TRIAL, null, 0);

    private final @NotNull LicenseType type;
    private final @Nullable String id;
    private final int cpuCount;

    public NodeStatus(@NotNull final LicenseType type, @Nullable final String id, final int cpuCount) {
        this.type = type;
        this.id = id;
        this.cpuCount = cpuCount;
    }

    public @NotNull LicenseType getType() {
        return type;
    }

    public @Nullable String getId() {
        return id;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    @Override
    public String toString() {
        return type + (id == null ? "" : " " + id);
    }
}
