/*
 * Creates file-backed trace recordings. The config reader, data directories and metric registry
 * are fetched from their providers on each call rather than at construction. Both methods build a
 * FileTraceRecording, which opens its own rolling trace log straight away.
 */
package app.tracing.recording;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import app.config.ConfigReader;
import directories.BackupDirectories;
import traceconfig.ClientConfig;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Default {@link TraceRecordingFactory} implementation, which creates {@link FileTraceRecording}s.
 */
public class TraceRecordingFactoryImpl implements TraceRecordingFactory {

    private final Provider<ConfigReader> configProvider;
    private final Provider<BackupDirectories> dataDirProvider;
    private final Provider<MetricRegistry> metricRegistryProvider;

    @Inject
    @VisibleForTesting
    public TraceRecordingFactoryImpl(final Provider<ConfigReader> configProvider,
                                     final Provider<BackupDirectories> dataDirProvider,
                                     final Provider<MetricRegistry> metricRegistryProvider) {
        this.configProvider = configProvider;
        this.dataDirProvider = dataDirProvider;
        this.metricRegistryProvider = metricRegistryProvider;
    }

    @Override
    public TraceRecording createRecording(final ClientConfig clientConfig) {
        // The new recording starts neither aborted nor stopped, so it writes matching packets
        // right away.
        return new FileTraceRecording(dataDirProvider.get(), clientConfig, configProvider.get(), metricRegistryProvider.get());
    }

    @Override
    public TraceRecording createRecording(final ClientConfig clientConfig,
                                          final boolean aborted,
                                          final boolean stopped) {
        // Restores a recording with a given state. If either flag is true, its logger context is
        // stopped as soon as the recording is built, so nothing gets written.
        return new FileTraceRecording(dataDirProvider.get(), clientConfig, aborted, stopped, configProvider.get(), metricRegistryProvider.get());
    }
}
