/*
 * Keeps its own immutable copy of the ids, so later changes to the caller's set do not change
 * which keys match.
 */
package buckets;

import com.google.common.collect.ImmutableSet;

import common.AttributeScope;

import java.util.Set;

/**
 * Selects the keys of the given client ids only.
 */
public class ClientIdFilter implements AttributeScope {

    private final ImmutableSet<String> clientIds;

    /**
     * If the given set holds a null id, the copy throws a NullPointerException.
     */
    public ClientIdFilter(final Set<String> clientIds) {
        this.clientIds = ImmutableSet.copyOf(clientIds);
    }

    @Override
    public boolean match(final String key) {
        return clientIds.contains(key);
    }
}
