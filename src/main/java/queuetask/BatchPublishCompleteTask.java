package queuetask;

import annotations.NotNull;

import app.clientqueue.ClientQueueService;
import app.response.AsyncRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueueBatchedAddRequest;

/**
 * Forwards a batch of PUBLISHes to the node that owns the queue.
 */
public class BatchPublishCompleteTask extends AsyncRequest<Void, QueueBatchedAddRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(BatchPublishCompleteTask.class);

    @NotNull
    private final ClientQueueService queue;

    public BatchPublishCompleteTask(@NotNull final ClientQueueService queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // The owner changed: the request goes again to the node that owns the queue now.
        schedule(() -> resultFuture.setFuture(queue.forwardAddAll(request.getQueueName(), request.getDurable(), request.getMessages(), request.getShared())));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue batched add request timed out");
        handleTimeout(Void.class);
    }
}
