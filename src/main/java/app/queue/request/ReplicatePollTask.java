/*
 * Replicates a 'poll' acknowledgement to a QueueStore: queue name, packet ids, unique ids, QoS 0
 * ids, origin and the acknowledge value all go to one replicatePoll call. A not-responsible answer
 * runs that call directly. A failure runs it later through a static Runnable given to
 * executeLocally. A timeout is traced and passed to handleTimeout. Both paths pass a fixed false
 * as the second argument.
 */
package app.queue.request;

import annotations.NotNull;

import app.clientqueue.QueueStore;
import app.response.AsyncRequest;

import com.google.common.util.concurrent.SettableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueueAcknowledgeRequest;

/**
 * Replicate a 'poll' queue operation to replicas.
 */
public class ReplicatePollTask extends AsyncRequest<Void, QueueAcknowledgeRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(ReplicatePollTask.class);

    @NotNull
    private final QueueStore queue;

    public ReplicatePollTask(@NotNull final QueueStore queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // The argument order here must stay identical to the Runnable's call; a change to one path
        // alone would make retries apply a different poll.
        resultFuture.setFuture(queue.replicatePoll(request.getQueueName(), false, request.getPacketIds(), request.getUniqueIds(), request.getQos0Ids(), request.getOrigin(), request.getAcknowledge()));
    }

    @Override
    public void onFailed() {
        executeLocally(new ReplicatePollRunnable(resultFuture, request, queue));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue poll replicate request timed out");
        handleTimeout(Void.class);
    }

    /**
     * Keeps the request whole rather than its id collections, so the deferred call reads them only
     * when it runs.
     */
    private static class ReplicatePollRunnable implements Runnable {

        @NotNull
        private final SettableFuture<Void> future;
        @NotNull
        private final QueueAcknowledgeRequest request;
        @NotNull
        private final QueueStore queue;

        ReplicatePollRunnable(@NotNull final SettableFuture<Void> future,
                              @NotNull final QueueAcknowledgeRequest request,
                              @NotNull final QueueStore queue) {
            this.future = future;
            this.request = request;
            this.queue = queue;
        }

        @Override
        public void run() {
            future.setFuture(queue.replicatePoll(request.getQueueName(), false, request.getPacketIds(),
                    request.getUniqueIds(), request.getQos0Ids(), request.getOrigin(), request.getAcknowledge()));
        }
    }
}
