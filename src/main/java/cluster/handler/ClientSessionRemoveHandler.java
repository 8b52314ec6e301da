package cluster.handler;

import app.binding.ClientSessionStore;
import app.dispatch.RequestHandler;
import app.ext.ClientSessionRemoveRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import javax.inject.Inject;
import messaging.RequestResponse;

/**
 * Removes the stored session of a client.
 */
@LazySingleton
public class ClientSessionRemoveHandler implements RequestHandler<ClientSessionRemoveRequest> {

    private final ClientSessionStore clientSessionStore;

    @Inject
    ClientSessionRemoveHandler(final ClientSessionStore clientSessionStore) {
        this.clientSessionStore = clientSessionStore;
    }

    @Override
    public void handle(final ClientSessionRemoveRequest request, final RequestResponse response, final String sender) {
        response.send(clientSessionStore.removeSession(request.getClientId()));
    }
}
