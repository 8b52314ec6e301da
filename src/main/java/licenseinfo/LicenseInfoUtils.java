package licenseinfo;

import annotations.NotNull;
import annotations.Nullable;

import nodes.NodePage;

import types.LicenseType;

import java.util.Map;

/**
 * Reads the licence pages of all nodes (node id to page; a node that did not answer has a null
 * page). The CPUs in use are the nodes' CPUs; the CPUs assigned are those the CPU licences grant;
 * the CPUs available are those assigned and not in use.
 */
public final class LicenseInfoUtils {

    private LicenseInfoUtils() {
    }

    /**
     * True if every node answered.
     */
    public static boolean isComplete(@NotNull final Map<String, NodePage> pages) {
        return !pages.isEmpty() && !pages.containsValue(null);
    }

    public static int getCurrentCpus(@NotNull final Map<String, NodePage> pages, @NotNull final String nodeId) {
        final NodePage page = pages.get(nodeId);
        return page == null ? 0 : page.getCpus();
    }

    public static int getAllCpus(@NotNull final Map<String, NodePage> pages) {
        int cpus = 0;
        for (final NodePage page : pages.values()) {
            if (page != null) {
                cpus += page.getCpus();
            }
        }
        return cpus;
    }

    public static int getAssignedCpus(@NotNull final Map<String, NodePage> pages) {
        int cpus = 0;
        for (final NodePage page : pages.values()) {
            if (page != null && page.getLicense().getType() == LicenseType.CPU) {
                cpus += page.getLicense().getCpuCount();
            }
        }
        return cpus;
    }

    public static int getAvailableCpus(@NotNull final Map<String, NodePage> pages) {
        return Math.max(0, getAssignedCpus(pages) - getAllCpus(pages));
    }

    /**
     * True if a node other than the given one runs with the licence id.
     */
    public static boolean isInUseByOtherNode(@NotNull final String licenseId, @NotNull final Map<String, NodePage> pages,
                                             @NotNull final String nodeId) {
        for (final Map.Entry<String, NodePage> entry : pages.entrySet()) {
            if (!entry.getKey().equals(nodeId) && entry.getValue() != null
                    && licenseId.equals(entry.getValue().getLicense().getId())) {
                return true;
            }
        }
        return false;
    }

    public static @Nullable LicenseType getLicenseType(@NotNull final Map<String, NodePage> pages, @NotNull final String nodeId) {
        final NodePage page = pages.get(nodeId);
        return page == null ? null : page.getLicense().getType();
    }
}
