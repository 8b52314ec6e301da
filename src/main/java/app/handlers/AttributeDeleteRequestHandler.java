/*
 * Handles an attribute store request by writing its value under the compound key with the
 * CURRENT_TIME bound and reporting only completion. The flow entry point and the plain request
 * entry point both cast the request and end in the same write. The replica count from the cluster
 * config is read once and passed to the base class along with both registries and the node
 * identity.
 */
package app.handlers;

import annotations.NotNull;
import app.dispatch.AbstractFlowHandler;
import app.holder.AttributeStoreRequest;
import app.keyindex.AttributeStore;
import app.keyindex.Bound;
import futures.FutureUtils;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import request.FlowDescriptor;
import request.Request;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class AttributeDeleteRequestHandler extends AbstractFlowHandler {

    private static final Logger logger = LoggerFactory.getLogger(AttributeDeleteRequestHandler.class);

    private final AttributeStore store;

    @Inject
    AttributeDeleteRequestHandler(@Qualifier final ClientScope localRegistry,
                                  @DirectPool final ClientScope remoteRegistry,
                                  final NodeIdentity identity,
                                  final ClusterConfigProvider configProvider,
                                  final AttributeStore store) {

        // The replica count is read once here, so later changes to the replication config do not
        // reach this handler.
        super(localRegistry, remoteRegistry, identity, configProvider.getReplicationConfig().getReplicaCount(), logger);

        this.store = store;
    }

    /**
     * Logs only the compound key, never the value, and only at trace level.
     */
    protected void traceRequest(AttributeStoreRequest request, String sender) {
        logger.trace("Received attribute store request for key {}.", request.getCompoundKey());
    }

    /**
     * The status from writeAttributeWithStatus is dropped. Converting to a Void future leaves only
     * the completion of the write for the caller.
     */
    public ListenableFuture<Void> deleteAttribute(final @NotNull AttributeStoreRequest request, final @NotNull String sender) {
        return FutureUtils.toVoidFuture(store.writeAttributeWithStatus(request.getCompoundKey(), request.getValue(), Bound.CURRENT_TIME));
    }

    /**
     * Void means no result value is produced. This matches the Void future returned by
     * deleteAttribute.
     */
    @Override
    protected final Class<Void> getResultType() {
        return Void.class;
    }

    /**
     * The cast throws ClassCastException for any other request type, and the same holds in
     * handleRequest below.
     */
    @Override public ListenableFuture processRequest(final @NotNull FlowDescriptor request, final @NotNull String sender) {
        return deleteAttribute((AttributeStoreRequest) request, sender);
    }

    @Override protected void logRequest(final FlowDescriptor request, final String sender) {
        traceRequest((AttributeStoreRequest) request, sender);
    }

    @Override public ListenableFuture handleRequest(final @NotNull Request request, final @NotNull String sender) {
        return deleteAttribute((AttributeStoreRequest) request, sender);
    }

}
