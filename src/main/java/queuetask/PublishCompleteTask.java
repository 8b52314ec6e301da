package queuetask;

import annotations.NotNull;

import app.clientqueue.ClientQueueService;
import app.response.AsyncRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueueAddRequest;

/**
 * Forwards a PUBLISH to the node that owns the queue.
 */
public class PublishCompleteTask extends AsyncRequest<Void, QueueAddRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(PublishCompleteTask.class);

    @NotNull
    private final ClientQueueService queue;

    public PublishCompleteTask(@NotNull final ClientQueueService queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // The owner changed: the request goes again to the node that owns the queue now.
        schedule(() -> resultFuture.setFuture(queue.enqueue(request.getQueueName(), request.getDurable(), request.getQueueMessage(), request.getShared(), request.getPersistent())));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue add request timed out");
        handleTimeout(Void.class);
    }
}
