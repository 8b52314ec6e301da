/*
 * Injectable subclass of DirectRequestHandler that adds no behaviour of its own. Its constructor
 * passes the two client scopes, the node identity, the cluster config provider and the queue store
 * straight to the superclass.
 */
package app.dispatch2;

import annotations.NotNull;

import app.clientqueue.QueueStore;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import javax.inject.Inject;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import scope.ClientScope;

/**
 * The handler that provider/ProviderRegistry registers for QueueSharedRemoveReplicationRequest:
 * the {@link DirectRequestHandler}, under the name the registry uses.
 */
public class AttributeKey2 extends DirectRequestHandler {

    @Inject
    AttributeKey2(@Qualifier @NotNull final ClientScope clientScope,
                  @DirectPool @NotNull final ClientScope directClientScope,
                  @NotNull final NodeIdentity localIdentity,
                  @NotNull final ClusterConfigProvider clusterConfigProvider,
                  @NotNull final QueueStore service) {
        super(clientScope, directClientScope, localIdentity, clusterConfigProvider, service);
    }
}
