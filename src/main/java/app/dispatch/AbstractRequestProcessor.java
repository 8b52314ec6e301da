/*
 * Routes each incoming request to one of two abstract methods that build a ListenableFuture,
 * choosing by whether the request is a FlowDescriptor, and passes that future to the response. The
 * two client scopes, node identity, timeout and logger are fixed at construction and exposed to
 * subclasses.
 */
package app.dispatch;

import annotations.NotNull;
import cluster.dispatch.NodeIdentity;
import messaging.MessageStatus;
import messaging.RequestResponse;
import request.FlowDescriptor;
import request.Request;
import scope.ClientScope;

import com.google.common.util.concurrent.ListenableFuture;

import org.slf4j.Logger;

/**
 * A request handler that answers with the future a subclass computes: keyed requests go to
 * processFlow, all others to process. The future's value is sent once it is done.
 */
public abstract class AbstractRequestProcessor implements RequestHandler<Request> {

    @NotNull
    protected final ClientScope clientScope;
    @NotNull
    protected final ClientScope directClientScope;
    @NotNull
    protected final NodeIdentity nodeIdentity;
    protected final long timeout;
    @NotNull
    protected final Logger log;

    protected AbstractRequestProcessor(@NotNull final ClientScope clientScope,
                                       @NotNull final ClientScope directClientScope,
                                       @NotNull final NodeIdentity nodeIdentity,
                                       final long timeout,
                                       @NotNull final Logger log) {
        this.clientScope = clientScope;
        this.directClientScope = directClientScope;
        this.nodeIdentity = nodeIdentity;
        this.timeout = timeout;
        this.log = log;
    }

    /**
     * Only failures thrown while the future is being built reach the catch below; a future that
     * later fails is handed to the response as it is.
     */
    @Override
    public void handle(@NotNull final Request request, @NotNull final RequestResponse response, @NotNull final String sender) {
        try {
            // Keyed requests take this branch. For example, a ClientSessionReplicationRequest goes
            // to processFlow, while a plain Request such as ClientStateQuery goes to process.
            if (request instanceof FlowDescriptor) {
                response.send(processFlow((FlowDescriptor) request, sender));
            } else {
                response.send(process(request, sender));
            }
        } catch (final Throwable t) {
            log.error("Exception while handling {} from {}.", request.getRequestName(), sender, t);
            response.sendStatus(MessageStatus.FAILED);
        }
    }

    /**
     * The type of the answer.
     */
    @NotNull
    protected abstract Class<?> resultClass();

    @NotNull
    public abstract ListenableFuture processFlow(@NotNull FlowDescriptor payload, @NotNull String nodeId);

    @NotNull
    public abstract ListenableFuture process(@NotNull Request request, @NotNull String nodeId);
}
