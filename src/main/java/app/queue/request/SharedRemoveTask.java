/*
 * Removes a share's entry from a shared client queue through MessageQueue.removeShared and reports
 * only completion through a Void future. A not-responsible reply performs the removal directly. A
 * failure defers the same removal through a static Runnable given to executeLocally. A timeout is
 * traced and handed to handleTimeout.
 */
package app.queue.request;

import annotations.NotNull;

import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

import persistence.MessageQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueueSharedRemoveRequest;

/**
 * Remove a message from the shared client queue
 */
public class SharedRemoveTask extends AsyncRequest<Void, QueueSharedRemoveRequest> {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(SharedRemoveTask.class);

    @NotNull
    private final MessageQueue queue;

    public SharedRemoveTask(@NotNull final MessageQueue queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // The queue's future completes the result, so the caller learns of the removal only once
        // removeShared itself completes.
        resultFuture.setFuture(queue.removeShared(request.getQueueName(), request.getShareName()));
    }

    @Override
    public void onFailed() {
        executeLocally(new SharedRemoveRunnable(resultFuture, request, queue));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue shared remove request timed out");
        handleTimeout(Void.class);
    }

    /**
     * Carries the future, request and queue by value, so running it later still targets the queue
     * name and share name from the failed request.
     */
    private static class SharedRemoveRunnable implements Runnable {

        @NotNull
        private final SettableFuture<Void> future;
        @NotNull
        private final QueueSharedRemoveRequest request;
        @NotNull
        private final MessageQueue queue;

        SharedRemoveRunnable(@NotNull final SettableFuture<Void> future,
                             @NotNull final QueueSharedRemoveRequest request,
                             @NotNull final MessageQueue queue) {
            this.future = future;
            this.request = request;
            this.queue = queue;
        }

        @Override
        public void run() {
            future.setFuture(queue.removeShared(request.getQueueName(), request.getShareName()));
        }
    }
}
