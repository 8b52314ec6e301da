/*
 * Reads a single attribute value as bytes for a request's compound key, using the store's
 * readAttributeValue. It does not call any delete or write method on the store. The flow entry
 * point and the plain request entry point both cast the request and delegate to removeValue. The
 * replica count from the cluster config goes to the base class at construction.
 */
package app.handlers;

import annotations.NotNull;
import app.dispatch.AbstractFlowHandler;
import app.holder.AttributeRetrieveRequest;
import app.keyindex.AttributeStore;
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
public class RemoveRequestHandler extends AbstractFlowHandler {

    private static final Logger logger = LoggerFactory.getLogger(RemoveRequestHandler.class);

    private final AttributeStore store;

    @Inject
    RemoveRequestHandler(@Qualifier final ClientScope localRegistry,
                           @DirectPool final ClientScope remoteRegistry,
                           final NodeIdentity identity,
                           final ClusterConfigProvider configProvider,
                           final AttributeStore store) {

        super(localRegistry, remoteRegistry, identity, configProvider.getReplicationConfig().getReplicaCount(), logger);

        this.store = store;
    }

    /**
     * Returns the read future directly, so a failure propagates as is. The sender is not used.
     */
    public ListenableFuture<byte[]> removeValue(final @NotNull AttributeRetrieveRequest request, final @NotNull String sender) {
        return store.readAttributeValue(request.getCompoundKey());
    }

    /**
     * byte[] matches the type of the future that removeValue returns.
     */
    @Override
    protected final Class<byte[]> getResultType() {
        return byte[].class;
    }

    /**
     * Casts to AttributeRetrieveRequest. Any other type throws ClassCastException, and
     * handleRequest below does the same.
     */
    @Override public ListenableFuture processRequest(final @NotNull FlowDescriptor request, final @NotNull String sender) {
        return removeValue((AttributeRetrieveRequest) request,sender);
    }

    @Override public ListenableFuture handleRequest(final @NotNull Request request, final @NotNull String sender) {
        return removeValue((AttributeRetrieveRequest) request, sender);
    }

}
