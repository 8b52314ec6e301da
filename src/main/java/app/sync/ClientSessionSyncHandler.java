/*
 * Stores a client session received from another node. The client id, session value and the
 * request's timestamp go to the client session store's putSession. Its result is sent back.
 */
package app.sync;

import app.binding.ClientSessionStore;
import app.dispatch.RequestHandler;
import app.sync.model.ClientSessionSyncRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Stores a client session that another node sends to bring this node in step with it.
 */
@LazySingleton
public class ClientSessionSyncHandler implements RequestHandler<ClientSessionSyncRequest> {

    private final ClientSessionStore clientSessionStore;

    @Inject
    ClientSessionSyncHandler(final ClientSessionStore clientSessionStore) {
        this.clientSessionStore = clientSessionStore;
    }

    @Override
    public void handle(final ClientSessionSyncRequest request, final RequestResponse response, final String sender) {
        // The timestamp comes from the request, not the local clock, so the session is stored at
        // the sender's time.
        response.send(clientSessionStore.putSession(request.getClientId(), request.getSession(), request.getTimestamp()));
    }
}
