/*
 * Worker loop that takes message deliveries off a queue and hands each one to the extension
 * MessageConsumer registered for its consumer id. It asks for a new poll when the queue drains
 * back below a configured threshold. A consumer may finish within consume, throw, or switch to
 * asynchronous handling with a future. On the paths shown, each delivery is passed once to
 * messageAcks.onMessage, and global and per-consumer counters are updated. The loop runs until
 * stop is called.
 */
package app.consumer.runner;

import annotations.NotNull;
import annotations.Nullable;

import app.config.ConfigReader;
import app.consumer.ConsumerWorker;
import app.consumer.MessageDelivery;
import app.consumer.SubscriptionHandler;
import app.consumer2.ConsumerInputImpl;
import app.consumer2.ConsumerOutputImpl;

import extensiontasks.AuthenticationContext;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;

import errors.ErrorReporter;

import java.util.concurrent.atomic.AtomicBoolean;

import metrics.MetricNames;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerPollTask implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ConsumerPollTask.class);

    /**
     * Starts false, and the loop keeps going while it stays false; stop sets it to true. The flag
     * is checked only between deliveries, so a thread blocked in take wakes up only when a
     * delivery arrives or the thread is interrupted.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final @NotNull Counter processedCounter, timedOutCounter, exceptionalCounter;

    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull ConsumerWorker messageQueue;
    private final @NotNull AuthenticationContext consumerRegistry;
    private final @NotNull
    SubscriptionHandler messageAcks;
    /**
     * Read once at construction from "extension.consumer.poll-threshold".
     */
    private final int pollThreshold;

    ConsumerPollTask(final @NotNull ConsumerWorker messageQueue,
                      final @NotNull AuthenticationContext consumerRegistry,
                      final @NotNull SubscriptionHandler messageAcks,
                      final @NotNull MetricRegistry metricRegistry,
                      final @NotNull ConfigReader configReader) {
        this.messageQueue = messageQueue;
        this.consumerRegistry = consumerRegistry;
        this.messageAcks = messageAcks;
        processedCounter = metricRegistry.counter(MetricNames.EXTENSION_CONSUMER_PROCESSED.getMetricName());
        timedOutCounter = metricRegistry.counter(MetricNames.EXTENSION_CONSUMER_TIMED_OUT.getMetricName());
        exceptionalCounter = metricRegistry.counter(MetricNames.EXTENSION_CONSUMER_EXCEPTIONAL.getMetricName());
        pollThreshold = configReader.getInt("extension.consumer.poll-threshold");
        this.metricRegistry = metricRegistry;
    }

    @Override
    public void run() {
        // Remembers whether the previous take left the queue above the threshold.
        boolean overThreshold = false;
        while(!running.get()) {
            try{
                final MessageDelivery delivery = messageQueue.take();
                // For example, with a threshold of 100: a take that leaves 150 sets the flag. A
                // later take that leaves 100, which is not greater than 100, calls schedulePoll
                // once and clears the flag. Further takes at or below 100 do not poll again.
                if(messageQueue.size() > pollThreshold) {
                    overThreshold = true;
                } else {
                    if (overThreshold) {
                        // the queue was over the poll threshold and has drained below it again
                        messageAcks.schedulePoll();
                    }
                    overThreshold = false;
                }
                final MessageConsumer consumer = messageQueue.getConsumer(delivery.getConsumerId());
                // No consumer is registered for this id: the delivery is still passed to
                // onMessage, but no counters change.
                if (consumer == null) {
                    messageAcks.onMessage(delivery);
                } else {
                    // metricRegistry.counter returns the existing counter for the name or creates
                    // it, so per-consumer counters appear on first use.
                    final Counter perMessageCounter = processedCounter(delivery);
                    final ClassLoader fallback = Thread.currentThread().getContextClassLoader();
                    // consume runs with the consumer's own class loader as the context loader. The
                    // finally block restores the earlier loader, including when continue is taken.
                    Thread.currentThread().setContextClassLoader(consumer.getClass().getClassLoader());

                    // The output object records whether the consumer switched to async mode, which
                    // decides the branch taken after consume returns.
                    final ConsumerOutputImpl consumerOutput = new ConsumerOutputImpl(consumerRegistry);
                    try {
                        consumer.consume(new ConsumerInputImpl(delivery.getMessage()), consumerOutput);
                    } catch (Throwable t) {
                        LOG.error(
                                "Uncaught exception thrown in extension consumer '" + delivery.getConsumerId() + "', " +
                                        "Extensions are responsible on their own to handle exceptions.",
                                t);
                        // A throwing consumer still counts as processed and is passed to
                        // onMessage. continue skips the async and sync handling below.
                        exceptionalCounter.inc();
                        exceptionalCounter(delivery).inc();
                        messageAcks.onMessage(delivery);
                        processedCounter.inc();
                        perMessageCounter.inc();
                        ErrorReporter.handle(t);
                        continue;
                    }
                    finally {
                        Thread.currentThread().setContextClassLoader(fallback);
                    }
                    // The in-flight count goes up here and comes down in whichever callback the
                    // future triggers.
                    if(consumerOutput.isAsync()) {
                        messageQueue.getInFlightCount().incrementAndGet();
                        final SettableFuture<Boolean> future = consumerOutput.getAsyncFuture();
                        // A null future throws a NullPointerException, which the outer catch logs
                        // and reports.
                        Preconditions.checkNotNull(future);
                        Futures.addCallback(future, new FutureCallback<Boolean>() {
                            @Override
                            public void onSuccess(@Nullable final Boolean result) {
                                // A false result means the consumer timed out. A null or true
                                // result is a normal completion. Both paths pass the delivery on
                                // and count it as processed.
                                if (result != null && !result) {
                                    //timed out
                                    timedOutCounter(delivery).inc();
                                    timedOutCounter.inc();
                                }
                                messageQueue.getInFlightCount().decrementAndGet();
                                messageAcks.onMessage(delivery);
                                processedCounter.inc();
                                perMessageCounter.inc();
                            }

                            @Override
                            public void onFailure(@NotNull final Throwable t) {
                                processedCounter.inc();
                                perMessageCounter.inc();
                                exceptionalCounter.inc();
                                exceptionalCounter(delivery).inc();
                                LOG.error("Uncaught exception while processing message for extension consumers", t);
                                messageQueue.getInFlightCount().decrementAndGet();
                                messageAcks.onMessage(delivery);
                            }
                        }, MoreExecutors.directExecutor());
                    } else {
                        // The consumer finished within consume, so the delivery is counted and
                        // passed on right away.
                        processedCounter.inc();
                        perMessageCounter.inc();
                        messageAcks.onMessage(delivery);
                    }
                }

            }  catch (final InterruptedException e) {
                //do nothing
            }
            catch (Throwable t) {
                // Any other failure is logged and reported, and the loop goes on to the next
                // delivery.
                LOG.error("Uncaught exception while processing messages for extension consumers", t);
                ErrorReporter.handle(t);
            }
        }
    }

    private @NotNull
    Counter timedOutCounter(final MessageDelivery delivery) {
        // Per-consumer metric names embed the consumer id, for example ".timed-out.<id>.count".
        return metricRegistry.counter("com.hivemq.extension.consumer.messages.async.timed-out." + delivery.getConsumerId() + ".count");
    }

    private @NotNull
    Counter exceptionalCounter(final MessageDelivery delivery) {
        return metricRegistry.counter("com.hivemq.extension.consumer.messages.exceptional." + delivery.getConsumerId() + ".count");
    }

    private @NotNull Counter processedCounter(final MessageDelivery delivery) {
        return metricRegistry.counter("com.hivemq.extension.consumer.messages.processed." + delivery.getConsumerId() + ".count");
    }

    public void stop() {
        running.set(true);
    }
}
