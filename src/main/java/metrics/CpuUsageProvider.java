package metrics;

import annotations.NotNull;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * The CPU load of this node's process in percent, 0 where the JVM does not tell it.
 */
public class CpuUsageProvider {

    public @NotNull ListenableFuture<Long> fetchCpuUsage() {
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            final double load = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad();
            return Futures.immediateFuture(load < 0 ? 0L : Math.round(load * 100));
        }
        return Futures.immediateFuture(0L);
    }
}
