package app.client;

import annotations.NotNull;

import com.vaadin.data.provider.AbstractBackEndDataProvider;
import com.vaadin.data.provider.Query;
import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.shared.data.sort.SortDirection;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The rows of the control center's client list, a page at a time, from the {@link ClientStore}.
 * The filter maps a property ("Client ID", "Connection Status") to its value; the grid's sort
 * order names the property to sort by.
 */
public class ClientListProvider extends AbstractBackEndDataProvider<TopicSubscription, Map<String, Object>> {

    private final @NotNull ClientStore clientStore;

    public ClientListProvider(final @NotNull ClientStore clientStore) {
        this.clientStore = clientStore;
    }

    @Override
    protected Stream<TopicSubscription> fetchFromBackEnd(final Query<TopicSubscription, Map<String, Object>> query) {
        String sortProperty = null;
        SortDirection sortDirection = SortDirection.ASCENDING;
        if (!query.getSortOrders().isEmpty()) {
            final QuerySortOrder order = query.getSortOrders().get(0);
            sortProperty = order.getSorted();
            sortDirection = order.getDirection();
        }
        return clientStore.queryClients(query.getOffset(), query.getLimit(), sortProperty, sortDirection, filter(query)).stream();
    }

    @Override
    protected int sizeInBackEnd(final Query<TopicSubscription, Map<String, Object>> query) {
        return clientStore.countClients(filter(query));
    }

    private static @NotNull Map<String, Object> filter(final @NotNull Query<TopicSubscription, Map<String, Object>> query) {
        return query.getFilter().orElse(Collections.emptyMap());
    }
}
