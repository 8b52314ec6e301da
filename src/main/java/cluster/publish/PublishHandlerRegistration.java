package cluster.publish;

import app.dispatch.HandlerMap;
import app.list.BatchedPublishRequest;
import app.list.ClusterPublishRequest;

import cluster.BatchPublishRequestHandler;
import cluster.PublishDeduplicationRequestHandler;

import javax.inject.Inject;

/**
 * Hands the publishes that other nodes send for clients of this node to the batch and the
 * de-duplicating publish handler, through the router of incoming cluster requests.
 */
public class PublishHandlerRegistration {

    @Inject
    PublishHandlerRegistration(final HandlerMap handlers,
                               final BatchPublishRequestHandler batch,
                               final PublishDeduplicationRequestHandler publish) {
        handlers.register(BatchedPublishRequest.class, batch);
        handlers.register(ClusterPublishRequest.class, publish);
    }
}
