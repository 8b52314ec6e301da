package common;

/**
 * Selects the keys a read, export or cleanup covers, e.g. the keys this node owns.
 */
public interface AttributeScope {

    boolean match(String key);

    default boolean contains(final String key) {
        return match(key);
    }
}
