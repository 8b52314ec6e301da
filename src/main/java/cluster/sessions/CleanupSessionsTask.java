/*
 * Runs as a bucket task that reads one retained-state snapshot for a bucket and reconciles the
 * local clock map with it. doTask calls three steps in a fixed order. First,
 * removeStaleSubscriptions drops clocks for snapshot clients and strips the listed ids from other
 * keys in the bucket. Next, restoreSessions re-sends subscription updates for each snapshot result
 * with a freshly incremented clock. Last, fetchMissingSessions groups the snapshot entries and
 * starts one asynchronous version check per group. The shared resultFuture fails if any step
 * throws; otherwise it is bound to the merge of the per-group health-check futures.
 */
package cluster.sessions;

import annotations.NotNull;

import app.binding.ClientSessionPersistence;
import app.binding.ClientSessionStore;

import futures.FutureUtils;

import clock.VectorClock;

import clientsession.AttributeValue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import buckets.BucketRouter;

import diagnostics.EventLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scope.ClientScope;

import persistence.api.ClientSubscription;
import persistence.api.RetainedState;
import persistence.api.SessionStore;

import buckets.BucketCoordinator;
import buckets.BucketExecutor;
import buckets.KeyClockMap;
import common.Versioned;

public class CleanupSessionsTask implements BucketCoordinator.BucketTask<Void> {

    /**
     * Handed to createSnapshot together with the node address, the local node id and the bucket.
     */
    private final long expiryInterval;
    /**
     * Bucket fixed at construction; removeStaleSubscriptions passes it as the second argument of
     * BucketRouter.bucketFor, while the bucket handed to doTask is the value compared against.
     */
    private final int bucket;

    /**
     * Ids removed from the clock of every in-bucket key during cleanup; the whole list is applied
     * to each key.
     */
    @NotNull
    private final List<String> clientIds;

    @NotNull
    private final SessionStore clientStore;

    @NotNull
    private final ClientSessionPersistence subscriptionStore;

    @NotNull
    private final ClientSessionStore sessionStore;

    @NotNull
    private final KeyClockMap<String> sessionMap;

    @NotNull
    private final ClientScope nodeAddress;

    @NotNull
    private final String localNodeId;

    /**
     * Completed by this task: failed when a step throws, otherwise bound to the merged
     * health-check futures in fetchMissingSessions.
     */
    @NotNull
    private final SettableFuture<Void> resultFuture;

    /**
     * Forwarded as the attempt value of each ClientHealthCheckCallback, which uses it as the
     * bucket for executeOnBucket.
     */
    private final int threads;

    @NotNull
    private final BucketExecutor executor;

    public CleanupSessionsTask(long expiryInterval, @NotNull List<String> clientIds, @NotNull SessionStore clientStore, @NotNull ClientSessionPersistence subscriptionStore,
                               @NotNull ClientSessionStore sessionStore,
                               @NotNull KeyClockMap<String> sessionMap, int bucket, @NotNull ClientScope nodeAddress, @NotNull String localNodeId,
                               @NotNull SettableFuture<Void> resultFuture, int threads, @NotNull BucketExecutor executor) {
        this.expiryInterval = expiryInterval;
        this.clientIds = clientIds;
        this.clientStore = clientStore;
        this.subscriptionStore = subscriptionStore;
        this.sessionStore = sessionStore;
        this.sessionMap = sessionMap;
        this.bucket = bucket;
        this.nodeAddress = nodeAddress;
        this.localNodeId = localNodeId;
        this.resultFuture = resultFuture;
        this.threads = threads;
        this.executor = executor;
    }

    @NotNull
    @Override
    public Void doTask(int bucket, @NotNull ImmutableList<Integer> assignments, int version) {
        try {
            // Inside the try: an exception here fails resultFuture.
            RetainedState retainedState = clientStore.createSnapshot(expiryInterval, nodeAddress, localNodeId, bucket);
            // Order matters for a client present in both snapshot sets: its clock is removed here
            // before restoreSessions increments it.
            removeStaleSubscriptions(bucket, retainedState);
            restoreSessions(retainedState);
            fetchMissingSessions(retainedState);
        } catch (Exception e) {
            resultFuture.setException(e);
        }

        // Registered after the try, so the event is logged on success and on failure; Guava runs
        // the listener at once on this thread if the future is already done.
        resultFuture.addListener(() -> EventLog.record("ClientSessionCleanUpFinished"), MoreExecutors.directExecutor());

        // The task yields no value; completion is reported only through resultFuture.
        return null;
    }

    /**
     * For each client in the snapshot results, bumps the local node's entry in its clock, resets
     * the client in the subscription store, then sends the stored value, timestamp and new clock.
     */
    private void restoreSessions(RetainedState retainedState) {
        for (Map.Entry<String, Versioned<AttributeValue>> entry : retainedState.getResultsByTopic().entrySet()) {
            String clientId = entry.getKey();
            AttributeValue value = entry.getValue().getValue();
            long time = entry.getValue().getTimestamp();
            // The clock returned here is the one sent with the update below.
            VectorClock version = sessionMap.incrementAndGet(clientId, localNodeId);

            subscriptionStore.resetClient(clientId);
            subscriptionStore.sendSubscriptionUpdates(clientId, value, time, version);
        }
    }

    private void removeStaleSubscriptions(int bucket, RetainedState retainedSnapshot) {
        for (String clientId : retainedSnapshot.getClientIds()) {
            sessionMap.remove(clientId);
        }

        // only keys that belong to the given bucket are cleaned
        for (String clientId : sessionMap.keys()) {
            // Keys routed to any other bucket are left untouched; for example, a key that routes
            // to bucket 3 is skipped when the task runs for bucket 5.
            if (BucketRouter.bucketFor(clientId, this.bucket) == bucket) {
                for (String topic : clientIds) {
                    // getOrCreate is called once per listed id, so every removal targets the same
                    // key's clock; an empty clientIds list makes this pass a no-op.
                    sessionMap.getOrCreate(clientId).remove(topic);
                }
            }
        }
    }

    /**
     * Collects each snapshot entry's current clock and a grouping of client ids, then starts one
     * version check per group and binds resultFuture to their merge.
     */
    private void fetchMissingSessions(RetainedState retainedState) {
        ImmutableSetMultimap.Builder<String, String> topicMapBuilder = ImmutableSetMultimap.builder();
        Map<String, VectorClock> sessions = new HashMap<>();

        for (ClientSubscription subscription : retainedState.getEntries()) {
            // A repeated client id stores the same lookup again; this one map is shared by every
            // callback created below.
            sessions.put(subscription.getClientId(), sessionMap.get(subscription.getClientId()));
            // The builder makes a set multimap, so a repeated key and client pair is kept only
            // once.
            topicMapBuilder.put(subscription.getTopic(), subscription.getClientId());
        }

        ImmutableSetMultimap<String, String> healthCheckMap = topicMapBuilder.build();
        ImmutableList.Builder<ListenableFuture<Void>> callbacks = ImmutableList.builder();

        for (String nodeId : healthCheckMap.keySet()) {
            // Each distinct key of the grouping is passed in the node id position, together with
            // every client id grouped under it.
            ListenableFuture<Set<String>> versionCheckFuture = subscriptionStore.filterClientsByVersion(nodeId, healthCheckMap.get(nodeId));
            SettableFuture<Void> healthCheckFuture = SettableFuture.create();
            // The callback runs on the completing thread through directExecutor and completes
            // healthCheckFuture on both success and failure.
            Futures.addCallback(versionCheckFuture, new ClientHealthCheckCallback(nodeId, sessions, sessionStore, healthCheckFuture, threads,
                    executor, nodeAddress, localNodeId), MoreExecutors.directExecutor());
            callbacks.add(healthCheckFuture);
        }

        // With no snapshot entries the list is empty, and resultFuture is still bound to a merge
        // of zero futures.
        resultFuture.setFuture(FutureUtils.mergeAll(callbacks.build()));
    }
}
