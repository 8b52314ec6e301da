/*
 * Routes each incoming request to the handler registered for its exact class and runs that handler
 * asynchronously. Cluster messages run on the shared executor. A few bulk replication types first
 * take 4 permits from the bucket coordinator and give them back when the handler finishes. Every
 * other request goes to the bucket executor under a routing key: the request's own key for flow
 * descriptors, otherwise the sender. Exceptions from a handler become a FAILED status plus an
 * error report, so the returned future tracks when handling ends rather than whether the handler
 * threw.
 */
package app.dispatch;

import annotations.NotNull;
import messaging.MessageStatus;
import messaging.RequestResponse;
import app.binding2.SharedExecutor;
import app.ext.ClientSessionPutAllRequest;
import app.tag.ClusterMessage;
import futures.FutureUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import errors.ErrorReporter;
import provider.ProviderRegistry;
import queue.QueueReplicateAllRequest;
import queue.replicate.QueueReplicateAllRequest40;
import queue.replicate.QueueReplicateAllRequest41;
import queue.replicate.QueueReplicateAllRequest421;
import request.FlowDescriptor;
import request.Request;
import buckets.BucketCoordinator;
import buckets.BucketExecutor;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class RequestDispatcher implements MessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(RequestDispatcher.class);

    /**
     * Keyed by concrete request class. The lookup uses getClass(), so a subclass of a registered
     * type finds no handler.
     */
    private final Map<Class<? extends Request>, RequestHandler<?>> receivers;
    /**
     * Bucket executor taken from the coordinator. It runs every request that is not a cluster
     * message, keyed by routing key.
     */
    private final BucketExecutor router;
    /**
     * The same coordinator, used here only as a permit source for throttled cluster messages.
     */
    private final BucketCoordinator limiter;
    private final ListeningExecutorService executor;

    @Inject
    public RequestDispatcher(final @NotNull ProviderRegistry providerRegistry,
                             final BucketCoordinator limiter,
                             @SharedExecutor @NotNull final ListeningExecutorService executor) {
        // getReceivers returns this same field, so callers see the map that dispatch reads.
        this.receivers = providerRegistry.getProviders();
        this.router = limiter.getBucketExecutor();
        this.limiter = limiter;
        this.executor = executor;

    }

    @Override
    public ListenableFuture<Void> dispatch(final @NotNull Request request,
                                           final @NotNull RequestResponse response,
                                           final @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        final Class requestType = request.getClass();
        final RequestHandler handler = this.receivers.get(requestType);

        // An unregistered type gets FAILED sent to the requester, but the returned future
        // completes normally with null.
        if (handler == null) {
            logger.warn("There is no receiver registered for a request of type: " + request.getClass() + ".");
            response.sendStatus(MessageStatus.FAILED);
            return Futures.immediateFuture(null);
        }

        // The key picks the bucket. For example, a non-flow request from sender "node-A" is
        // submitted under "node-A", so all such requests from one sender share a key.
        final String routingKey;
        if (request instanceof FlowDescriptor) {
            routingKey = ((FlowDescriptor) request).getRoutingKey();
        } else {
            routingKey = sender;
        }

        final ListenableFuture<Void> future;
        // Cluster messages skip the bucket executor entirely and go straight to the shared
        // executor.
        if (request instanceof ClusterMessage) {

            // Permits are taken on the calling thread before the task is submitted. The task's
            // finally block releases them, so they come back whether the handler returns or
            // throws.
            if (requiresThrottling((ClusterMessage) request)) {
                limiter.acquire(4);
            }

            final ListenableFuture executorFuture = executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.handle(request, response, sender);
                    } catch (Throwable throwable) {
                        response.sendStatus(MessageStatus.FAILED);
                        ErrorReporter.report("Exception during " + request.getRequestName() + " handling.", throwable);
                    } finally {
                        // This re-checks the same request instance, so it gives the same answer as
                        // at acquire time and keeps acquire and release paired at 4 each.
                        if (requiresThrottling((ClusterMessage) request)) {
                            limiter.release(4);
                        }
                    }
                }
            });

            // Turns the executor's raw future into a Void future, with the conversion run on a
            // direct executor.
            future = FutureUtils.toVoidFutureOn(executorFuture, MoreExecutors.newDirectExecutorService());
        } else {
            // The bucket id, pending buckets and counter passed to the task are not used. Only the
            // handler call matters here.
            future = this.router.submit(routingKey, new BucketCoordinator.BucketTask<Void>() {
                @Override
                public Void doTask(final int bucketId,
                                   final ImmutableList<Integer> pendingBuckets,
                                   final int currentCounter) {
                    // No finally block is needed on this path because no permits were taken.
                    try {
                        handler.handle(request, response, sender);
                    } catch (Throwable throwable) {
                        response.sendStatus(MessageStatus.FAILED);
                        ErrorReporter.report("Exception during " + request.getRequestName() + " handling.", throwable);
                    }
                    return null;
                }
            });
        }

        FutureUtils.checkFailure(future);

        return future;
    }

    /**
     * Matched with instanceof, so subclasses of these five types are throttled too. Any other
     * cluster message runs without permits.
     */
    private boolean requiresThrottling(final ClusterMessage clusterMessage) {
        return clusterMessage instanceof QueueReplicateAllRequest
                || clusterMessage instanceof QueueReplicateAllRequest40
                || clusterMessage instanceof QueueReplicateAllRequest41
                || clusterMessage instanceof QueueReplicateAllRequest421
                || clusterMessage instanceof ClientSessionPutAllRequest;
    }

    @Override
    public ListenableFuture<Void> shutdown() {
        // Only the bucket executor is shut down here. The shared executor and any permits still
        // held are left alone.
        return router.shutdown();
    }

    public Map<Class<? extends Request>, RequestHandler<?>> getReceivers() {
        return receivers;
    }

}
