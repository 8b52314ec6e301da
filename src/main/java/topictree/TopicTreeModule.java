package topictree;

import app.binding.SubscriptionStore;
import app.binding.SubscriptionStoreProvider;
import topics.TopicSegmentLookup;
import tree.TopicTreeApi;

import com.google.inject.AbstractModule;

/**
 * Bindings of the topic tree, the subscription store and the shared subscriptions.
 */
public class TopicTreeModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(TopicTreeApi.class).to(TopicTreeService.class);
        bind(TopicSegmentLookup.class).to(TopicTreeService.class);
        bind(SubscriptionStore.class).toProvider(SubscriptionStoreProvider.class);
    }
}
