/*
 * Sends a QueuePubrelReplicationRequest. If the receiver declines it or the send fails, the
 * request is applied locally through ClientQueueService.applyAddPubrel with the queue name, packet
 * id, client id, origin clock and the retain, expiry and delay values.
 */
package queuetask;

import annotations.NotNull;

import app.clientqueue.ClientQueueService;
import app.response.AsyncRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueuePubrelReplicationRequest;

/**
 * Replicates a PUBREL added to a client queue to a replica.
 */
public class SubscribeReplicateTask extends AsyncRequest<Void, QueuePubrelReplicationRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(SubscribeReplicateTask.class);

    @NotNull
    private final ClientQueueService queue;

    public SubscribeReplicateTask(@NotNull final ClientQueueService queue) {
        this.queue = queue;
    }

    @Override
    public void onNotResponsible() {
        // Applies the replicated change to the local store instead, as a replica would.
        resultFuture.setFuture(queue.applyAddPubrel(request.getQueueName(), request.getPacketId(), request.getClientId(), request.getOrigin(), request.getRetain(), request.getExpiry(), request.getDelay()));
    }

    @Override
    public void onFailed() {
        // Passes the same seven arguments as onNotResponsible, in the same order, but runs through
        // executeLocally. Changing one call without the other would make the two fallbacks apply
        // different changes.
        executeLocally(() -> resultFuture.setFuture(queue.applyAddPubrel(request.getQueueName(), request.getPacketId(), request.getClientId(), request.getOrigin(), request.getRetain(), request.getExpiry(), request.getDelay())));
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client queue pubrel replicate request timed out");
        handleTimeout(Void.class);
    }
}
