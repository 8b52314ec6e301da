package app.store;

import com.google.inject.AbstractModule;

/**
 * The retained message store of this node, opened at start.
 */
public class RetainedStoreModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(RetainedMessagePageStore.class).asEagerSingleton();
        bind(AsyncPageStore.class).to(RetainedMessagePageStore.class);
        bind(PageStore.class).to(RetainedMessagePageStore.class);
    }
}
