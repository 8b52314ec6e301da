package app.dispatch;

import cluster.dispatch.NodeIdentity;

import messaging.RequestResponse;

import org.slf4j.Logger;

import scope.ClientScope;

import java.util.concurrent.Executor;

/**
 * A handler for replicated changes: only a node that holds a replica of the request's key applies
 * it; others answer NOT_RESPONSIBLE.
 */
public abstract class BaseRequestHandler extends TypedRequestHandler {

    protected BaseRequestHandler(final ClientScope localRegistry,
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
