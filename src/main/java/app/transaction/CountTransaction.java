/*
 * Counts the client entities that match a filter map within the given transaction, taking the
 * query from ClientStore.buildClientQuery and returning its size.
 */
package app.transaction;

import app.client.ClientStore;

import java.util.Map;

import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalComputable;

/**
 * Counts the client rows that match the filter.
 */
public class CountTransaction implements StoreTransactionalComputable<Integer> {

    private final Map<String, Object> filter;
    private final ClientStore clientStore;

    public CountTransaction(final Map<String, Object> filter, final ClientStore clientStore) {
        this.filter = filter;
        this.clientStore = clientStore;
    }

    @Override
    public Integer compute(final StoreTransaction tx) {
        // size() gives a long, which is cast to int for the Integer result.
        return (int) clientStore.buildClientQuery(tx, filter).size();
    }
}
