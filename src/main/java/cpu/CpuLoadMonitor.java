package cpu;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import javax.inject.Singleton;

import annotations.NotNull;
import load.LoadMonitor;

/**
 * The CPU load level: the system load average per processor.
 */
@Singleton
public class CpuLoadMonitor extends LoadMonitor {

    private final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

    @Override
    protected double sample() {
        final double average = os.getSystemLoadAverage();
        // A negative average means the platform does not report one.
        return average < 0 ? 0 : average / os.getAvailableProcessors();
    }

    @Override
    protected @NotNull String name() {
        return "cpu";
    }
}
