package cluster.publish;

import cluster.dispatch.PublishDistributor;
import cluster.dispatch.PublishDistributorImpl;

import com.google.inject.AbstractModule;

/**
 * Publishing to clients whose sessions are on other nodes.
 */
public class ClusterPublishModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(PublishDistributor.class).to(PublishDistributorImpl.class);
    }
}
