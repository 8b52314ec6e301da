/*
 * Replicates an 'offer' update for a queue, using its name, a shared flag and an origin, into the
 * client queue service, and signals completion through a Void future. A not-responsible answer
 * applies replicateUpdate directly. A failure defers it through a static Runnable for
 * executeLocally. A timeout goes to handleTimeout without a trace log, since this task has no
 * logger.
 */
package app.queue.request;

import annotations.NotNull;

import app.clientqueue.ClientQueueService;
import app.clientqueue.QueueStore;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

import queue.QueueRemoveAllQos0Request;

/**
 * Replicate an 'offer' queue operation to replicas.
 */
public class ReplicateOfferTask extends AsyncRequest<Void, QueueRemoveAllQos0Request> {

    /**
     * Held as a ClientQueueService and passed to a Runnable that expects a QueueStore, so the
     * service must stay assignable to QueueStore.
     */
    @NotNull
    private final ClientQueueService queue;

    public ReplicateOfferTask(@NotNull final ClientQueueService queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // isShared selects which form of the queue is updated; the Runnable passes the same flag
        // so both paths agree.
        resultFuture.setFuture(queue.replicateUpdate(request.getQueueName(), request.isShared(), request.getOrigin()));
    }

    @Override
    public void onFailed() {
        executeLocally(new ReplicateOfferRunnable(resultFuture, request, queue));
    }

    @Override
    public void onTimedOut() {
        handleTimeout(Void.class);
    }

    private static class ReplicateOfferRunnable implements Runnable {

        @NotNull
        private final SettableFuture<Void> future;
        @NotNull
        private final QueueRemoveAllQos0Request request;
        @NotNull
        private final QueueStore queue;

        ReplicateOfferRunnable(@NotNull final SettableFuture<Void> future,
                               @NotNull final QueueRemoveAllQos0Request request,
                               @NotNull final QueueStore queue) {
            this.future = future;
            this.request = request;
            this.queue = queue;
        }

        @Override
        public void run() {
            future.setFuture(queue.replicateUpdate(request.getQueueName(), request.isShared(), request.getOrigin()));
        }
    }
}
