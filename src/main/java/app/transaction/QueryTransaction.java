/*
 * Reads one page of client rows. It builds the filtered query through ClientStore, sorts it by one
 * entity property when asked, skips offset entities and takes at most pageSize. It then maps each
 * entity to a TopicSubscription, using the property names that ApplyUpdatesTransaction writes.
 */
package app.transaction;

import app.client.ClientStore;
import app.client.TopicSubscription;

import com.vaadin.shared.data.sort.SortDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalComputable;

/**
 * Reads one page of client rows that match the filter, sorted by a property when one is given.
 */
public class QueryTransaction implements StoreTransactionalComputable<List<TopicSubscription>> {

    /**
     * A null sort property keeps the query's own order and makes sortDirection irrelevant.
     */
    private final String sortProperty;
    private final SortDirection sortDirection;
    private final int offset;
    private final int pageSize;
    private final Map<String, Object> filter;
    private final ClientStore clientStore;

    public QueryTransaction(final String sortProperty, final SortDirection sortDirection, final int offset, final int pageSize,
                            final Map<String, Object> filter, final ClientStore clientStore) {
        this.sortProperty = sortProperty;
        this.sortDirection = sortDirection;
        this.offset = offset;
        this.pageSize = pageSize;
        this.filter = filter;
        this.clientStore = clientStore;
    }

    @Override
    public List<TopicSubscription> compute(final StoreTransaction tx) {
        EntityIterable query = clientStore.buildClientQuery(tx, filter);
        if (sortProperty != null) {
            // Any direction other than DESCENDING, null included, sorts ascending.
            query = tx.sort("Client", sortProperty, query, sortDirection != SortDirection.DESCENDING);
        }
        final List<TopicSubscription> page = new ArrayList<>();
        // Paging runs after sorting: offset 20 and pageSize 10 yield the 21st to 30th matching
        // entities, and fewer near the end.
        for (final Entity client : query.skip(offset).take(pageSize)) {
            final Comparable<?> topic = client.getProperty(ApplyUpdatesTransaction.TOPIC);
            // A missing topic becomes an empty string, and a missing or non-true status reads as
            // disconnected.
            page.add(new TopicSubscription((String) client.getProperty(ApplyUpdatesTransaction.CLIENT_ID),
                    topic == null ? "" : topic.toString(),
                    Boolean.TRUE.equals(client.getProperty(ApplyUpdatesTransaction.CONNECTION_STATUS))));
        }
        return page;
    }
}
