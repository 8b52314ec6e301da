/*
 * Handles the replies to a 'publish available' request that has no result value. A not-responsible
 * answer completes it with null, and timeouts go to handleTimeout.
 */
package app.queue.request;

import app.response.AsyncRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.SharedPublishAvailableRequest;

/**
 * Client queue 'publish available' request.
 */
public class PublishAvailableTask extends AsyncRequest<Void, SharedPublishAvailableRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(PublishAvailableTask.class);

    @Override
    public void onNotResponsible() {
        resultFuture.set(null);
    }

    /**
     * Retries only while the cluster state still reports the receiver as available; otherwise it
     * completes with null so waiting callers are released rather than retried forever.
     */
    @Override
    public void onFailed() {
        if (clusterState.isAvailable(receiver)) {
            retry(Void.class);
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
