package common;

/**
 * A store kept in buckets, each of which can be emptied on its own.
 */
public interface Cache2 {

    /**
     * Removes every entry of the given bucket.
     */
    void clear(int bucketIndex);
}
