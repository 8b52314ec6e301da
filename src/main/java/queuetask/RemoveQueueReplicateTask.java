/*
 * Sends a queue-clear replication request. If the receiver is not responsible or the send fails,
 * the queue is cleared locally through ClientQueueService.applyClear with the request's name,
 * shared flag and origin clock.
 */
package queuetask;

import annotations.NotNull;

import app.clientqueue.ClientQueueService;
import app.response.AsyncRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueueRemoveRequest;

/**
 * Replicates the clearing of a queue to a replica.
 */
public class RemoveQueueReplicateTask extends AsyncRequest<Void, QueueRemoveRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(RemoveQueueReplicateTask.class);

    @NotNull
    private final ClientQueueService queue;

    public RemoveQueueReplicateTask(@NotNull final ClientQueueService queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // Applies the replicated change to the local store instead, as a replica would.
        resultFuture.setFuture(queue.applyClear(request.getQueueName(), request.isShared(), request.getOrigin()));
    }

    /**
     * On failure, falls back to the same applyClear call as onNotResponsible, wrapped in
     * executeLocally.
     */
    @Override
    public void onFailed() {
        executeLocally(() -> resultFuture.setFuture(queue.applyClear(request.getQueueName(), request.isShared(), request.getOrigin())));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue clear replicate request timed out");
        handleTimeout(Void.class);
    }
}
