/*
 * Replicates a 'remove' of one message, identified by queue name, packet id, unique id and origin,
 * into a QueueStore. The result future carries only completion or failure. A not-responsible
 * answer calls replicateRemove directly. A failure defers the same call through a static Runnable
 * passed to executeLocally. A timeout is traced and handed to handleTimeout.
 */
package app.queue.request;

import annotations.NotNull;

import app.clientqueue.ClientQueueService;
import app.clientqueue.QueueStore;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueuePubrelAddRequest;

/**
 * Replicate a 'remove' queue operation to a replica.
 */
public class RemoveReplicateTask extends AsyncRequest<Void, QueuePubrelAddRequest> {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(RemoveReplicateTask.class);

    @NotNull
    private final QueueStore queue;

    /**
     * Accepts a ClientQueueService but stores it as a QueueStore, so it compiles only while
     * ClientQueueService is a QueueStore.
     */
    public RemoveReplicateTask(@NotNull final ClientQueueService queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // All four request values must match the ones in the Runnable below, so the direct and
        // fallback removes act on the same message.
        resultFuture.setFuture(queue.replicateRemove(request.getQueueName(), request.getPacketId(), request.getUniqueId(), request.getOrigin()));
    }

    @Override
    public void onFailed() {
        executeLocally(new RemoveReplicateRunnable(resultFuture, request, queue));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue remove replicate request timed out");
        handleTimeout(Void.class);
    }

    /**
     * Static nested runner holding its own references, so it can run after the task method that
     * created it has returned.
     */
    private static class RemoveReplicateRunnable implements Runnable {

        @NotNull
        private final SettableFuture<Void> future;
        @NotNull
        private final QueuePubrelAddRequest request;
        @NotNull
        private final QueueStore queue;

        RemoveReplicateRunnable(@NotNull final SettableFuture<Void> future,
                                @NotNull final QueuePubrelAddRequest request,
                                @NotNull final QueueStore queue) {
            this.future = future;
            this.request = request;
            this.queue = queue;
        }

        @Override
        public void run() {
            future.setFuture(queue.replicateRemove(request.getQueueName(), request.getPacketId(), request.getUniqueId(), request.getOrigin()));
        }
    }
}
