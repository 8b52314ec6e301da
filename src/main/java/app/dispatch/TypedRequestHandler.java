package app.dispatch;

import cluster.dispatch.NodeIdentity;

import com.google.common.util.concurrent.ListenableFuture;

import org.slf4j.Logger;

import request.FlowDescriptor;
import request.Request;

import scope.ClientScope;

import java.util.concurrent.Executor;

/**
 * A handler for requests that the owner of their key answers, with a result of the type that
 * {@link #getResultType()} names. Subclasses handle the request in {@code handle}.
 */
public abstract class TypedRequestHandler extends AbstractFlowHandler<Request> {

    protected TypedRequestHandler(final ClientScope localRegistry,
                                  final ClientScope remoteRegistry,
                                  final NodeIdentity identity,
                                  final int replicationFactor,
                                  final Logger logger,
                                  final Executor executor) {
        super(localRegistry, remoteRegistry, identity, replicationFactor, logger, executor);
    }

    public abstract ListenableFuture handle(FlowDescriptor request, String sender);

    public abstract ListenableFuture handle(Request request, String sender);

    @Override
    public ListenableFuture handleRequest(final FlowDescriptor descriptor, final String sender) {
        return handle(descriptor, sender);
    }

    @Override
    public ListenableFuture handleRequest(final Request request, final String sender) {
        return handle(request, sender);
    }
}
