package app.dispatch2;

import annotations.NotNull;

import app.clientqueue.AsyncEntryStore;
import app.dispatch.TypedRequestHandler;
import app.kind.NodeStateStore;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import publish.PublishMessage;

import javax.inject.Inject;

import scope.ClientScope;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import queue.SharedMessagesRequest;

import request.FlowDescriptor;
import request.Request;

import types.SetType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TypedRequestHandler} for handling list requests for shared messages.
 *
 */
public class ListQueryHandler extends TypedRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger( ListQueryHandler.class );

    @NotNull
    private final AsyncEntryStore service;

    @NotNull
    private final NodeStateStore versionChecker;

    /**
     * Creates an {@link ListQueryHandler}.
     *
     * @param clientScope the client scope
     * @param directClientScope the direct client scope
     * @param localIdentity the local node identity
     * @param clusterConfigProvider the cluster config provider
     * @param service the queue store
     * @param versionChecker checks min version of node
     */
    @Inject
    protected ListQueryHandler(
        @Qualifier
        @NotNull final ClientScope clientScope,
        @DirectPool
        @NotNull final ClientScope directClientScope,
        @NotNull final NodeIdentity localIdentity,
        @NotNull final ClusterConfigProvider clusterConfigProvider,
        @NotNull final AsyncEntryStore service,
        @NotNull final NodeStateStore versionChecker
    ) {
        super(
            clientScope,
            directClientScope,
            localIdentity,
            clusterConfigProvider.getClusterConfig().getReplicationFactor(),
            logger,
            MoreExecutors.directExecutor()
        );

        // Store for fetching the shared messages; the version checker only decides how a null list
        // is returned.
        this.service = service;
        this.versionChecker = versionChecker;
    }

    /**
     * Method for fetching the shared messages.
     * Nodes older than version 4.1.0 get an empty list instead of null.
     *
     * @param request the queue list request
     * @param sender the sender node id
     * @return a future of the operation
     */
    @NotNull
    public ListenableFuture<ImmutableList<PublishMessage>> listEntries(
        @NotNull final SharedMessagesRequest request,
        @NotNull final String sender
    ) {
        // The fetch and the version comparison start together and neither waits for the other. The
        // sender is also passed to the fetch.
        ListenableFuture<ImmutableList<PublishMessage>> listFuture = service.scheduleFetchOffsets(
            request.getSharedName(),
            request.getLimit(),
            request.getTimestamp(),
            sender
        );

        // A result below zero means the sender is older than 4.1.0.
        ListenableFuture<Integer> versionFuture = versionChecker.compareValuesOn(
            sender,
            "4.1.0",
            MoreExecutors.directExecutor()
        );

        // whenAllComplete waits for both futures even if one fails. Each get() below then rethrows
        // that failure, which fails the combined future.
        return Futures.whenAllComplete(
            listFuture,
            versionFuture
        ).call(
            () -> {
                // Both futures are done at this point, so get() returns at once or throws.
                Integer i = versionFuture.get();
                ImmutableList<PublishMessage> messages = listFuture.get();

                // The order matters: the version is unboxed only when messages is null. A null
                // list goes to senders of 4.1.0 or newer unchanged, and a non-null list goes to
                // every sender as is.
                if ( messages == null && i < 0 ) {
                    return ImmutableList.of();
                }

                return messages;
            },
            MoreExecutors.directExecutor()
        );

    }

    @Override
    @NotNull
    protected Class<ImmutableList<PublishMessage>> getResultType() {
        // A class literal cannot carry ImmutableList<PublishMessage>'s type argument, so SetType
        // supplies the Class.
        return SetType.listType();
    }

    @Override
    @NotNull
    public ListenableFuture handle( @NotNull final FlowDescriptor request, @NotNull final String sender ) {
        // Throws ClassCastException unless the descriptor is a SharedMessagesRequest.
        return listEntries( (SharedMessagesRequest) request, sender );
    }

    @Override
    @NotNull
    public ListenableFuture handle( @NotNull final Request request, @NotNull final String sender ) {
        // Same cast rule as the descriptor overload.
        return listEntries( (SharedMessagesRequest) request, sender );
    }
}
