package cluster.handler;

import annotations.NotNull;
import app.binding.ClientSessionStore;
import app.client.ClientSubscriptions;
import app.dispatch.RequestHandler;
import app.ext.OnlineClientInfoRequest;
import messaging.MessageStatus;
import messaging.RequestResponse;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for requests about a locally stored client session.
 */
public class OnlineClientInfoHandler implements RequestHandler<OnlineClientInfoRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(OnlineClientInfoHandler.class);

    private final ClientSessionStore sessionStore;

    /**
     * Constructs an handler for information request of online sessions.
     *
     * @param sessionStore the storage of local session information
     */
    @Inject
    public OnlineClientInfoHandler(ClientSessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    /**
     * Returns the whole looked-up session wrapped in ClientSubscriptions, with no filtering by
     * home node, unlike OfflineClientInfoHandler.
     */
    @Override
    public void handle(@NotNull OnlineClientInfoRequest message, @NotNull RequestResponse response,
                       @NotNull String from) {
        // Any exception from the lookup is logged and answered with FAILED, so the requester still
        // gets a reply.
        try {
            response.complete(new ClientSubscriptions(sessionStore.lookupSession(message.getSessionId())));
        } catch (Exception e) {
            LOG.error("Exception in online client information request.", e);
            response.complete(MessageStatus.FAILED);
        }
    }
}
