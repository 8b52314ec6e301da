package app.response;

import app.errors.NodeNotFoundException;
import app.errors.NotConnectedException;
import app.errors.RequestRejectedException;
import app.errors.RequestTimeoutException;
import app.errors.ShutdownException;
import cluster.channel.ClusterChannel;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import exceptions.ClusterException;
import request.Request;
import request.RequestFuture;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The answer to one cluster request as a future ({@link #getFuture()}), with a hook for each way
 * the request can end. By default an answer completes the future and every other end fails it;
 * subclasses override the hooks to retry the request, run it locally or map the result. Several
 * hooks go by more than one name; each name falls through to the next, so overriding any of them
 * is enough.
 *
 * @param <S> the answer type
 * @param <Q> the request type
 */
public abstract class AsyncRequest<S, Q> extends ResponseListener<S, Q> {

    /**
     * How long a retry or scheduled task waits, in milliseconds.
     */
    public static final long RETRY_DELAY = 100;

    protected final SettableFuture<S> resultFuture = SettableFuture.create();

    /**
     * The same future as {@link #resultFuture}.
     */
    protected final SettableFuture<S> responseFuture = resultFuture;

    /**
     * The node the request was sent to.
     */
    protected String targetNodeId;

    /**
     * The ids of the nodes in the cluster view at the time it is read.
     */
    protected final Collection<String> clusterMembership = new AbstractCollection<String>() {
        @Override
        public Iterator<String> iterator() {
            return context == null ? Collections.emptyIterator() : context.getNodes().iterator();
        }

        @Override
        public int size() {
            return context == null ? 0 : context.getNodes().size();
        }
    };

    /**
     * The node the request was sent to (the same as {@link #targetNodeId}).
     */
    protected String receiver;

    /**
     * How long {@link #retryDelayed} waits by default, in milliseconds.
     */
    protected long retryDelay = RETRY_DELAY;

    /**
     * Whether a node is in the cluster view at the time it is asked.
     */
    protected final NodeAvailability clusterState = node -> node != null && clusterMembership.contains(node);

    public SettableFuture<S> getFuture() {
        return resultFuture;
    }

    @Override
    public void initialize(final String name,
                           final ClusterChannel context,
                           final Q request,
                           final long timeout,
                           final ListeningScheduledExecutorService scheduler,
                           final ListeningScheduledExecutorService timeoutScheduler) {
        super.initialize(name, context, request, timeout, scheduler, timeoutScheduler);
        this.targetNodeId = name;
        this.receiver = name;
    }

    /**
     * The answer goes to {@link #onResponse}; then {@link #onSuccess()} runs.
     */
    @Override
    public void onSuccess(final S response) {
        onResponse(response);
        onSuccess();
    }

    /**
     * Runs after an answer was handled. Does nothing unless overridden.
     */
    public void onSuccess() {
    }

    public void onResponse(final S response) {
        onResult(response);
    }

    public void onResult(final S response) {
        resultFuture.set(response);
    }

    /**
     * An answer with a status other than OK goes to the hook for that status; any other error to
     * {@link #onFailed()}.
     */
    @Override
    public void onFailure(final Throwable throwable) {
        if (!(throwable instanceof ClusterException)) {
            onFailed();
            return;
        }
        switch (((ClusterException) throwable).getStatus()) {
            case NOT_RESPONSIBLE:
                onNotResponsible();
                break;
            case DENIED:
                onDenied();
                break;
            case BUSY:
                onBusy();
                break;
            case TIMEOUT:
                onTimeout();
                break;
            default:
                onFailed();
        }
    }

    public void onNotResponsible() {
        fail(new ClusterException(messaging.MessageStatus.NOT_RESPONSIBLE, describe()));
    }

    public void onDenied() {
        fail(new ClusterException(messaging.MessageStatus.DENIED, describe()));
    }

    public void onBusy() {
        fail(new ClusterException(messaging.MessageStatus.BUSY, describe()));
    }

    @Override
    public void onTimeout() {
        onTimedOut();
    }

    public void onTimedOut() {
        fail(new RequestTimeoutException(describe()));
    }

    public void onFailed() {
        onFailure();
    }

    public void onFailure() {
        onError();
    }

    public void onError() {
        onRequestFailed();
    }

    public void onRequestFailed() {
        fail(new ClusterException(messaging.MessageStatus.FAILED, describe()));
    }

    @Override
    public void onNodeNotFound() {
        onNodeLeft();
    }

    @Override
    public void onSuspected() {
        onNodeNotFound();
    }

    public void onNodeLeft() {
        onNodeUnavailable();
    }

    public void onNodeUnavailable() {
        onUnavailable();
    }

    public void onUnavailable() {
        fail(new NodeNotFoundException(describe()));
    }

    @Override
    public void onRejected() {
        fail(new RequestRejectedException(describe()));
    }

    /**
     * The request could not start because this node is not connected to the cluster; goes to
     * {@link #onStart()}.
     */
    @Override
    public void onNotConnected() {
        onStart();
    }

    /**
     * The request did not leave this node. Fails the answer unless overridden.
     */
    public void onStart() {
        fail(new NotConnectedException(describe()));
    }

    @Override
    public void onShutdown() {
        fail(new ShutdownException(describe()));
    }

    /**
     * Runs the task that supplies the answer, unless the answer is there already; if the task
     * throws, the answer fails.
     */
    protected void supply(final Runnable task) {
        if (resultFuture.isDone()) {
            return;
        }
        try {
            task.run();
        } catch (final RuntimeException e) {
            fail(e);
        }
    }

    protected void fail(final Throwable throwable) {
        resultFuture.setException(throwable);
    }

    /**
     * Sends the request again to the same node; its answer completes the same future.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void retry(final Class<S> type) {
        final RequestFuture future = context.send((Request) request, name, type);
        future.execute(this);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void retryOn(final Class<S> type, final Executor executor) {
        final RequestFuture future = context.send((Request) request, name, type);
        future.execute(this, executor);
    }

    protected void retryDelayed(final Class<S> type, final long delayMillis) {
        if (scheduler == null) {
            retry(type);
        } else {
            scheduler.schedule(() -> retry(type), delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    protected void retryLater(final Class<S> type) {
        retryDelayed(type, retryDelay);
    }

    protected void handleTimeout(final Class<S> type) {
        retry(type);
    }

    /**
     * Runs the task after {@link #RETRY_DELAY}.
     */
    protected void schedule(final Runnable task) {
        if (scheduler == null) {
            task.run();
        } else {
            scheduler.schedule(task, RETRY_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    protected void scheduleOn(final Runnable task, final Executor executor) {
        schedule(() -> executor.execute(task));
    }

    /**
     * Runs the task on this node instead of on the node the request went to.
     */
    protected void executeLocally(final Runnable task) {
        if (scheduler == null) {
            task.run();
        } else {
            scheduler.execute(task);
        }
    }

    private String describe() {
        return (request == null ? "request" : request.getClass().getSimpleName()) + " to node " + name;
    }

    /**
     * Tells whether a node is available.
     */
    @FunctionalInterface
    public interface NodeAvailability {

        boolean isAvailable(String nodeId);
    }
}
