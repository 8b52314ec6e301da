/*
 * Sends one batch-insert replication request. If the receiver declines it or the send fails, the
 * batch is inserted into the local store through ClientQueueService.scheduleInsertAllWithMode,
 * using the request's queue name, durable flag, messages, expiry, replication mode, origin and
 * persistent flag. A timeout goes to handleTimeout with Void.class.
 */
package queuetask;

import annotations.NotNull;

import app.clientqueue.ClientQueueService;
import app.response.AsyncRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueueBatchedAddReplicationRequest;

/**
 * Replicates a batch of queued PUBLISHes to a replica.
 */
public class BatchPublishTask extends AsyncRequest<Void, QueueBatchedAddReplicationRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(BatchPublishTask.class);

    @NotNull
    private final ClientQueueService queue;

    public BatchPublishTask(@NotNull final ClientQueueService queue) {
        this.queue = queue;
    }

    /**
     * Sets the result directly on the calling thread, whereas onFailed wraps the same insert in
     * executeLocally.
     */
    @Override
    public void onNotResponsible() {
        // Applies the replicated change to the local store instead, as a replica would.
        resultFuture.setFuture(queue.scheduleInsertAllWithMode(request.getQueueName(), request.getDurable(), request.getMessages(), request.getExpiry(), request.getReplicationMode(), request.getOrigin(), request.getPersistent()));
    }

    @Override
    public void onFailed() {
        executeLocally(() -> resultFuture.setFuture(queue.scheduleInsertAllWithMode(request.getQueueName(), request.getDurable(), request.getMessages(), request.getExpiry(), request.getReplicationMode(), request.getOrigin(), request.getPersistent())));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue batched add replicate request timed out");
        handleTimeout(Void.class);
    }
}
