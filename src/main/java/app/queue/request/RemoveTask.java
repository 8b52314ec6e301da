/*
 * Removes one message from a client queue by queue id and unique id and returns the queue's
 * FlagHolder result through the task's future. The removal runs directly on a not-responsible
 * answer, or after a failure through a static Runnable given to executeLocally. Timeouts are
 * traced and handed to handleTimeout with the FlagHolder type.
 */
package app.queue.request;

import annotations.NotNull;

import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

import persistence.MessageQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.FlagHolder;
import queue.RemoveRequest;

/**
 * Remove a message from the client queue.
 */
public class RemoveTask extends AsyncRequest<FlagHolder, RemoveRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(RemoveTask.class);

    @NotNull
    private final MessageQueue queue;

    public RemoveTask(@NotNull final MessageQueue queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // Links resultFuture to remove, so the FlagHolder, or any failure, arrives as soon as the
        // queue finishes.
        resultFuture.setFuture(queue.remove(request.getQueueId(), request.getUniqueId()));
    }

    @Override
    public void onFailed() {
        executeLocally(new RemoveRunnable(resultFuture, request, queue));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue remove request timed out");
        handleTimeout(FlagHolder.class);
    }

    /**
     * Repeats the direct removal with copied arguments, so both paths produce the same FlagHolder
     * for the same request.
     */
    private static class RemoveRunnable implements Runnable {

        @NotNull
        private final SettableFuture<FlagHolder> future;
        @NotNull
        private final RemoveRequest request;
        @NotNull
        private final MessageQueue queue;

        RemoveRunnable(@NotNull final SettableFuture<FlagHolder> future,
                       @NotNull final RemoveRequest request,
                       @NotNull final MessageQueue queue) {
            this.future = future;
            this.request = request;
            this.queue = queue;
        }

        @Override
        public void run() {
            future.setFuture(queue.remove(request.getQueueId(), request.getUniqueId()));
        }
    }
}
