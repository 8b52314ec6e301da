/*
 * Answers whether one client is connected by asking the session store and passing the Boolean
 * future to the inherited sendResponse. The sender is not null-checked. The null checks sit inside
 * the try, so their NullPointerException is caught like any other failure.
 */
package cluster.handler;

import app.dispatch.ResponseFutureHandler;
import app.dispatch.RequestHandler;
import app.binding.ClientSessionStore;
import app.ext.CheckClientConnectedRequest;
import messaging.MessageStatus;
import messaging.RequestResponse;
import annotations.NotNull;
import errors.ErrorReporter;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

@LazySingleton
public class CheckClientConnectedRequestHandler extends ResponseFutureHandler implements RequestHandler<CheckClientConnectedRequest> {

    @NotNull
    private final ClientSessionStore service;

    @Inject
    CheckClientConnectedRequestHandler(@NotNull final ClientSessionStore service) {
        this.service = service;
    }

    @Override
    public void handle(@NotNull final CheckClientConnectedRequest request, @NotNull final RequestResponse response, @NotNull final String sender) {

        try {
            checkNotNull(request, "Request cannot be null");
            checkNotNull(response, "Response cannot be null");

            final ListenableFuture<Boolean> future = service.isClientConnected(request.getClientId());
            sendResponse(future, response, request.getRequestName());
        } catch (Throwable t) {
            // FAILED is sent before the error is reported, so the requester is answered even if
            // reporting itself throws.
            response.send(MessageStatus.FAILED);
            ErrorReporter.report("Exception at check connected clients request", t);
        }
    }
}
