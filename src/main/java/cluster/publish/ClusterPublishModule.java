package cluster.publish;

import cluster.dispatch.PublishDistributor;
import cluster.dispatch.PublishDistributorImpl;

import com.google.inject.AbstractModule;

/**
 * Publishing to clients whose sessions are on other nodes, and receiving such publishes for the
 * clients of this node.
 */
public class ClusterPublishModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(PublishDistributor.class).to(PublishDistributorImpl.class);
        bind(PublishHandlerRegistration.class).asEagerSingleton();
    }
}
