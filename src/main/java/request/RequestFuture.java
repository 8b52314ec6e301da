package request;

import cluster.channel.ClusterChannel;
import app.errors.NodeNotFoundException;
import app.errors.NotConnectedException;
import app.errors.RequestCancelledException;
import app.errors.RequestRejectedException;
import app.errors.RequestTimeoutException;
import app.errors.ShutdownException;
import app.response.AsyncRequest;
import app.response.ResponseListener;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

import org.jgroups.SuspectedException;

/**
 * Wraps a pending cluster request future together with the settings a listener needs, and attaches
 * listeners to it. Each execute or dispatch call adds its own callback, so attaching twice
 * notifies twice.
 */
public class RequestFuture<S, Q extends Request> {

    private final ListenableFuture<S> future;
    private final String name;
    private final Q request;
    private final ClusterChannel context;
    private final long timeout;
    private final ListeningScheduledExecutorService scheduler;
    private final ListeningScheduledExecutorService timeoutScheduler;

    public RequestFuture(final ListenableFuture<S> future,
                         final String name,
                         final ClusterChannel context,
                         final Q request,
                         final long timeout,
                         final ListeningScheduledExecutorService scheduler,
                         final ListeningScheduledExecutorService timeoutScheduler) {
        this.future = future;
        this.name = name;
        this.context = context;
        this.request = request;
        this.timeout = timeout;
        this.scheduler = scheduler;
        this.timeoutScheduler = timeoutScheduler;
    }

    /**
     * Attaches the given AsyncRequest as callback to the future.
     *
     * @param asyncRequest the request to attach.
     * @return the future of the request.
     */
    public <T extends S> ListenableFuture<T> execute(final AsyncRequest<T, ? super Q> asyncRequest) {
        attachCallback(asyncRequest, null);
        // The returned future is the one held by asyncRequest, not the future wrapped by this
        // class.
        return asyncRequest.getFuture();
    }

    /**
     * Attaches the given AsyncRequest as callback to the future.
     *
     * @param asyncRequest the request to attach.
     * @param executor     on which to execute callbacks on.
     * @return the future of the request.
     */
    public <T extends S> ListenableFuture<T> execute(final AsyncRequest<T, ? super Q> asyncRequest, final Executor executor) {
        attachCallback(asyncRequest, executor);
        return asyncRequest.getFuture();
    }

    /**
     * The answer, mapped by the function; a failed request fails the returned future as it is.
     *
     * @param mapper maps the answer.
     * @return the future of the mapped answer.
     */
    public <T> ListenableFuture<T> map(final Function<? super S, ? extends T> mapper) {
        return Futures.transform(future, mapper::apply, MoreExecutors.directExecutor());
    }

    /**
     * Attaches the given {@link ResponseListener} to this request future.
     *
     * @param callback the {@link ResponseListener listener} to be attached on this request future.
     */
    public void dispatch(final ResponseListener<S, Q> callback) {
        attachCallback(callback, null);
    }


    /**
     * Attaches the given {@link ResponseListener} to this request future.
     *
     * @param callback the {@link ResponseListener listener} to be attached on this request future.
     * @param executor the executor to execute the callback on, if null all callbacks are executed <strong>directly</strong>.
     */
    public void dispatch(final ResponseListener<S, Q> callback, final Executor executor) {
        attachCallback(callback, executor);
    }

    private <T extends S> void attachCallback(final ResponseListener<T, ? super Q> callback, final Executor executor) {
        // The listener must be initialized before the callback is added. If the future is already
        // done, the direct executor runs the callback during addCallback itself.
        callback.initialize(name, context, request, timeout, scheduler, timeoutScheduler);

        final RequestCallback<S, T> requestCallback = new RequestCallback<>(callback);
        // With no executor, the callback runs on the thread that completes the future. If the
        // future is already done, it runs on this caller's thread.
        if (executor == null) {
            Futures.addCallback(future, requestCallback, MoreExecutors.directExecutor());
        } else {
            Futures.addCallback(future, requestCallback, executor);
        }
    }


    public String getName() {
        return name;
    }

    /**
     * Simple delegation wrapper to delegate the FutureCallback to the correct ResponseListener methods.
     *
     * @param <S> The response type.
     * @param <T> The response type the listener reads it as.
     */
    private static class RequestCallback<S, T extends S> implements FutureCallback<S> {

        private final ResponseListener<T, ?> delegate;

        private RequestCallback(final ResponseListener<T, ?> delegate) {
            this.delegate = delegate;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(final S response) {
            delegate.onSuccess((T) response);
        }

        @Override
        public void onFailure(final Throwable throwable) {
            // Checks run in order and the first match wins, so a subclass of an earlier type never
            // reaches a later branch. Each failure reaches at most one listener method.
            if (throwable instanceof RequestTimeoutException) {
                delegate.onTimeout();
            } else if (throwable instanceof NodeNotFoundException) {
                delegate.onNodeNotFound();
            } else if (throwable instanceof SuspectedException) {
                delegate.onSuspected();
            } else if (throwable instanceof RequestRejectedException) {
                delegate.onRejected();
            } else if (throwable instanceof NotConnectedException) {
                delegate.onNotConnected();
            } else if (throwable instanceof ShutdownException) {
                delegate.onShutdown();
            } else if (!(throwable instanceof RequestCancelledException) && !(throwable instanceof IllegalStateException)) {
                // cancelled requests and illegal states are not reported to the listener
                delegate.onFailure(throwable);
            }
        }
    }

}
