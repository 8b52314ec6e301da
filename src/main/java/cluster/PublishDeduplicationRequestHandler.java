/*
 * Delivers one cluster publish to a single client on the node responsible for it, and caches each
 * outcome under "clientId_uniqueId" so a repeated request for the same message is answered from
 * the cache instead of being queued again. Work is submitted to the bucket executor keyed by the
 * request's getTopic value, which this class also reads as the client id. The cache entry is set
 * to IN_PROGRESS before queueing. It is replaced by DELIVERED or NOT_CONNECTED on an outcome, and
 * invalidated on an exception, a queue failure or a wrong responsible node, so a retry is
 * processed again.
 */
package cluster;

import annotations.NotNull;

import buckets.BucketCoordinator;
import buckets.BucketExecutor;

import clientsession.AttributeValue;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.config.ConfigReader;

import app.consumer.PollingSubscriptionHandler;

import app.dispatch.RequestHandler;

import java.util.concurrent.TimeUnit;

import publish.PublishFactory.PublishBuilder;
import publish.PublishMessage;

import metrics.CacheMetrics;
import metrics.MetricNames;
import metrics.MetricsHolder;

import mqtt.Qos;

import cluster.dispatch.NodeIdentity;

import notifications.FailureNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.Qualifier;

import app.clientqueue.AsyncEntryStore;

import app.list.ClusterPublishRequest;

import messaging.MessageStatus;
import messaging.RequestResponse;

import delivery.ClientPublishResult;

import scope.ClientScope;

import persistence.api.SessionStore;

import time.TimeCalculator;

@LazySingleton
public class PublishDeduplicationRequestHandler implements RequestHandler<ClusterPublishRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(PublishDeduplicationRequestHandler.class);

    private final SessionStore sessionStore;
    private final AsyncEntryStore entryStore;
    private final FailureNotifier failureNotifier;
    private final MetricsHolder metricsHolder;
    private final BucketExecutor bucketExecutor;
    private final BucketCoordinator bucketCoordinator;
    private final TimeCalculator timeCalculator;
    private final ClientScope clientScope;
    private final NodeIdentity nodeIdentity;
    /**
     * Entries expire the configured number of seconds after their last access, so every cache hit
     * extends an entry's life; size is capped by the configured maximum and statistics are
     * recorded for the registered cache metrics.
     */
    @VisibleForTesting
    final Cache<String, ClientPublishResult> publishIdCache;
    /**
     * Registered under the CONSUMER_MESSAGES_INCOMING metric name and incremented only after a
     * retained publish to a "consumer#" client is queued.
     */
    private Counter deduplicationCounter;

    @Inject
    PublishDeduplicationRequestHandler(
            final @NotNull SessionStore sessionStore,
            final @NotNull AsyncEntryStore entryStore,
            final ConfigReader configReader,
            final MetricRegistry metricRegistry,
            final @NotNull FailureNotifier failureNotifier,
            final @NotNull MetricsHolder metricsHolder, final BucketCoordinator bucketCoordinator,
            final @NotNull TimeCalculator timeCalculator, final @Qualifier @NotNull ClientScope clientScope,
            final @NotNull NodeIdentity nodeIdentity) {
        this.sessionStore = sessionStore;
        this.entryStore = entryStore;
        this.failureNotifier = failureNotifier;

        // The concurrency level follows the maximum cluster thread pool size, matching the number
        // of threads that can touch the cache at once.
        publishIdCache = CacheBuilder.newBuilder().expireAfterAccess(configReader.getInt(
                "cluster.publish_id_cache.duration"), TimeUnit.SECONDS)
                .maximumSize(configReader.getLong("cluster.publish_id_cache.size"))
                .recordStats()
                .concurrencyLevel(configReader.getInt("cluster.thread-pool.size.maximum"))
                .build();

        this.metricsHolder = metricsHolder;
        this.bucketExecutor = bucketCoordinator.getBucketExecutor();
        this.bucketCoordinator = bucketCoordinator;
        this.timeCalculator = timeCalculator;
        this.clientScope = clientScope;
        this.nodeIdentity = nodeIdentity;


        this.deduplicationCounter = metricRegistry.counter(MetricNames.CONSUMER_MESSAGES_INCOMING.getName());
        metricRegistry.registerAll(CacheMetrics.create(publishIdCache, "publish-deduplication"));
    }

    @Override
    public void handle(
            final @NotNull ClusterPublishRequest request,
            final @NotNull RequestResponse response,
            final @NotNull String fromNodeId) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(fromNodeId, "Sender must not be null");

        // The getTopic value picks the bucket; the same value picks the executor for the queue
        // callback in queueForDelivery.
        bucketExecutor.submit(request.getTopic(), new BucketCoordinator.BucketTask<Void>() {
            @NotNull
            @Override
            public Void doTask(final int bucket,
                    final @NotNull ImmutableList<Integer> buckets,
                    final int totalBuckets) {
                try {
                    LOG.trace("Received cluster PUBLISH for client '{}' from node {}.",
                            request.getTopic(), fromNodeId);
                    publishLocally(request, response);

                } catch (Exception e) {
                    LOG.error("Exception in cluster publish request handling ", e);
                    response.sendResponse(ClientPublishResult.FAILED);
                    publishIdCache.invalidate(request.getTopic() + "_" + request.getMessage().getUniqueId());
                }

                return null;
            }
        });
    }

    /**
     * Performs a publish for a client. Stores the result in the publishIdCache.
     *
     * @param request  the request containing all needed information
     * @param response the response to be run on completion of the handling on the requesting node
     */
    private void publishLocally(
            final ClusterPublishRequest request,
            final RequestResponse response) {

        final String clientId = request.getTopic();
        final PublishMessage message = request.getMessage();

        // For example, client "c1" and a message whose unique id is 42 give the key "c1_42".
        final String key = clientId + "_" + message.getUniqueId();

        final ClientPublishResult clientPublishResult = publishIdCache.getIfPresent(key);
        // A duplicate that arrives while the first copy is still queueing is answered with the
        // cached IN_PROGRESS value.
        if (clientPublishResult != null && !request.getOrdered()) {
            // only use the cached result if it is not an ordered publish
            response.sendResponse(clientPublishResult);
            // Marks a meter on each request answered from the cache.
            metricsHolder.getMeter75().mark();
            return;
        }

        // Removes any entry for this key, including one left from an earlier outcome when an
        // ordered request skipped the cache check, so a retry on the right node starts fresh.
        if (!clientScope.getResponsibleNode(clientId).equals(nodeIdentity.getNodeId())) {
            response.sendStatus(MessageStatus.NOT_RESPONSIBLE);
            publishIdCache.invalidate(key);
            return;
        }

        // Marks the message before any asynchronous work, so duplicates arriving meanwhile hit the
        // cache instead of queueing twice.
        publishIdCache.put(key, ClientPublishResult.IN_PROGRESS);

        // Retained publishes skip the QoS and session checks and are always queued.
        if (request.getRetain()) {
            queueForDelivery(request, message, key, response);
            return;
        }

        // The effective QoS is the lower of the requested and the message QoS; a request for QoS 1
        // with a QoS 0 message counts as QoS 0.
        final boolean qosZeroPublish = Math.min(request.getQos(), message.getQos().getCode()) == 0;

        final AttributeValue sessionValue = sessionStore.find(clientId);
        final boolean sessionExists = (sessionValue != null && sessionValue.isConnected());

        // QoS 0 needs a connected session. QoS 1 or 2 needs only a stored session, so a QoS 1
        // publish for a stored but disconnected session is still queued.
        if (qosZeroPublish && !sessionExists) {
            rejectNotConnected(key, response);
            return;
        }

        if (sessionValue == null) {
            rejectNotConnected(key, response);
            return;
        }

        queueForDelivery(request, message, key, response);
    }

    /**
     * Insert the publish into the queue
     */
    private void queueForDelivery(
            final ClusterPublishRequest request,
            final PublishMessage message,
            final String key,
            final RequestResponse response) {
        final String clientId = request.getTopic();

        // The insert is asynchronous; the outcome is handled in the callback on the executor
        // chosen for the same getTopic value.
        final ListenableFuture<Void> future =
                entryStore.scheduleInsert(clientId, request.getRetain(), buildPublish(request));

        Futures.addCallback(future, new FutureCallback<Void>() {

            @Override
            public void onSuccess(final Void result) {
                // For "consumer#" client ids, the parsed consumer id feeds a per-consumer counter;
                // an empty consumer id is not counted.
                if (request.getRetain() && clientId.startsWith("consumer#")) {
                    final PollingSubscriptionHandler.ConsumerKey consumerKey = PollingSubscriptionHandler.parseConsumerKey(clientId);
                    if (consumerKey.getConsumerId().length() > 0) {
                        deduplicationCounter.inc();
                        metricsHolder.getRegistry().counter("com.hivemq.extension.consumer.messages.incoming." + consumerKey.getConsumerId() + ".count").inc();
                    }
                }
                // The requester is answered first, then the cache entry moves from IN_PROGRESS to
                // DELIVERED so later duplicates get DELIVERED.
                response.sendResponse(ClientPublishResult.DELIVERED);
                publishIdCache.put(key, ClientPublishResult.DELIVERED);
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                response.sendStatus(MessageStatus.FAILED);
                // Dropping the key lets a retry queue the publish again instead of reading
                // IN_PROGRESS.
                publishIdCache.invalidate(key);
                failureNotifier.publishFailed(clientId, request.getMessage().getTopic(), request.getQos());
                LOG.error("Failed to queue publish for client {} on topic {}", clientId, message.getTopic(), t);
            }
        }, bucketCoordinator.getExecutor(request.getTopic()));

    }

    /**
     * Copies the message, stamps a sequence counter, keeps it persistent only if both the message
     * and the request are persistent, and lowers its QoS to the smaller of the two levels. For
     * example, a QoS 2 message requested at QoS 1 becomes QoS 1 and keeps its packet id, while any
     * result of QoS 0 gets packet id 0.
     */
    private @NotNull PublishMessage buildPublish(
            final @NotNull ClusterPublishRequest request) {
        final PublishMessage message = request.getMessage();

        // from(message) keeps the message's own expiry interval.
        final PublishBuilder publishBuilder = new PublishBuilder()
                .from(message)
                .withSequenceCounter(this.timeCalculator)
                .withPersistent(message.isPersistent() && request
                        .getPersistent())
                .withSubscriptionIdentifiers(request.getSubscriptionIdentifiers());

        final int qos = Math.min(message.getQos().getCode(), request.getQos());

        publishBuilder.withQos(Qos.fromCode(qos));
        if (qos == 0) {
            publishBuilder.withPacketId(0);
        }
        return publishBuilder.build();
    }

    /**
     * Caches NOT_CONNECTED so duplicates get the same answer until the entry expires.
     */
    private void rejectNotConnected(
            final @NotNull String key,
            final RequestResponse requestResponse) {


        requestResponse.sendResponse(ClientPublishResult.NOT_CONNECTED);

        publishIdCache.put(key, ClientPublishResult.NOT_CONNECTED);
    }
}
