package app.keyindex;

import com.google.common.base.Preconditions;

import annotations.NotNull;

/**
 * Primary key of persisted attributes.
 */
public class PrimaryKey {

    /**
     * Whether this key is an internal one.
     */
    private final boolean internal;

    /**
     * The key name.
     */
    private final String key;

    /**
     * Creates a new primary key.
     *
     * @param key the key name, must not be null
     */
    public PrimaryKey(boolean internal, @NotNull String key) {
        // Rejecting null here lets equals, hashCode, toString and getKey use the key without null
        // checks.
        Preconditions.checkNotNull(key, "key must not be null");

        this.internal = internal;
        this.key = key;
    }

    public boolean getInternal() {
        return internal;
    }

    /**
     * @return the key name
     */
    @NotNull
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PrimaryKey{" +
                "internal=" + internal +
                ", key='" + key + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // PrimaryKey, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PrimaryKey that = (PrimaryKey) o;

        if (internal != that.internal) {
            return false;
        }
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        // The flag counts as 0 or 1 before the key hash is mixed in, so one name with different
        // flags usually hashes apart; internal true, key "a" gives 31 * 1 + 97 = 128.
        int key1 = internal ? 1 : 0;
        key1 = 31 * key1 + key.hashCode();
        return key1;
    }
}
