package flowhandling;

import app.kind.RetainedMessageService;
import app.response.AsyncRequest;
import app.response.ReplicationStatus;

import exceptions.ProtocolException;

import request.Request;

/**
 * The answer to one batch of a handover to another node: a failed batch is sent again while the
 * receiver is in the cluster, else the handover stops.
 */
public class ServiceResultHandler extends AsyncRequest<ReplicationStatus, Request> {

    protected final RetainedMessageService service;

    public ServiceResultHandler(final RetainedMessageService service) {
        this.service = service;
    }

    @Override
    public void onNotResponsible() {
        throw new ProtocolException("'NOT_RESPONSIBLE' is an unexpected response for " + request.getRequestName());
    }

    @Override
    public void onFailed() {
        if (clusterState.isAvailable(receiver)) {
            retryDelayed(ReplicationStatus.class, retryDelay);
        } else {
            resultFuture.set(ReplicationStatus.STOP);
        }
    }

    @Override
    public void onTimedOut() {
        handleTimeout(ReplicationStatus.class);
    }
}
