package app.dispatch;

import messaging.MessageStatus;
import messaging.RequestResponse;
import futures.FutureUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import errors.ErrorReporter;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a {@link ListenableFuture} into a {@link FutureCallback} to send the result using a  {@link RequestResponse}
 */
public abstract class ResponseFutureHandler {
    private static final Logger logger = LoggerFactory.getLogger(ResponseFutureHandler.class);

    /**
     * Each completed future gets exactly one reply: the result, an empty reply for null, or
     * FAILED. The thread that sends it is left to FutureUtils.addCallback.
     */
    protected <T> void sendResponse(final ListenableFuture<T> future, final RequestResponse response, String context) {
        FutureUtils.addCallback(future, new ResponseCallback<>(response, context));
    }

    // Makes it possible to use an extra executor for processing the sending of responses
    protected <T> void sendResponse(final ListenableFuture<T> future, final RequestResponse response, String context, Executor callbackExecutor) {
        sendResponseWithExecutor(future, response, context, callbackExecutor);
    }

    protected <T> void sendResponseWithExecutor(final ListenableFuture<T> future, final RequestResponse response, String context, Executor callbackExecutor) {
        // The callback, and so the sending of the reply, runs on callbackExecutor instead of on
        // the thread that completes the future.
        Futures.addCallback(future, new ResponseCallback<>(response, context), callbackExecutor);
    }

    /**
     * Private wrapper which will send the result of a future to the given {@link RequestResponse}
     */
    private static class ResponseCallback<T> implements FutureCallback<T> {
        private final RequestResponse response;
        private final String context;

        public ResponseCallback(RequestResponse response, String context) {
            this.response = response;
            this.context = context;
        }

        @Override
        public void onSuccess(T result) {
            // If sending the result throws, the requester still gets FAILED, and the error is
            // reported with the context. Without this catch, no status would reach the requester.
            try {
                if (result == null) {
                    // A null result is sent as an empty response
                    response.sendEmpty();
                } else {
                    response.sendResult(result);
                }
            } catch (Throwable throwable) {
                response.sendStatus(MessageStatus.FAILED);
                ErrorReporter.report("Exception while sending response for " + context, throwable);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            // A failed future is only logged here, not passed to ErrorReporter; the requester sees
            // only FAILED. A node that left the cluster or did not answer in time (e.g. a replica
            // during a split) is expected and logged at debug level.
            if (FutureUtils.isNodeUnavailable(throwable)) {
                logger.debug("Exception on {}: {}", context, throwable.getMessage());
            } else {
                logger.error("Exception on " + context, throwable);
            }
            response.sendStatus(MessageStatus.FAILED);
        }
    }

}
