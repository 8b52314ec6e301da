/*
 * Handles replies to a replicate-all session request whose result is a ReplicationStatus. A
 * not-responsible reply is treated as a protocol error and throws ProtocolException with the
 * request's name. A failure is retried after retryDelay while the receiver is available; otherwise
 * the result is ReplicationStatus.STOP.
 */
package app.queue.request;

import app.response.AsyncRequest;
import app.response.ReplicationStatus;

import exceptions.ProtocolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.QueueReplicateAllRequest;

/**
 * Replicate an 'SessionPutAll' request to a replica.
 */
public class SessionPutAllTask extends AsyncRequest<ReplicationStatus, QueueReplicateAllRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(SessionPutAllTask.class);

    @Override
    public void onNotResponsible() {
        // Throws instead of completing the future, so the exception propagates to whatever invoked
        // this handler.
        throw new ProtocolException("'NOT_RESPONSIBLE' is an unexpected response for " + request.getRequestName());
    }

    @Override
    public void onFailed() {
        if (clusterState.isAvailable(receiver)) {
            retryDelayed(ReplicationStatus.class, retryDelay);
        } else {
            // STOP completes the future normally, so callers get a status value instead of an
            // exception when the receiver is gone.
            resultFuture.set(ReplicationStatus.STOP);
        }
    }

    @Override
    public void onTimedOut() {
        LOG.trace("Client session put all request timed out.");
        handleTimeout(ReplicationStatus.class);
    }
}
