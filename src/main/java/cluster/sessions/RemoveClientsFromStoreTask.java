/*
 * Asks the retained store to remove expired entries for a timestamp in the bucket the task runs
 * on, then deletes the clocks of the client ids it returns. It then strips the configured ids from
 * every remaining clock key that routes to that bucket.
 */
package cluster.sessions;

import com.google.common.collect.ImmutableList;

import buckets.BucketRouter;

import java.util.List;
import java.util.Set;

import persistence.api.RetainedMessageStore;

import buckets.BucketCoordinator;
import buckets.KeyClockMap;

public class RemoveClientsFromStoreTask implements BucketCoordinator.BucketTask<Void> {
    private final long timestamp;
    private final List<String> clientIds;
    private final RetainedMessageStore store;
    /**
     * Raw type, so keys() needs the cast to Set<String> below.
     */
    private final KeyClockMap sessionMap;
    private final int bucket;

    public RemoveClientsFromStoreTask(long timestamp, List<String> clientIds, RetainedMessageStore store, KeyClockMap sessionMap, int bucket) {
        this.timestamp = timestamp;
        this.clientIds = clientIds;
        this.store = store;
        this.sessionMap = sessionMap;
        this.bucket = bucket;
    }

    @Override
    public Void doTask(int newBucket, ImmutableList<Integer> assignments, int partier) {
        // The removal runs first, so the clocks of the returned clients are deleted before the
        // bucket pass below.
        Set<String> loadedClientIds = store.removeExpiredRetained(this.timestamp, newBucket);

        for (String clientId : loadedClientIds) {
            sessionMap.remove(clientId);
        }

        for (String clientId : (Set<String>) sessionMap.keys()) {
            // The constructor's bucket is the second bucketFor argument; newBucket, supplied by
            // the executor, is the value matched.
            if (BucketRouter.bucketFor(clientId, bucket) == newBucket) {
                for (String topic : clientIds) {
                    sessionMap.getOrCreate(clientId).remove(topic);
                }
            }
        }
        return null;
    }
}
