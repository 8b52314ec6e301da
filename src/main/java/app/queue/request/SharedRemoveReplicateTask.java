/*
 * Replicates a shared-queue removal, named by queue name, share name and origin, into a QueueStore
 * and reports completion through a Void future. A not-responsible reply calls
 * replicateSharedRemove at once. A failure builds a static Runnable with copies of the future,
 * request and store and hands it to executeLocally. A timeout is traced before handleTimeout takes
 * over.
 */
package app.queue.request;

import annotations.NotNull;

import app.clientqueue.QueueStore;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueueSharedRemoveReplicationRequest;

/**
 * Replicate a shared queue 'remove' to replicas.
 */
public class SharedRemoveReplicateTask extends AsyncRequest<Void, QueueSharedRemoveReplicationRequest> {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(SharedRemoveReplicateTask.class);

    @NotNull
    private final QueueStore queue;

    public SharedRemoveReplicateTask(@NotNull final QueueStore queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // Any failure of replicateSharedRemove carries through setFuture into the caller's result.
        resultFuture.setFuture(queue.replicateSharedRemove(request.getQueueName(), request.getShareName(), request.getOrigin()));
    }

    @Override
    public void onFailed() {
        executeLocally(new SharedRemoveReplicateRunnable(resultFuture, request, queue));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue shared remove replicate request timed out");
        handleTimeout(Void.class);
    }

    /**
     * Runs the same replicateSharedRemove call as onNotResponsible, so whichever path runs, the
     * replica receives the same removal.
     */
    private static class SharedRemoveReplicateRunnable implements Runnable {

        @NotNull
        private final SettableFuture<Void> future;
        @NotNull
        private final QueueSharedRemoveReplicationRequest request;
        @NotNull
        private final QueueStore queue;

        SharedRemoveReplicateRunnable(@NotNull final SettableFuture<Void> future,
                                      @NotNull final QueueSharedRemoveReplicationRequest request,
                                      @NotNull final QueueStore queue) {
            this.future = future;
            this.request = request;
            this.queue = queue;
        }

        @Override
        public void run() {
            future.setFuture(queue.replicateSharedRemove(request.getQueueName(), request.getShareName(), request.getOrigin()));
        }
    }
}
