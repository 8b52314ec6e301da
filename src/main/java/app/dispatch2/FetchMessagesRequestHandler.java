/*
 * Serves fetch requests for stored queue entries by id by starting two lookups at once: the
 * entries from the entry store, and a comparison for the sending node made by the node state
 * store. Guava's whenAllComplete waits for both futures, and a combining callable then picks the
 * result, so the returned future finishes only after both lookups end. Both handleRequest
 * overloads cast their argument and delegate to fetchMessages.
 */
package app.dispatch2;

import annotations.NotNull;
import app.clientqueue.AsyncEntryStore;
import app.dispatch.AbstractFlowHandler;
import app.kind.NodeStateStore;
import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;
import publish.PublishMessage;
import types.SetType;
import scope.ClientScope;
import qualifiers.DirectPool;
import qualifiers.Qualifier;
import queue.FetchMessagesRequest;
import request.FlowDescriptor;
import request.Request;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchMessagesRequestHandler extends AbstractFlowHandler {

    private static final Logger LOG = LoggerFactory.getLogger(FetchMessagesRequestHandler.class);

    /**
     * Source of the stored entries returned to the requester.
     */
    @NotNull private final AsyncEntryStore messageStore;
    /**
     * Used only for the comparison on the sender in fetchMessages.
     */
    @NotNull private final NodeStateStore peerRegistry;

    /**
     * Constructs a request handler with the needed capabilities to determine local residence.
     *  @param localRegistry used to look up the home node of clients
     * @param remoteRegistry used to look up the home node of clients despite the local mapping
     * @param thisNode the identity of the local clusterNode
     * @param configProvider provides the replication factor
     * @param messageStore used to fetch the stored messages
     * @param peerRegistry used to determine the version of peers
     */
    @Inject
    protected FetchMessagesRequestHandler(@Qualifier @NotNull ClientScope localRegistry,
                                          @DirectPool @NotNull ClientScope remoteRegistry,
                                          @NotNull NodeIdentity thisNode, @NotNull ClusterConfigProvider configProvider,
                                          @NotNull AsyncEntryStore messageStore,
                                          @NotNull NodeStateStore peerRegistry) {
        // The replication factor is read once, here at construction, from the cluster config; the
        // direct executor is handed to the base class.
        super(localRegistry, remoteRegistry, thisNode, configProvider.getClusterConfig().getReplicationFactor(),
                LOG, MoreExecutors.directExecutor());
        this.messageStore = messageStore;
        this.peerRegistry = peerRegistry;
    }

    @NotNull
    public ListenableFuture<ImmutableList<PublishMessage>> fetchMessages(@NotNull FetchMessagesRequest request,
                                                                         @NotNull String sender) {
        // Queue name, entry ids and offset all come from the request; this call only schedules the
        // fetch and returns its future right away.
        ListenableFuture<ImmutableList<PublishMessage>> entriesFuture = this.messageStore
                .scheduleFetchEntriesByIds(request.getQueueName(), false, request.getEntryIds(),
                        request.getOffset(), null);
        // Runs alongside the fetch above rather than after it; callbacks use the direct executor.
        ListenableFuture<Integer> versionFuture = this.peerRegistry
                .compareValuesOn(sender, "4.1.0", MoreExecutors.directExecutor());

        // whenAllComplete does not fail early: the callable runs once both futures are done, and
        // get() on a failed one throws, which fails the returned future.
        return Futures.whenAllComplete(entriesFuture, versionFuture)
                .call(() -> {
                    Integer versionCheck = versionFuture.get();
                    ImmutableList<PublishMessage> storedMessages = entriesFuture.get();
                    // An empty list replaces the stored result only when the store gave null and
                    // the comparison is negative. For example, null with -1 yields an empty list,
                    // null with 0 passes null through, and any non-null list is returned as is.
                    // Because of &&, the comparison is unboxed only when the list is null.
                    return storedMessages == null && versionCheck < 0 ? ImmutableList.of() : storedMessages;
                }, MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    protected Class<ImmutableList<PublishMessage>> responseType() {
        // Must match the element type of the future returned by fetchMessages.
        return SetType.messageListType();
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull FlowDescriptor descriptor, @NotNull String from) {
        // A descriptor that is not a FetchMessagesRequest fails here with ClassCastException.
        return fetchMessages((FetchMessagesRequest) descriptor, from);
    }

    @Override
    @NotNull
    public ListenableFuture handleRequest(@NotNull Request request, @NotNull String from) {
        return fetchMessages((FetchMessagesRequest) request, from);
    }
}
