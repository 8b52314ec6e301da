/*
 * Throttles publishing clients with per-client credits: each inbound publish consumes its
 * estimated cost, and a balance at or below zero turns off auto-read on the client's channel.
 * recordCost feeds the observed publish latency into one of several moving averages, selected by
 * routing the topic through BucketRouter, and estimateCost reads that average back. A
 * PublishCreditAdjuster, scheduled at a fixed rate, shares the client map and the global credits
 * and refills balances and re-enables reads. CPU and memory load listeners shrink the global
 * credits, which slows the refill.
 */
package app.publish.credit;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.config.ConfigReader;

import cluster.dispatch.NodeIdentity;

import publish.PublishMessage;

import buckets.BucketRouter;

import util.AttributeKeys;

import util.NamedThreadFactories;

import load.LoadLevel;

import cpu.CpuLoadMonitor;

import memory.MemoryLoadMonitor;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import annotations.NotNull;

/**
 * Throttles clients by giving each of them publish credits, which are consumed by the estimated cost of each publish
 * and refilled periodically.
 *
 * The refill depends on the global credits, which shrink when the CPU or memory load rises.
 */
@LazySingleton
public class ThrottlingPublishCreditService implements PublishCreditService {

    private static final Logger logger = LoggerFactory.getLogger(ThrottlingPublishCreditService.class);

    /**
     * Multiplier applied to the estimated cost of retained publishes.
     */
    private final int retainedPublishFactor;
    /**
     * Starting and maximum balance of each client, and with windowSize the cap on one recorded
     * cost sample.
     */
    private final int publishCredits;
    @VisibleForTesting
    @NotNull
    final MovingAverage[] windows;
    private final int movingAverageCount;
    @VisibleForTesting
    final int processorCount;

    @NotNull
    private final AtomicInteger globalCredits;

    @VisibleForTesting
    final ConcurrentMap<String, ClientState> clients = new ConcurrentSkipListMap<>();
    /**
     * Latest level of each monitor, kept so either listener can take the higher of both.
     */
    private final AtomicReference<LoadLevel> cpuLoad = new AtomicReference<>(LoadLevel.NONE);
    private final AtomicReference<LoadLevel> memoryLoad = new AtomicReference<>(LoadLevel.NONE);
    /**
     * Subscriber counts are divided by this when weighting a recorded cost.
     */
    private final int minSubscriberFactor;
    private final int windowSize;

    @Inject
    ThrottlingPublishCreditService(final @NotNull ConfigReader configReader,
                                   final @NotNull CpuLoadMonitor cpuLoadMonitor,
                                   final @NotNull MemoryLoadMonitor memoryLoadMonitor,
                                   final @NotNull MetricRegistry metricRegistry,
                                   final @NotNull NodeIdentity nodeIdentity) {

        final int startingCost = configReader.getInt("publish.cost.default");
        final int initialCredits = configReader.getInt("initial.client-credits.per-tick");
        windowSize = configReader.getInt("moving.average.window.size");
        minSubscriberFactor = configReader.getInt("min.subscriber.count.factor");
        movingAverageCount = configReader.getInt("moving.average.count");
        retainedPublishFactor = configReader.getInt("retained.publish.factor");

        windows = new MovingAverage[movingAverageCount];

        publishCredits = configReader.getInt("initial.client-credits.publish");
        // The global pool starts at the per-tick initial credits, the value used at load level
        // zero.
        globalCredits = new AtomicInteger(initialCredits);

        processorCount = Runtime.getRuntime().availableProcessors();

        //Create the windows of values that contain the information used for throttling credits.
        for (int i = 0; i < movingAverageCount; i++) {
            // Each window starts with the default cost as its only sample, so estimates use it
            // until real costs arrive.
            final MovingAverage window = new MovingAverage(windowSize, startingCost);
            windows[i] = window;
        }

        // The refill task starts with zero delay and reads clients and globalCredits, so both are
        // set up before this call.
        subscribeLoadListeners(cpuLoadMonitor, memoryLoadMonitor, initialCredits);
        startCreditRefill(configReader, metricRegistry, nodeIdentity);
    }

    /**
     * Listens to the CPU and memory load levels and lowers the global credits when the higher of both rises.
     *
     * @param cpuLoadMonitor provides the CPU load level.
     * @param memoryLoadMonitor provides the memory load level.
     * @param initialCredits the global credits per tick without load, divided by the squared load level plus one.
     */
    private void subscribeLoadListeners(
            final CpuLoadMonitor cpuLoadMonitor,
            final MemoryLoadMonitor memoryLoadMonitor,
            final int initialCredits) {

        cpuLoadMonitor.addListener(level -> {
            cpuLoad.set(level);
            final int highest = Math.max(level.getValue(), memoryLoad.get().getValue());
            // Divides by the square of the higher level plus one: level 0 keeps the full credits,
            // 1 divides by 4 and 2 by 9, e.g. 900 becomes 225 or 100.
            globalCredits.set(initialCredits / (int)Math.pow(highest + 1, 2));
        });

        memoryLoadMonitor.addListener(level -> {
            memoryLoad.set(level);
            final int highest = Math.max(level.getValue(), cpuLoad.get().getValue());
            // Mirrors the CPU listener with the roles swapped, so whichever monitor fires last
            // still uses the other's latest level.
            globalCredits.set(initialCredits / (int)Math.pow(highest + 1, 2));
        });
    }

    /**
     * Schedules the periodic credit refill at the configured rate in milliseconds.
     */
    private void startCreditRefill(final ConfigReader configReader, final MetricRegistry metricRegistry,
                                   final NodeIdentity nodeIdentity) {
        final ThreadFactory threadFactory = NamedThreadFactories
                .create("hivemq-publish-credit-service-scheduled-executor-%d," + nodeIdentity.getId());
        // A single-thread scheduled pool, wrapped for metrics, runs the adjuster.
        final ListeningScheduledExecutorService executor = MoreExecutors
                .listeningDecorator(new InstrumentedScheduledExecutorService(
                        Executors.newScheduledThreadPool(1, threadFactory),
                        metricRegistry,
                        "com.hivemq.publish-credit-service.scheduled-executor"));

        final long addCreditsRate = configReader.getLong("publish.service.add-credits.rate");
        // The first refill runs right away; the adjuster receives publishCredits as the per-client
        // cap, while globalCredits sets the refill amount.
        executor.scheduleAtFixedRate(new PublishCreditAdjuster(clients, publishCredits, globalCredits, metricRegistry,
                configReader), 0, addCreditsRate, TimeUnit.MILLISECONDS);
    }

    /**
     * Records the time elapsed since the publish's timestamp, scaled by the subscriber count, in the moving average of
     * the publish's topic.
     * @param publish the publish whose cost is recorded.
     * @param costSubscribers the number of subscribers of the publish.
     */
    @Override
    public void recordCost(final @NotNull PublishMessage publish, final int costSubscribers) {

        Preconditions.checkNotNull(publish, "A publish must never be null");

        final String topic = publish.getTopic();

        // Counts below the minimum give a weight of 1, others the integer quotient, e.g. a minimum
        // of 10 and 35 subscribers give 3.
        final long subscriberCount = costSubscribers < minSubscriberFactor ? 1 : costSubscribers / minSubscriberFactor;

        // The raw cost is the milliseconds since the publish timestamp times that weight, computed
        // in long and then clamped to the int range.
        long cost = (System.currentTimeMillis() - publish.getTimestamp()) * subscriberCount;
        //We do not want this to be larger than the size of an integer
        cost = cost > Integer.MAX_VALUE ? Integer.MAX_VALUE : cost;

        // Caps one sample at publishCredits * windowSize, clamped to int, so a single sample moves
        // a full window's average by at most publishCredits, e.g. 100 credits and window 10 give a
        // cap of 1000.
        final long maxCost = (long) publishCredits * windowSize;
        long totalCost = maxCost > Integer.MAX_VALUE ? Integer.MAX_VALUE : maxCost;

        final long finalCost = cost < totalCost ? cost : totalCost;
        windows[BucketRouter.route(topic, movingAverageCount)].add((int) finalCost);
        logger.debug("Cost of a publish on topic '{}': '{}', estimated cost now '{}' credits.", topic, finalCost, estimateCost(publish));
    }

    @Override
    public void removeClient(final @NotNull Channel channel) {
        Preconditions.checkNotNull(channel, "A channel must never be null");

        // Clients without a client id were never added, because consumeCredits returns before
        // tracking them.
        final String clientId = channel.attr(AttributeKeys.CLIENT_ID).get();
        if (clientId != null) {
            clients.remove(clientId);
        }
    }

    @Override
    public void consumeCredits(final @NotNull Channel channel, final @NotNull PublishMessage publish) {

        Preconditions.checkNotNull(channel, "A channel must never be null");
        Preconditions.checkNotNull(publish, "A publish must never be null");

        // A publish from an inactive channel only drops that client's state and charges nothing.
        if (!channel.isActive()) {
            removeClient(channel);
            return;
        }

        final int credits = estimateCost(publish);
        // A negative estimate would add credits instead of taking them, so it is rejected.
        Preconditions.checkArgument(credits > -1, "Credits must be positive");
        final String clientId = channel.attr(AttributeKeys.CLIENT_ID).get();

        if (clientId == null) {
            return;
        }

        // Get followed by putIfAbsent makes concurrent first publishes of one client share one
        // state, the later caller adopting the stored one; new clients start with full
        // publishCredits and reading enabled.
        ClientState clientState = null;
        while (clientState == null) {
            clientState = clients.get(clientId);
            if (clientState == null) {
                final ClientState newClientState = new ClientState(
                        channel, new AtomicInteger(publishCredits), new AtomicBoolean(true));
                clientState = clients.putIfAbsent(clientId, newClientState);
                if (clientState == null) {
                    clientState = newClientState;
                }
            }
        }

        final AtomicInteger availableCredits = clientState.getCredits();
        int credit = availableCredits.get();
        // Only a non-negative balance is charged; e.g. 50 credits and a cost of 80 leave -30,
        // which the next step treats as exhausted.
        if (credit >= 0) {
            credit = availableCredits.addAndGet(credits * -1);
        }

        // The shared flag is cleared with auto-read so the adjuster counts the client as throttled
        // and can re-enable it, and the balance is reset to 0 so the refill starts from zero
        // instead of from a debt.
        if (credit <= 0) {
            if (channel.config().isAutoRead()) {
                // Indicate that we do not receive new Publishes from this client while waiting for new credits.
                channel.config().setAutoRead(false);
                clientState.getAutoRead().set(false);
                logger.trace("Automatic read from channel for client '{}' set to 'FALSE' by '{}' credits.", clientId, credit);
            }
            availableCredits.set(0);
        }
    }

    @Override
    public int estimateCost(final @NotNull PublishMessage payload) {

        Preconditions.checkNotNull(payload, "A publish must never be null");

        // The topic selects the same window that recordCost writes to.
        final int costPayloadSize = BucketRouter.route(payload.getTopic(), movingAverageCount);
        int cost = windows[costPayloadSize].getAverage();
        if (payload.isRetained()) {
            cost *= retainedPublishFactor;
        }
        // E.g. an average of 20 on 4 processors costs 20 * 8 / 4 = 40 credits, and 10 on 16
        // processors.
        return (cost * 8) / processorCount;
    }

    /**
     * Untracked clients report the full starting balance, the value their first charged publish
     * starts from.
     */
    public int getClientCredits(final @NotNull String clientId) {
        final ClientState clientState = clients.get(clientId);
        if (clientState == null) {
            return publishCredits;
        } else {
            return clientState.getCredits().get();
        }
    }

    /**
     * Per-client balance and read flag, shared by reference between consumeCredits and the
     * adjuster so both update the same atomics.
     */
    public static class ClientState {
        @NotNull
        private final Channel channel;
        @NotNull
        private final AtomicInteger credits;
        @NotNull
        private final AtomicBoolean autoRead;

        ClientState(final @NotNull Channel channel, final @NotNull AtomicInteger credits, final @NotNull AtomicBoolean autoReading) {
            this.channel = channel;
            this.credits = credits;
            this.autoRead = autoReading;
        }

        @NotNull
        public AtomicInteger getCredits() {
            return credits;
        }

        @NotNull
        public AtomicBoolean getAutoRead() {
            return autoRead;
        }

        @NotNull
        public Channel getChannel() {
            return channel;
        }
    }
}
