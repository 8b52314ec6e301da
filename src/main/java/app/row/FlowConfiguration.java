/*
 * Turns a persistence's garbage-collection, sync, durability and management settings into a new
 * Xodus EnvironmentConfig on each call. As a result, every bucket environment gets its own config
 * object.
 */
package app.row;

import annotations.NotNull;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import jetbrains.exodus.env.EnvironmentConfig;

/**
 * Builds the Xodus environment configuration of a persistence from its settings.
 */
@LazySingleton
public class FlowConfiguration {

    /**
     * What the Xodus garbage collector does with files it no longer needs.
     */
    public enum GcType {
        DELETE, RENAME
    }

    @NotNull
    public EnvironmentConfig build(final int gcMinAge,
                                   final int gcDeletionDelay,
                                   final int gcFilesInterval,
                                   final int gcRunPeriod,
                                   @NotNull final GcType gcType,
                                   final int syncPeriod,
                                   final boolean durableWrites,
                                   final boolean jmxEnabled,
                                   @NotNull final String name) {
        final EnvironmentConfig config = new EnvironmentConfig();
        config.setGcFileMinAge(gcMinAge);
        config.setGcFilesDeletionDelay(gcDeletionDelay);
        config.setGcFilesInterval(gcFilesInterval);
        config.setGcRunPeriod(gcRunPeriod);
        // The GC type becomes a flag: with RENAME, Xodus renames the files it no longer needs
        // instead of deleting them.
        config.setGcRenameFiles(gcType == GcType.RENAME);
        config.setLogSyncPeriod(syncPeriod);
        config.setLogDurableWrite(durableWrites);
        config.setManagementEnabled(jmxEnabled);
        // Lets Xodus close the environment even while transactions are still open, so closing a
        // bucket does not fail on unfinished work.
        config.setEnvCloseForcedly(true);
        return config;
    }
}
