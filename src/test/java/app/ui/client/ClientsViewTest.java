/*
 * Tests that the client list's filters reach the ClientStore. The store is backed by a Xodus
 * entity store in a temporary folder, and its other collaborators are null. Three rows are
 * applied, ClientListProvider is wrapped in a configurable filter provider, and the ids each
 * filter lets through are read in ascending id order.
 */
package app.ui.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.client.ClientListProvider;
import app.client.ClientStore;
import app.client.TopicSubscription;

import com.vaadin.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.data.provider.Query;
import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.shared.data.sort.SortDirection;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStores;

import org.junit.jupiter.api.Test;

/**
 * The client list's filters reach the client store, with the rows the nodes report.
 */
class ClientsViewTest {

    @Test
    void client_list_filters_by_id_prefix_and_connection_status() throws Exception {
        final PersistentEntityStore store = PersistentEntityStores.newInstance(Files.createTempDirectory("clients").toFile());
        try {
            final ClientStore clientStore = new ClientStore(null, null, null, null, null);
            // The entity store is set directly into the store's reference instead of being opened
            // by the ClientStore; the finally block closes it.
            clientStore.getStoreReference().set(store);
            // The third argument is true for sensor-2 and pump-1. The assertions below show the
            // "Yes" filter keeps rows with true and "No" keeps rows with false.
            clientStore.applyClientUpdates(Set.of(
                    new TopicSubscription("sensor-2", "a", true),
                    new TopicSubscription("sensor-1", "", false),
                    new TopicSubscription("pump-1", "b", true)));

            final ConfigurableFilterDataProvider<TopicSubscription, Void, Map<String, Object>> rows =
                    new ClientListProvider(clientStore).withConfigurableFilter();

            // The prefix "sensor" drops pump-1, and ANY keeps both connection states.
            rows.setFilter(ClientsView.filter("sensor", ClientsView.ANY));
            assertEquals(List.of("sensor-1", "sensor-2"), ids(rows));

            rows.setFilter(ClientsView.filter("sensor", "Yes"));
            assertEquals(List.of("sensor-2"), ids(rows));

            // An empty prefix matches every id, so only the "No" filter decides, leaving sensor-1.
            rows.setFilter(ClientsView.filter("", "No"));
            assertEquals(List.of("sensor-1"), ids(rows));
        } finally {
            store.close();
        }
    }

    private static List<String> ids(final ConfigurableFilterDataProvider<TopicSubscription, Void, Map<String, Object>> rows) {
        // Reads up to 50 rows at offset 0, sorted by CLIENT_ID ascending. The filtered size must
        // equal the number of rows fetched, so size and fetch apply the same filter. The query is
        // fetched a second time because a stream can be read only once.
        final Query<TopicSubscription, Void> query = new Query<>(0, 50,
                List.of(new QuerySortOrder(ClientsView.CLIENT_ID, SortDirection.ASCENDING)), null, null);
        assertEquals(rows.size(new Query<>()), (int) rows.fetch(query).count());
        return rows.fetch(query).map(TopicSubscription::getClientId).collect(Collectors.toList());
    }
}
