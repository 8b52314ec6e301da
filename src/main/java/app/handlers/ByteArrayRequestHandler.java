/*
 * Reads an attribute value as a byte array for the compound key carried by an
 * AttributeDeleteRequest. The handler only reads through fetchAttributeValue and writes nothing.
 * The flow entry point and the plain request entry point both cast the request and delegate to
 * fetchBytes. The replica count from the cluster config is passed to the base class at
 * construction.
 */
package app.handlers;

import annotations.NotNull;
import app.dispatch.AbstractFlowHandler;
import app.holder.AttributeDeleteRequest;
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
public class ByteArrayRequestHandler extends AbstractFlowHandler {

    private static final Logger logger = LoggerFactory.getLogger(ByteArrayRequestHandler.class);

    private final AttributeStore store;

    @Inject
    ByteArrayRequestHandler(@Qualifier final ClientScope localRegistry,
                            @DirectPool final ClientScope remoteRegistry,
                            final NodeIdentity identity,
                            final ClusterConfigProvider configProvider,
                            final AttributeStore store) {

        super(localRegistry, remoteRegistry, identity, configProvider.getReplicationConfig().getReplicaCount(), logger);

        this.store = store;
    }

    /**
     * The store's future is returned directly, so its result and any failure reach the caller
     * unchanged. The sender argument is not used.
     */
    public ListenableFuture<byte[]> fetchBytes(final @NotNull AttributeDeleteRequest request, final @NotNull String sender) {
        return store.fetchAttributeValue(request.getCompoundKey());
    }

    /**
     * Declares byte[] so that the result type matches the future returned by fetchBytes.
     */
    @Override
    protected final Class<byte[]> getResultType() {
        return byte[].class;
    }

    /**
     * Casts to AttributeDeleteRequest. Any other type throws ClassCastException, and handleRequest
     * below does the same.
     */
    @Override public ListenableFuture processRequest(final @NotNull FlowDescriptor request, final @NotNull String sender) {
        return fetchBytes((AttributeDeleteRequest) request, sender);
    }

    @Override public ListenableFuture handleRequest(final @NotNull Request request, final @NotNull String sender) {
        return fetchBytes((AttributeDeleteRequest) request, sender);
    }

}
