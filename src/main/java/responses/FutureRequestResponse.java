package responses;

import com.google.common.util.concurrent.SettableFuture;

import exceptions.ClusterException;

import messaging.MessageStatus;
import messaging.RequestResponse;

import request.Request;

/**
 * The answer side of a request handled on this node: the answer completes a future instead of
 * going back over the cluster. A status other than OK fails it with a ClusterException.
 */
public class FutureRequestResponse<T> extends RequestResponse {

    private final SettableFuture<T> future;
    private final Request request;

    public FutureRequestResponse(final SettableFuture<T> future, final Request request) {
        super(null);
        this.future = future;
        this.request = request;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void sendStatusWithResult(final MessageStatus status, final Object result) {
        if (status == MessageStatus.OK) {
            future.set((T) result);
        } else {
            future.setException(new ClusterException(status, request.getRequestName()));
        }
    }
}
