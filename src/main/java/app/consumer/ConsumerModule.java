package app.consumer;

import com.google.inject.AbstractModule;

/**
 * The extension message consumers: the subscription handler that polls the consumer queues and the
 * worker pool that hands the messages to the consumers.
 */
public class ConsumerModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SubscriptionHandler.class).to(PollingSubscriptionHandler.class);
        bind(ConsumerWorkerPool.class).to(ConsumerWorkerPoolImpl.class);
    }
}
