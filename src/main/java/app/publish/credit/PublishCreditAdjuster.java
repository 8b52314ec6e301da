/*
 * Runs periodically to refill client credits: it walks the client map shared with the throttling
 * service, drops entries whose channel is inactive, caps balances at the initial credits and tops
 * up the rest by a share of the global credits scaled by a size factor and a random multiplier.
 * Clients whose refilled balance reaches the reset threshold get auto-read switched back on. The
 * tick's active count, throttled count and average credits are published as gauges, and the active
 * count from one tick selects the size factor of the next.
 */
package app.publish.credit;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;

import app.config.ConfigReader;

import metrics.MetricNames;

import io.netty.channel.Channel;

import java.util.Iterator;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;

/**
 * Adds credits periodically based on the global credits and the number of active clients.
 */
public class PublishCreditAdjuster implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(PublishCreditAdjuster.class);

    private static final SplittableRandom random = new SplittableRandom();


    private final AtomicInteger averageCredits;
    private final AtomicInteger activeClients;
    private final AtomicInteger throttledClients;
    @NotNull
    private final ConcurrentMap<String, ThrottlingPublishCreditService.ClientState> clients;
    private final int initialCredits;
    @NotNull
    private final AtomicInteger globalCredits;

    private final double sizeFactorGreater;
    private final double sizeFactorLessOrEqual;
    private final int randomFactorPercent;
    private final int minClientsForLog;
    private final int resetDivisor;

    PublishCreditAdjuster(final @NotNull ConcurrentMap<String, ThrottlingPublishCreditService.ClientState> clients,
                          final int initialCredits,
                          final @NotNull AtomicInteger globalCredits,
                          final @NotNull MetricRegistry metricRegistry,
                          final @NotNull ConfigReader configReader) {

        this.averageCredits = new AtomicInteger();
        this.activeClients = new AtomicInteger();
        this.throttledClients = new AtomicInteger();

        this.clients = clients;
        this.initialCredits = initialCredits;
        this.globalCredits = globalCredits;

        this.sizeFactorGreater = configReader.getDouble("throttled-clients.size-factor.greater-than");
        this.sizeFactorLessOrEqual = configReader.getDouble("throttled-clients.size-factor.less-or-equal");
        this.randomFactorPercent = configReader.getInt("add-credits.random-factor.percentage");
        this.resetDivisor = configReader.getInt("reset-auto-read.credits-divisor");
        this.minClientsForLog = configReader.getInt("minimum.amount-of-clients.for.math-log-calculation");

        // A zero divisor would make the auto-read threshold in run divide by zero, so it is
        // rejected when the adjuster is built.
        Preconditions.checkArgument(this.resetDivisor > 0, "The reset auto read divisor must be greater than zero");

        // MetricRegistry.register throws on a name that is already registered, so a second
        // adjuster on the same registry fails here.
        metricRegistry.register(MetricNames.GLOBAL_CREDITS.getName(), (Gauge<Integer>) globalCredits::get);
        metricRegistry.register(MetricNames.AVERAGE_CREDITS.getName(), (Gauge<Integer>) averageCredits::get);
        metricRegistry.register(MetricNames.ACTIVE_CLIENTS.getName(), (Gauge<Integer>) activeClients::get);
        metricRegistry.register(MetricNames.THROTTLED_CLIENTS.getName(), (Gauge<Integer>) throttledClients::get);
    }

    @Override
    public void run() {

        // With no clients the gauges report no activity and the average falls back to the initial
        // credits, and the walk is skipped.
        if (clients.isEmpty()) {

            activeClients.set(0);
            averageCredits.set(initialCredits);
            throttledClients.set(0);
            return;
        }

        final Iterator<Map.Entry<String, ThrottlingPublishCreditService.ClientState>> iterator = clients.entrySet().iterator();

        int activeClients = 0;
        int throttledClients = 0;
        long totalCredits = 0;
        // Counts every entry visited, including removed and full ones, and serves as the divisor
        // for the average credits.
        int numberOfItterations = 0;

        // Chosen once per tick from the previous tick's active count, so a change in the number of
        // refilled clients takes effect one tick later.
        final double sizeFactor = selectSizeFactor();

        while (iterator.hasNext()) {
            numberOfItterations++;

            final Map.Entry<String, ThrottlingPublishCreditService.ClientState> entry = iterator.next();
            final ThrottlingPublishCreditService.ClientState clientState = entry.getValue();
            final AtomicInteger credits = clientState.getCredits();
            // Credits are summed before the inactive check, so disconnected clients still count
            // toward this tick's average.
            totalCredits += credits.get();

            final String clientId = entry.getKey();
            final Channel channel = clientState.getChannel();

            // Inactive entries are dropped through the iterator and are neither refilled nor
            // counted as active.
            if (!channel.isActive()) {
                // this client disconnected...
                iterator.remove();
                continue;
            }

            // Clients at or above the initial credits get no refill and do not count as active;
            // any excess is clipped back to the initial value.
            if (credits.get() >= initialCredits) {
                if (credits.get() > initialCredits) {
                    // the credits never exceed the initial credits
                    credits.set(initialCredits);
                }
                continue;
            }

            // Add a random factor to create an imbalance between the clients.
            final double factor = sizeFactor * randomMultiplier();

            // add new credits for this tick
            final int credit = credits.addAndGet((int) (factor * globalCredits.get()));
            // Reached only by refilled clients; e.g. size factor 0.5, multiplier 1.2 and 1000
            // global credits add about 600 credits.
            activeClients++;

            final AtomicBoolean autoReading = clientState.getAutoRead();
            // Reads resume once the balance reaches initialCredits / resetDivisor, e.g. 1000 / 4 =
            // 250; the compareAndSet on the shared flag lets only one caller flip it per
            // suspension, and channels already reading are left alone.
            if (credit >= initialCredits / resetDivisor && !channel.config().isAutoRead() && autoReading.compareAndSet(false, true)) {
                // reset the automatic reading for the channel.
                // We allow publishes to be inbound for this channel.
                channel.config().setAutoRead(true);
                logger.trace("Automatic read from channel for client '{}' set to 'TRUE' by '{}' credits.", clientId, credit);

            }

            // A client counts as throttled while its flag is still false after this tick's
            // possible reset.
            if (!autoReading.get()) {
                throttledClients++;
            }
        }

        // Guards the division in case the map emptied between the isEmpty check and the walk.
        if (numberOfItterations > 0) {
            averageCredits.set((int) (totalCredits / numberOfItterations));
        }

        this.activeClients.set(activeClients);
        this.throttledClients.set(throttledClients);
    }

    /**
     * Above minClientsForLog active clients the share shrinks logarithmically, e.g. 1000 clients
     * give 1 - 3/10 = 0.7; above half that threshold, compared as a float so 5 means 2.5, the
     * greater-than factor applies, otherwise the less-or-equal factor.
     */
    private double selectSizeFactor() {
        final int activeClients = this.activeClients.get();

        if (activeClients > minClientsForLog) {
            //many active clients: shrink the factor logarithmically
            return 1 - Math.log10(activeClients) / 10;
        }
        if (activeClients > minClientsForLog / 2f) {
            return sizeFactorGreater;

        }

        return sizeFactorLessOrEqual;

    }

    /**
     * Spreads the multiplier around 1 by up to the configured percent: for 10 the draw is 0 to 19
     * plus 90, giving 0.90 to 1.09; a zero or negative percent returns 1, which also keeps nextInt
     * from getting a non-positive bound.
     */
    private double randomMultiplier() {
        if (randomFactorPercent <= 0) {
            return 1.0d;
        }

        return (double) (random.nextInt(randomFactorPercent * 2) + (100 - randomFactorPercent)) / 100;
    }
}
