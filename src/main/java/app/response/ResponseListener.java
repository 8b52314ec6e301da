package app.response;

import cluster.channel.ClusterChannel;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

/**
 * Listens for the answer to one cluster request. {@link request.RequestFuture} initializes it with
 * the request's settings, then calls exactly one of the on... methods. Every method does nothing
 * unless overridden.
 *
 * @param <S> the answer type
 * @param <Q> the request type
 */
public abstract class ResponseListener<S, Q> {

    /**
     * The node the request was sent to.
     */
    protected String name;
    protected ClusterChannel context;
    protected Q request;
    protected long timeout;
    protected ListeningScheduledExecutorService scheduler;
    protected ListeningScheduledExecutorService timeoutScheduler;

    public void initialize(final String name,
                           final ClusterChannel context,
                           final Q request,
                           final long timeout,
                           final ListeningScheduledExecutorService scheduler,
                           final ListeningScheduledExecutorService timeoutScheduler) {
        this.name = name;
        this.context = context;
        this.request = request;
        this.timeout = timeout;
        this.scheduler = scheduler;
        this.timeoutScheduler = timeoutScheduler;
    }

    public void onSuccess(final S response) {
    }

    public void onTimeout() {
    }

    public void onNodeNotFound() {
    }

    public void onSuspected() {
    }

    public void onRejected() {
    }

    public void onNotConnected() {
    }

    public void onShutdown() {
    }

    public void onFailure(final Throwable throwable) {
    }
}
