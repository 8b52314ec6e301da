package app.dispatch;

import cluster.dispatch.NodeIdentity;

import messaging.RequestResponse;

import org.slf4j.Logger;

import request.Request;

import scope.ClientScope;

import java.util.concurrent.Executor;

/**
 * A handler for replicated queue changes: only a node that holds a replica of the queue applies
 * the change (in {@code handleRequest}); others answer NOT_RESPONSIBLE. The answer is sent on the
 * given executor.
 */
public abstract class AbstractQueuedRequestHandler extends AbstractFlowHandler<Request> {

    protected AbstractQueuedRequestHandler(final ClientScope localRegistry,
                                           final ClientScope remoteRegistry,
                                           final NodeIdentity identity,
                                           final int replicationFactor,
                                           final Logger logger,
                                           final Executor executor) {
        super(localRegistry, remoteRegistry, identity, replicationFactor, logger, executor);
    }

    @Override
    protected boolean isResponsible(final String key, final RequestResponse response) {
        return isReplicaOwner(key, response, getResultType());
    }
}
