package queuetask;

import annotations.NotNull;

import app.clientqueue.ClientQueueService;
import app.response.AsyncRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueueUnregisterRequest;

/**
 * Tells the node of a client session that its queue holds messages.
 */
public class UnregisterQueueTask extends AsyncRequest<Void, QueueUnregisterRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(UnregisterQueueTask.class);

    @NotNull
    private final ClientQueueService queue;

    public UnregisterQueueTask(@NotNull final ClientQueueService queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // The session is no longer on that node; it reads its queue when it connects again.
        resultFuture.set(null);
    }

    @Override
    public void onFailed() {
        if (clusterState.isAvailable(receiver)) {
            retryLater(Void.class);
        } else {
            resultFuture.set(null);
        }
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue publish available request timed out");
        handleTimeout(Void.class);
    }
}
