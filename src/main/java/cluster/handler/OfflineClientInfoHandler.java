package cluster.handler;

import annotations.NotNull;
import app.binding.ClientSessionStore;
import app.client.ClientSubscriptions;
import app.client.TopicSubscription;
import app.dispatch.RequestHandler;
import app.ext.OfflineClientInfoRequest;
import messaging.MessageStatus;
import messaging.RequestResponse;
import cluster.dispatch.NodeIdentity;
import scope.ClientScope;
import qualifiers.Qualifier;

import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler answering requests for the subscriptions of an offline client session, limited to the clients
 * handled by the local clusterNode.
 */
public class OfflineClientInfoHandler implements RequestHandler<OfflineClientInfoRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(OfflineClientInfoHandler.class);

    private final ClientSessionStore sessionStore;
    private final ClientScope identityResolver;
    private final NodeIdentity localIdentity;

    /**
     * Constructs an handler for information request of offline sessions.
     *
     * @param sessionStore the storage of local session information
     * @param identityResolver provider for the current homeNodeId mapping
     * @param localIdentity provider for the current local clusterNode
     */
    @Inject
    public OfflineClientInfoHandler(ClientSessionStore sessionStore,
                                    @Qualifier ClientScope identityResolver,
                                    NodeIdentity localIdentity) {
        this.sessionStore = sessionStore;
        this.identityResolver = identityResolver;
        this.localIdentity = localIdentity;
    }

    /**
     * Answers with the session's subscriptions whose client resolves to this node, and leaves out
     * those homed elsewhere. An empty result is still a normal reply, not FAILED.
     */
    @Override
    public void handle(@NotNull OfflineClientInfoRequest message, @NotNull RequestResponse response,
                       @NotNull String from) {
        try {
            // ImmutableSet keeps one copy of equal subscriptions and rejects null elements. A null
            // element throws and ends in the FAILED reply below.
            ImmutableSet.Builder<TopicSubscription> setBuilder = ImmutableSet.builder();

            // Filter out all clients that are not handled by the local clusterNode.
            for (TopicSubscription topicSubscription : sessionStore.getSubscriptions(message.getSessionId())) {
                // The node is resolved for each subscription, so one session's subscriptions can
                // be split across nodes. Each node then reports only its own share.
                if (identityResolver.resolveNode(topicSubscription.getClientId()).equals(localIdentity.getNodeId())) {
                    setBuilder.add(topicSubscription);
                }
            }

            response.complete(new ClientSubscriptions(setBuilder.build()));
        } catch (Exception e) {
            LOG.error("Exception in offline client information request.", e);
            response.complete(MessageStatus.FAILED);
        }
    }

}
