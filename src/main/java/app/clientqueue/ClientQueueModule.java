package app.clientqueue;

import com.google.inject.AbstractModule;

/**
 * Binds the client queues: the local Xodus storage and the replicated queue service.
 */
public class ClientQueueModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(EntryStore.class).to(LocalEntryStore.class);
        bind(LocalEntryStore.class).asEagerSingleton();
        bind(AsyncEntryStore.class).to(ClientQueueService.class);
        bind(QueueStore.class).to(ClientQueueService.class);
    }
}
