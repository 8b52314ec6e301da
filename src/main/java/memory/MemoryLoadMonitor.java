package memory;

import javax.inject.Singleton;

import annotations.NotNull;
import load.LoadMonitor;

/**
 * The memory load level: the used part of the maximum heap.
 */
@Singleton
public class MemoryLoadMonitor extends LoadMonitor {

    @Override
    protected double sample() {
        final Runtime runtime = Runtime.getRuntime();
        return (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
    }

    @Override
    protected @NotNull String name() {
        return "memory";
    }
}
