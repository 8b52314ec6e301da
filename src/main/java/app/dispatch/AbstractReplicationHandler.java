package app.dispatch;

import cluster.dispatch.NodeIdentity;

import messaging.RequestResponse;

import org.slf4j.Logger;

import request.Request;

import scope.ClientScope;

/**
 * A flow handler for replication requests that the owner of a key sends to its replicas: only the
 * owner or a replica of the key in the local registry applies them.
 */
public abstract class AbstractReplicationHandler<T extends Request> extends AbstractFlowHandler<T> {

    protected AbstractReplicationHandler(final ClientScope localRegistry,
                                         final ClientScope remoteRegistry,
                                         final NodeIdentity identity,
                                         final int replicationFactor,
                                         final Logger logger) {
        super(localRegistry, remoteRegistry, identity, replicationFactor, logger);
    }

    @Override
    protected boolean isResponsible(final String key, final RequestResponse response) {
        return isReplicaOwner(key, response, getResultType());
    }
}
