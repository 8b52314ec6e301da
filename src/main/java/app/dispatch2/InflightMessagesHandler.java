/*
 * Answers requests for the in-flight entries of a queue, on the node that owns the given node id.
 * handle checks ownership and fetches the entries by packet id. Only after the fetch succeeds does
 * it compare the sender against a fixed version string, then completes the response with the
 * entries wrapped as either Event2 or QueuedMessages. A failure in either stage completes the
 * response with FAILED. Both callbacks use the direct executor, so they run on whichever thread
 * completes their future.
 */
package app.dispatch2;

import annotations.NotNull;
import app.clientqueue.AsyncEntryStore;
import app.clientqueue.QueuedMessages;
import app.dispatch.AbstractRequestHandler;
import app.dispatch.RequestHandler;
import app.kind.NodeStateStore;
import reply.EventResponse;
import messaging.MessageStatus;
import messaging.RequestResponse;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import backend.Backend;
import event.Event2;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import queue.InflightMessagesRequest;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InflightMessagesHandler extends AbstractRequestHandler implements RequestHandler<InflightMessagesRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(InflightMessagesHandler.class);
    /**
     * String handed to compareValuesAsync for the sender; a negative result selects the Event2
     * reply for event responses.
     */
    private static final String VERSION = "4.2.1.1";

    @NotNull private final AsyncEntryStore messageStore;
    /**
     * Package-private rather than private; the anonymous callback reaches it through
     * InflightMessagesHandler.this.
     */
    @NotNull final NodeStateStore peerRegistry;

    /**
     * Constructs a request handler with the needed capabilities to determine local residence.
     *
     * @param localRegistry used to look up the home node of clients
     * @param remoteRegistry used to look up the home node of clients despite the local mapping
     * @param thisNode the identity of the local clusterNode
     * @param configProvider provides the replication factor
     * @param messageStore used to fetch the inflight messages
     * @param peerRegistry used to compare the version of the sender
     */
    @Inject
    protected InflightMessagesHandler(@Qualifier @NotNull ClientScope localRegistry,
                                      @DirectPool @NotNull ClientScope remoteRegistry,
                                      @NotNull NodeIdentity thisNode, @NotNull ClusterConfigProvider configProvider,
                                      @NotNull AsyncEntryStore messageStore, @NotNull NodeStateStore peerRegistry) {
        // Unlike the flow handlers in this package, this base constructor receives no logger or
        // executor.
        super(localRegistry, remoteRegistry, thisNode, configProvider.getClusterConfig().getReplicationFactor());
        this.messageStore = messageStore;
        this.peerRegistry = peerRegistry;
    }

    @Override
    public void handle(@NotNull InflightMessagesRequest message, @NotNull RequestResponse response,
                       @NotNull final String sender) {
        // Fails fast with NullPointerException before any lookup, even though the parameters are
        // annotated NotNull.
        Preconditions.checkNotNull(message, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        // When this node does not own the request's node id, handle returns without fetching. This
        // method does not complete the response itself in that case; the response is passed to
        // isOwnedLocally together with Void.class.
        if (!isOwnedLocally(message.getNodeId(), response, Void.class)) {
            return;
        }
        LOG.trace("Received InflightMessagesRequest from node " + sender);

        // The durable flag and packet ids come straight from the request; the result future feeds
        // the callbacks below.
        ListenableFuture<ImmutableList<Backend>> messages =
                this.messageStore.fetchInflight(message.getQueueName(), message.getDurable(), message.getPacketIds());

        Futures.addCallback(messages, new FutureCallback<ImmutableList<Backend>>() {
            @Override
            public void onSuccess(final ImmutableList<Backend> result) {
                // The comparison starts only inside the fetch's success callback, so a failed
                // fetch never triggers it.
                final ListenableFuture<Integer> versionResult = InflightMessagesHandler.this.peerRegistry
                        .compareValuesAsync(sender, VERSION);
                Futures.addCallback(versionResult, new FutureCallback<Integer>() {

                    @Override
                    public void onSuccess(Integer comparison) {
                        // Chooses the reply wrapper. A comparison of -1 with an EventResponse
                        // gives Event2.fromMessages(result). A comparison of -1 with any other
                        // response, or any comparison of 0 or above, gives QueuedMessages(result).
                        if (comparison < 0) {
                            if (response instanceof EventResponse) {
                                response.complete(Event2.fromMessages(result));
                            } else {
                                response.complete(new QueuedMessages(result));
                            }
                        } else {
                            response.complete(new QueuedMessages(result));
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A failed comparison discards the fetched entries and reports FAILED.
                        response.complete(MessageStatus.FAILED);
                    }
                }, MoreExecutors.directExecutor());
            }

            @Override
            public void onFailure(Throwable t) {
                // Reached when the fetch fails; the version comparison is then never started.
                response.complete(MessageStatus.FAILED);
            }
        }, MoreExecutors.directExecutor());
    }
}
