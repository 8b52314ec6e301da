/*
 * Replicates a 'remove in-flight marker' update, named by queue name, share name and origin, into
 * a QueueStore and reports completion through a Void future. A not-responsible answer applies
 * replicateUpdate directly. A failure wraps the identical call in a static Runnable for
 * executeLocally. A timeout is traced and passed to handleTimeout.
 */
package app.queue.request;

import annotations.NotNull;

import app.clientqueue.QueueStore;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueuePutRequest;

/**
 * Replicate a 'remove in-flight marker' queue operation to a replica.
 */
public class RemoveInFlightMarkerReplicateTask
        extends AsyncRequest<Void, QueuePutRequest> {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(RemoveInFlightMarkerReplicateTask.class);

    /**
     * Store that receives the replicated update on both the direct path and the local fallback
     * path.
     */
    @NotNull
    private final QueueStore queue;

    public RemoveInFlightMarkerReplicateTask(@NotNull final QueueStore queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // The queue's future becomes the result, so a failed replicateUpdate fails the caller's
        // future as well.
        resultFuture.setFuture(queue.replicateUpdate(request.getQueueName(), request.getShareName(), request.getOrigin()));
    }

    @Override
    public void onFailed() {
        executeLocally(new RemoveInFlightMarkerReplicateRunnable(resultFuture, request, queue));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue remove in-flight marker replicate request timed out");
        handleTimeout(Void.class);
    }

    /**
     * Copies the future, request and queue at the moment of failure, so the deferred run needs
     * nothing further from the task.
     */
    private static class RemoveInFlightMarkerReplicateRunnable implements Runnable {

        @NotNull
        private final SettableFuture<Void> future;
        @NotNull
        private final QueuePutRequest request;
        @NotNull
        private final QueueStore queue;

        RemoveInFlightMarkerReplicateRunnable(@NotNull final SettableFuture<Void> future,
                                              @NotNull final QueuePutRequest request,
                                              @NotNull final QueueStore queue) {
            this.future = future;
            this.request = request;
            this.queue = queue;
        }

        @Override
        public void run() {
            future.setFuture(queue.replicateUpdate(request.getQueueName(), request.getShareName(), request.getOrigin()));
        }
    }
}
