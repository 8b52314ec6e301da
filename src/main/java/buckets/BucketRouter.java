package buckets;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * Maps a key to one of a fixed number of buckets. The same key always lands in the same bucket for
 * the same count, on every node.
 */
public final class BucketRouter {

    private BucketRouter() {
    }

    public static int bucketFor(final String key, final int bucketCount) {
        return Hashing.consistentHash(Hashing.murmur3_32_fixed().hashString(key, StandardCharsets.UTF_8), bucketCount);
    }

    public static int bucketIndexFor(final String key, final int bucketCount) {
        return bucketFor(key, bucketCount);
    }

    public static int bucketOf(final String key, final int bucketCount) {
        return bucketFor(key, bucketCount);
    }

    public static int getBucket(final String key, final int bucketCount) {
        return bucketFor(key, bucketCount);
    }

    public static int route(final String key, final int bucketCount) {
        return bucketFor(key, bucketCount);
    }
}
