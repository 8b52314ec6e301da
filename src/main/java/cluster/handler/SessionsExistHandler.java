package cluster.handler;

import annotations.NotNull;
import app.binding.ClientSessionStore;
import app.dispatch.RequestHandler;
import app.dispatch.ResponseFutureHandler;
import app.ext.SessionsExistRequest;
import messaging.MessageStatus;
import messaging.RequestResponse;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for requests asking whether client sessions exist
 */
public class SessionsExistHandler extends ResponseFutureHandler implements RequestHandler<SessionsExistRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(SessionsExistHandler.class);

    private final ClientSessionStore sessionStore;

    /**
     * Constructs an handler for information request of sessions existence
     *
     * @param sessionStore the storage of local session information
     */
    @Inject
    public SessionsExistHandler(ClientSessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    /**
     * Answers whether the requested sessions exist, using only the local store.
     */
    @Override
    public void handle(@NotNull SessionsExistRequest message, @NotNull RequestResponse response,
                       @NotNull String from) {
        // A failure in the store check becomes a FAILED reply and is then logged.
        try {
            // The whole request is passed to the store, and the store's result is sent back
            // unchanged.
            response.complete(sessionStore.checkSessionsExist(message));
        } catch (Exception e) {
            response.complete(MessageStatus.FAILED);
            LOG.error("Exception in SessionsExistRequest handling ", e);
        }
    }
}
