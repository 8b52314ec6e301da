/*
 * Reads every stored value for a request's key and returns them as a ValueSet. The lookup uses
 * getKey rather than a compound key, and nothing is written. The flow entry point and the plain
 * request entry point both cast the request and delegate to getValue. The replica count from the
 * cluster config is passed to the base class.
 */
package app.handlers;

import annotations.NotNull;
import app.dispatch.AbstractFlowHandler;
import app.holder.AttributeRetrieveAttributeRequest;
import app.keyindex.AttributeStore;
import app.keyindex.ValueSet;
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
public class GetRequestHandler extends AbstractFlowHandler {

    private static final Logger logger = LoggerFactory.getLogger(GetRequestHandler.class);

    private final AttributeStore store;

    @Inject
    GetRequestHandler(@Qualifier final ClientScope localRegistry,
                      @DirectPool final ClientScope remoteRegistry,
                      final NodeIdentity identity,
                      final ClusterConfigProvider configProvider,
                      final AttributeStore store) {

        super(localRegistry, remoteRegistry, identity, configProvider.getReplicationConfig().getReplicaCount(), logger);

        this.store = store;
    }

    /**
     * Returns the store's future unchanged, so a failed read reaches the caller as a failed
     * future. The sender is not used.
     */
    public ListenableFuture<ValueSet> getValue(final @NotNull AttributeRetrieveAttributeRequest request, final @NotNull String sender) {
        return store.readAllValues(request.getKey());
    }

    /**
     * Unlike the other handlers here, this is not final, so a subclass may change the declared
     * result type.
     */
    @Override
    protected Class<ValueSet> getResultType() {
        return ValueSet.class;
    }

    /**
     * Casts to AttributeRetrieveAttributeRequest. Any other type throws ClassCastException, and
     * handleRequest below does the same.
     */
    @Override
    public ListenableFuture processRequest(final @NotNull FlowDescriptor request, final @NotNull String sender) {
        return getValue((AttributeRetrieveAttributeRequest) request, sender);
    }

    @Override public ListenableFuture handleRequest(final @NotNull Request request, final @NotNull String sender) {
        return getValue((AttributeRetrieveAttributeRequest) request, sender);
    }

}
