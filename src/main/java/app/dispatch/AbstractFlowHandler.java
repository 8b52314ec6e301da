package app.dispatch;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import cluster.dispatch.NodeIdentity;

import java.util.concurrent.Executor;

import messaging.RequestResponse;

import org.slf4j.Logger;

import request.FlowDescriptor;
import request.Request;

import scope.ClientScope;

/**
 * A request handler for keyed requests: when this node holds the request's routing key (as owner
 * or replica, see {@link #isAccessible}), the request is logged, processed by the subclass, and the
 * resulting future is sent back as the response.
 * <p>
 * Subclasses implement one of the processing entry points; they call each other in the order
 * {@code handleRequest(FlowDescriptor)} &rarr; {@code processDescriptor} &rarr;
 * {@code processRequest(FlowDescriptor)} &rarr; {@code handleRequest(Request)} &rarr;
 * {@code processRequest(Request)}, so the first one a subclass overrides is used. The result type
 * is given by {@link #getResultType()} or {@link #responseType()}.
 */
public abstract class AbstractFlowHandler<T extends Request> extends AbstractRequestHandler implements RequestHandler<T> {

    protected final Logger logger;
    protected final Executor executor;

    protected AbstractFlowHandler(final ClientScope localRegistry,
                                  final ClientScope remoteRegistry,
                                  final NodeIdentity identity,
                                  final int replicationFactor,
                                  final Logger logger) {
        this(localRegistry, remoteRegistry, identity, replicationFactor, logger, MoreExecutors.directExecutor());
    }

    protected AbstractFlowHandler(final ClientScope localRegistry,
                                  final ClientScope remoteRegistry,
                                  final NodeIdentity identity,
                                  final int replicationFactor,
                                  final Logger logger,
                                  final Executor executor) {
        super(localRegistry, remoteRegistry, identity, replicationFactor);
        this.logger = logger;
        this.executor = executor;
    }

    @Override
    public void handle(final T request, final RequestResponse response, final String sender) {
        final FlowDescriptor descriptor = (FlowDescriptor) request;
        if (!isResponsible(descriptor.getRoutingKey(), response)) {
            return;
        }
        logRequest(descriptor, sender);
        final ListenableFuture<?> future;
        try {
            future = handleRequest(descriptor, sender);
        } catch (final RuntimeException e) {
            sendResponseWithExecutor(Futures.immediateFailedFuture(e), response, descriptor.getRequestName(), executor);
            return;
        }
        sendResponseWithExecutor(future, response, descriptor.getRequestName(), executor);
    }

    /**
     * Whether this node serves the key; if not, the NOT_RESPONSIBLE answer has been sent.
     */
    protected boolean isResponsible(final String key, final RequestResponse response) {
        return isAccessible(key, response, getResultType());
    }

    protected Class<?> getResultType() {
        return responseType();
    }

    protected Class<?> responseType() {
        return Void.class;
    }

    protected void logRequest(final FlowDescriptor request, final String sender) {
        if (logger.isTraceEnabled()) {
            logger.trace("Received {} for key {} from {}.", request.getRequestName(), request.getRoutingKey(), sender);
        }
    }

    public ListenableFuture handleRequest(final FlowDescriptor descriptor, final String sender) {
        return processDescriptor(descriptor, sender);
    }

    public ListenableFuture processDescriptor(final FlowDescriptor descriptor, final String sender) {
        return processRequest(descriptor, sender);
    }

    public ListenableFuture processRequest(final FlowDescriptor descriptor, final String sender) {
        return handleRequest((Request) descriptor, sender);
    }

    public ListenableFuture handleRequest(final Request request, final String sender) {
        return processRequest(request, sender);
    }

    public ListenableFuture processRequest(final Request request, final String sender) {
        return Futures.immediateFailedFuture(
                new UnsupportedOperationException(getClass().getSimpleName() + " does not handle " + request.getRequestName()));
    }
}
