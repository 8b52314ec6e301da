package app.dispatch2;

import annotations.NotNull;

import app.clientqueue.AsyncEntryStore;
import app.dispatch.TypedRequestHandler;
import app.kind.NodeStateStore;

import cluster.dispatch.ClusterConfigProvider;
import cluster.dispatch.NodeIdentity;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import scope.ClientScope;

import qualifiers.DirectPool;
import qualifiers.Qualifier;

import queue.FlagHolder;
import queue.RemoveRequest;

import request.FlowDescriptor;
import request.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TypedRequestHandler} for handling owner set requests.
 * Nodes older than version 4.2.2 get no result.
 *
 */
public class VersionedRequestHandler extends TypedRequestHandler {

    /**
     * Minimum sender version that gets the FlagHolder back. A comparison result below zero
     * counts as older.
     */
    private static final String version = "4.2.2";

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger( VersionedRequestHandler.class );

    @NotNull
    private final AsyncEntryStore service;
    private final NodeStateStore versionChecker;

    /**
     * Creates a {@link VersionedRequestHandler}.
     *
     * @param clientScope the client scope
     * @param directClientScope the direct client scope
     * @param localIdentity the local node identity
     * @param clusterConfigProvider the cluster config provider
     * @param service the queue store
     * @param versionChecker checks min version of node
     */
    @Inject
    protected VersionedRequestHandler(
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

        this.service = service;
        this.versionChecker = versionChecker;
    }

    /**
     * Method for setting the owner of a shared queue.
     *
     * @param request the queue flag request
     * @param sender the sender node id
     * @return a future of the operation
     */
    @NotNull
    public ListenableFuture<FlagHolder> sendVersioned(
        @NotNull final RemoveRequest request,
        @NotNull final String sender
    ) {
        // The version comparison must finish before the owner is set. If the comparison fails,
        // scheduleSetOwner is never called and the returned future fails with it.
        return Futures.transformAsync(
            versionChecker.compareValuesOn( sender, version, MoreExecutors.directExecutor() ),
            integer -> {

                // The owner is set for every sender that passes the comparison step. Only the
                // value returned depends on the version.
                ListenableFuture<FlagHolder> setFuture = Futures.transformAsync(service.scheduleSetOwner(
                    request.getQueueName(),
                    request.getShareName()
                ), unused -> Futures.transform(service.scheduleCount(request.getQueueName(), true),
                    count -> new FlagHolder(count == 0), MoreExecutors.directExecutor()), MoreExecutors.directExecutor());

                // The comparison result is unboxed here, so a null result fails the returned
                // future.
                if ( integer < 0 ) {
                    // Senders below 4.2.2 get null once setting completes, never a
                    // FlagHolder. A failure in setFuture still reaches them.
                    return Futures.transform(
                        setFuture,
                        (unused) -> null,
                        MoreExecutors.directExecutor()
                    );

                }

                return setFuture;
            },
            MoreExecutors.directExecutor()
        );
    }

    /**
     * Tells the typed base class which result type to expect from sendVersioned.
     */
    @Override
    @NotNull
    protected Class<FlagHolder> getResultType() {
        return FlagHolder.class;
    }

    @Override
    @NotNull
    public ListenableFuture handle(
        @NotNull final FlowDescriptor request,
        @NotNull final String sender
    ) {
        // Throws ClassCastException unless the descriptor is a RemoveRequest.
        return sendVersioned( (RemoveRequest) request, sender );
    }

    @Override
    @NotNull
    public ListenableFuture handle(
        @NotNull final Request request,
        @NotNull final String sender
    ) {
        // Same cast rule as the descriptor overload.
        return sendVersioned( (RemoveRequest) request, sender );
    }
}
