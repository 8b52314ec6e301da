/*
 * Handles a conditional attribute write and returns the store's Payload result. The request's
 * ifNewer flag picks the kind of version bound passed to the store. The flow entry point and the
 * plain request entry point both cast and delegate to storeAttribute. The replica count is read
 * from the cluster config at construction and handed to the base class with both registries.
 */
package app.handlers;

import annotations.NotNull;
import app.dispatch.AbstractFlowHandler;
import app.holder.AttributeStoreIfNewerRequest;
import app.keyindex.AttributeStore;
import app.keyindex.ExclusiveBound;
import app.keyindex.InclusiveBound;
import app.keyindex.Payload;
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
public class AttributeStoreRequestHandler extends AbstractFlowHandler {

    private static final Logger logger = LoggerFactory.getLogger(AttributeStoreRequestHandler.class);

    private final AttributeStore store;

    @Inject
    AttributeStoreRequestHandler(@Qualifier final ClientScope localRegistry,
                        @DirectPool final ClientScope remoteRegistry,
                        final NodeIdentity identity,
                        final ClusterConfigProvider configProvider,
                        final AttributeStore store) {

        super(localRegistry, remoteRegistry, identity, configProvider.getReplicationConfig().getReplicaCount(), logger);

        this.store = store;
    }

    /**
     * Trace output carries only the compound key. The version and the ifNewer flag are not logged.
     */
    protected void traceRequest(AttributeStoreIfNewerRequest request, String sender) {
        logger.trace("Received attribute store request for key {}.", request.getCompoundKey());
    }

    public ListenableFuture<Payload> storeAttribute(final @NotNull AttributeStoreIfNewerRequest request, final @NotNull String sender) {
        // For example, version 7 with ifNewer true passes InclusiveBound(7). The same request with
        // ifNewer false passes ExclusiveBound(7). The key and value are identical on both paths.
        if(request.isIfNewer()){
            return store.writeAttributeWithStatus(request.getCompoundKey(), request.getValue(), new InclusiveBound(request.getVersion()));
        } else {
            return store.writeAttributeWithStatus(request.getCompoundKey(), request.getValue(), new ExclusiveBound(request.getVersion()));
        }
    }

    /**
     * Payload is the type of the store's write status, which this handler returns unchanged.
     */
    @Override
    protected final Class<Payload> getResultType() {
        return Payload.class;
    }

    /**
     * Casts to AttributeStoreIfNewerRequest. Any other type throws ClassCastException, and
     * handleRequest below does the same.
     */
    @Override public ListenableFuture processRequest(final @NotNull FlowDescriptor request, final @NotNull String sender) {
        return storeAttribute((AttributeStoreIfNewerRequest) request, sender);
    }

    @Override protected void logRequest(final FlowDescriptor request, final String sender) {
        traceRequest((AttributeStoreIfNewerRequest) request, sender);
    }

    @Override public ListenableFuture handleRequest(final @NotNull Request request, final @NotNull String sender) {
        return storeAttribute((AttributeStoreIfNewerRequest) request, sender);
    }

}
