/*
 * Sends one single-message insert replication request. If the receiver declines it or the send
 * fails, the message goes into the local store through ClientQueueService.scheduleInsertWithMode,
 * and resultFuture completes with that call's future. A timeout goes to handleTimeout.
 */
package queuetask;

import annotations.NotNull;

import app.clientqueue.ClientQueueService;
import app.response.AsyncRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueueAddReplicationRequest;

/**
 * Replicates a queued PUBLISH to a replica.
 */
public class PublishTask extends AsyncRequest<Void, QueueAddReplicationRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(PublishTask.class);

    @NotNull
    private final ClientQueueService queue;

    public PublishTask(@NotNull final ClientQueueService queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // Applies the replicated change to the local store instead, as a replica would.
        resultFuture.setFuture(queue.scheduleInsertWithMode(request.getQueueName(), request.getDurable(), request.getQueueMessage(), request.getExpiry(), request.getReplicationMode(), request.getOrigin(), request.getPersistent()));
    }

    /**
     * Does the same local insert as onNotResponsible, with the same seven arguments in the same
     * order, but runs it through executeLocally instead of setting the result directly.
     */
    @Override
    public void onFailed() {
        executeLocally(() -> resultFuture.setFuture(queue.scheduleInsertWithMode(request.getQueueName(), request.getDurable(), request.getQueueMessage(), request.getExpiry(), request.getReplicationMode(), request.getOrigin(), request.getPersistent())));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue add replicate request timed out");
        handleTimeout(Void.class);
    }
}
