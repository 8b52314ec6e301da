/*
 * Processes FutureRequest messages through AbstractFlowHandler. The base class receives two client
 * scopes, this node's identity, the configured replica count and this class's logger.
 * processRequest, the base's hook, casts the incoming Request to FutureRequest and passes it to
 * forward. forward hands it to the session store's process method. getResultType reports Void to
 * match the future that forward returns.
 */
package cluster.handler;

import app.dispatch.AbstractFlowHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.ext.FutureRequest;
import annotations.NotNull;
import request.Request;
import qualifiers.Qualifier;
import qualifiers.DirectPool;
import scope.ClientScope;
import cluster.dispatch.NodeIdentity;
import cluster.dispatch.ClusterConfigProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class FutureRequestHandler extends AbstractFlowHandler<FutureRequest> implements RequestHandler<FutureRequest> {

    private static final Logger log = LoggerFactory.getLogger(FutureRequestHandler.class);

    @NotNull
    private final ClientSessionStore service;

    @Inject
    public FutureRequestHandler(@NotNull @Qualifier final ClientScope clientScope,
                                @NotNull @DirectPool final ClientScope directClientScope,
                                @NotNull final NodeIdentity nodeIdentity,
                                final ClusterConfigProvider clusterConfigProvider,
                                @NotNull final ClientSessionStore service){

        super(clientScope, directClientScope, nodeIdentity, clusterConfigProvider.getReplicationConfig().getReplicaCount(), log);
        this.service = service;
    }

    @Override
    public ListenableFuture processRequest(final Request request, final String sender) {
        // The cast assumes only FutureRequest instances arrive here; any other Request subtype
        // throws ClassCastException.
        return forward((FutureRequest) request, sender);
    }

    @NotNull
    public ListenableFuture<Void> forward(@NotNull final FutureRequest request, @NotNull final String fromNode) {
        // fromNode is not used. The store's future is returned unchanged, so its completion and
        // failure pass straight back to the caller.
        return service.process(request);
    }

    @NotNull
    @Override
    protected Class<Void> getResultType(){
        // Void.class matches the ListenableFuture<Void> returned by forward.
        return Void.class;
    }

}
