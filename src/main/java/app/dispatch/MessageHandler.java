package app.dispatch;

import com.google.common.util.concurrent.ListenableFuture;
import messaging.RequestResponse;
import request.Request;

/**
 * Receives every request that reaches this node and hands it to the handler for its type.
 */
public interface MessageHandler {

    ListenableFuture<Void> dispatch(Request request, RequestResponse response, String sender);

    ListenableFuture<Void> shutdown();
}
