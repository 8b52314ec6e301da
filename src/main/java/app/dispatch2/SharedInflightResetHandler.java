package app.dispatch2;

import app.clientqueue.QueueStore;
import app.dispatch.RequestHandler;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import messaging.RequestResponse;
import queue.SharedInflightResetRequest;

import javax.inject.Inject;

/**
 * Gives the messages of a shared queue marked in flight for the asking node back to the queue and
 * tells its subscribers.
 */
@LazySingleton
public class SharedInflightResetHandler implements RequestHandler<SharedInflightResetRequest> {

    private final QueueStore queueStore;

    @Inject
    SharedInflightResetHandler(final QueueStore queueStore) {
        this.queueStore = queueStore;
    }

    @Override
    public void handle(final SharedInflightResetRequest request, final RequestResponse response, final String sender) {
        response.send(queueStore.scheduleClearOwner(request.getQueueName(), request.getNodeId()));
    }
}
