package app.kind;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;

import app.config.ConfigDefaults;
import app.config.ConfigReader;

import vectorclock.VectorClockComparator;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * The node states: their stores and the synchronization with the coordinator.
 */
public class NodeStateModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(NodeStateStore.class).to(LocalNodeStateStore.class);
        bind(StateSynchronizer.class).to(NodeStateSynchronizer.class);
        bind(Cleanup.class).asEagerSingleton();
    }

    /**
     * Runs the {@link VectorClockCleanupTask} every {@code vector-clock.ignore-schedule} seconds: a
     * node gone longer than {@code vector-clock.ignore-threshold} seconds leaves the vector clocks.
     */
    static class Cleanup {

        @Inject
        Cleanup(final ConfigReader config, final VectorClockComparator vectorClock, final NodeStateStore clocks) {
            final long schedule = config.getLong(ConfigDefaults.VECTOR_CLOCK_IGNORE_SCHEDULE);
            final long threshold = TimeUnit.SECONDS.toMillis(config.getLong(ConfigDefaults.VECTOR_CLOCK_IGNORE_THRESHOLD));
            Executors.newSingleThreadScheduledExecutor(
                    new ThreadFactoryBuilder().setNameFormat("vector-clock-cleanup-%d").setDaemon(true).build())
                    .scheduleAtFixedRate(new VectorClockCleanupTask(vectorClock, clocks, threshold),
                            schedule, schedule, TimeUnit.SECONDS);
        }
    }
}
