/*
 * Creates a fixed set of consumer workers at construction, one per configured thread. Each worker
 * is paired by index with its own single-thread executor, whose thread name carries the index and
 * the node id and whose activity is recorded in the metric registry. After injection, startWorkers
 * submits one polling task per worker to its matching executor. Consumer registrations and
 * removals are broadcast to every worker, so each worker holds the full set.
 */
package app.consumer;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotations.NotNull;
import app.config.ConfigReader;
import app.consumer.runner.PollingTaskFactory;
import cluster.dispatch.NodeIdentity;
import util.NamedThreadFactories;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

@LazySingleton
public class ConsumerWorkerPoolImpl implements ConsumerWorkerPool {

    private final @NotNull ImmutableList<ConsumerWorker> workers;
    private final @NotNull ImmutableList<ExecutorService> executors;

    private final @NotNull PollingTaskFactory pollingTaskFactory;
    private final @NotNull NodeIdentity nodeIdProvider;
    private final @NotNull MetricRegistry metricRegistry;

    @Inject
    public ConsumerWorkerPoolImpl(final @NotNull ConfigReader configReader, final @NotNull PollingTaskFactory pollingTaskFactory,
            final @NotNull NodeIdentity nodeIdProvider, final @NotNull MetricRegistry metricRegistry) {

        this.pollingTaskFactory = pollingTaskFactory;
        this.nodeIdProvider = nodeIdProvider;
        this.metricRegistry = metricRegistry;

        // A thread count of 4 creates workers 0 to 3 and executors 0 to 3; a count of 0 leaves
        // both lists empty.
        int threadCount = configReader.getInt("extension.plugin-consumer.thread-count");

        final ImmutableList.Builder<ConsumerWorker> workerBuilder = ImmutableList.builder();
        final ImmutableList.Builder<ExecutorService> executorBuilder = ImmutableList.builder();

        for (int i = 0; i < threadCount; i++) {
            workerBuilder.add(new ConsumerWorkerImpl());
            executorBuilder.add(createExecutor(i));
        }

        workers = workerBuilder.build();
        executors = executorBuilder.build();
    }

    private @NotNull ListeningExecutorService createExecutor(final int index) {

        ThreadFactory threadFactory = NamedThreadFactories.create("extension-consumer-" + index + "," + nodeIdProvider.getNodeId());

        ExecutorService executor = Executors.newSingleThreadExecutor(threadFactory);
        // The metrics wrapper is applied before the listening decorator, so submitted tasks are
        // counted under a name ending in the executor index.
        executor = new InstrumentedExecutorService(executor, metricRegistry, "com.hivemq.extension.consumer.executor." + index);

        return MoreExecutors.listeningDecorator(executor);
    }

    @PostConstruct
    public void startWorkers() {
        for (int i = 0; i < executors.size(); i++) {
            // Worker i is polled by a task on executor i, and each executor has a single thread of
            // its own.
            executors.get(i).submit(pollingTaskFactory.create(workers.get(i)));
        }
    }

    @Override
    public @NotNull ImmutableList<ConsumerWorker> getWorkers() {
        return workers;
    }

    @Override
    public void addConsumer(final @NotNull String id, final @NotNull ConsumerRegistration consumerRegistration) {
        // Every worker gets every consumer, because the subscription handler routes each queue to
        // a worker by hashing the queue name, not by consumer.
        for (ConsumerWorker worker : workers) {
            worker.addConsumer(id, consumerRegistration);
        }
    }

    @Override
    public void removeConsumer(final @NotNull String id) {
        for (ConsumerWorker worker : workers) {
            worker.removeConsumer(id);
        }
    }
}
