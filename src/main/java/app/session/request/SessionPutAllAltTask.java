/*
 * Handles replies to the QueueReplicateAllRequest40 form of the session replicate-all request,
 * with a ReplicationStatus result. A not-responsible reply is a protocol error and throws. A
 * failure is retried after retryDelay while the cluster state shows the receiver available;
 * otherwise it ends with STOP. A timeout goes to handleTimeout.
 */
package app.session.request;

import app.response.AsyncRequest;
import app.response.ReplicationStatus;

import exceptions.ProtocolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.replicate.QueueReplicateAllRequest40;

/**
 * Replicate an 'SessionPutAllAlt' request to a replica.
 */
public class SessionPutAllAltTask
        extends AsyncRequest<ReplicationStatus, QueueReplicateAllRequest40> {

    private static final Logger LOG = LoggerFactory.getLogger(SessionPutAllAltTask.class);

    @Override
    public void onNotResponsible() {
        throw new ProtocolException("'NOT_RESPONSIBLE' is an unexpected response for " + request.getRequestName());
    }

    @Override
    public void onFailed() {
        if (clusterState.isAvailable(receiver)) {
            // retryDelayed waits retryDelay before resending rather than retrying at once.
            retryDelayed(ReplicationStatus.class, retryDelay);
        } else {
            resultFuture.set(ReplicationStatus.STOP);
        }
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client session put all request timed out.");
        // The trace text is the same as in the other session put-all tasks.
        handleTimeout(ReplicationStatus.class);
    }
}
