package cluster.handler;

import annotations.NotNull;
import app.binding.ClientSessionStore;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.ext.SessionReceiverRequest;
import messaging.MessageStatus;
import messaging.RequestResponse;

import com.google.common.util.concurrent.Futures;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler that looks up a client session and sends it as the response.
 */
public class SessionReceiverHandler extends ResponseFutureHandler implements RequestHandler<SessionReceiverRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(SessionReceiverHandler.class);

    private final ClientSessionStore sessionStore;

    /**
     * Constructs an handler for information requests on the state of requested clients.
     *
     * @param sessionStore the storage of local session information
     */
    @Inject
    public SessionReceiverHandler(ClientSessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    /**
     * Looks up the session named in the request and sends it back through the inherited
     * sendResponse.
     */
    @Override
    public void handle(@NotNull SessionReceiverRequest message, @NotNull RequestResponse response, @NotNull String from) {
        // Any exception from the lookup or from sending becomes a FAILED reply and is logged, so
        // the request still gets an answer.
        try {
            // The session found for the request's session id is passed to sendResponse together
            // with the request's client id.
            sendResponse(Futures.immediateFuture(sessionStore.lookupSession(message.getSessionId())), response, message.getClientId());
        } catch (Exception e) {
            response.complete(MessageStatus.FAILED);
            LOG.error("Exception in missing session receiver ", e);
        }
    }
}
