/*
 * Fills a temporary entity store with four Client entities and hands it to a ClientStore built
 * with null dependencies. It then checks one page of the sorted list and the counts under prefix
 * and connection-status filters.
 */
package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStores;

import org.junit.jupiter.api.Test;

import com.vaadin.shared.data.sort.SortDirection;

/**
 * The control center's client list: prefix filter, "Connection Status" filter, sort and paging.
 */
class ClientStoreQueryTest {

    @Test
    void pages_sorts_and_filters_clients() throws Exception {
        final PersistentEntityStore store = PersistentEntityStores.newInstance(Files.createTempDirectory("clients").toFile());
        try {
            store.executeInTransaction(tx -> {
                for (final String id : new String[]{"ab3", "ab1", "ab2", "xy"}) {
                    final Entity client = tx.newEntity("Client");
                    client.setProperty("Client ID", id);
                    client.setProperty("Topic", "t");
                    // Every client but ab2 is connected, so three of the four are.
                    client.setProperty("Connection Status", !id.equals("ab2"));
                }
            });
            final ClientStore clientStore = new ClientStore(null, null, null, null, null);
            clientStore.getStoreReference().set(store);

            // Sorted ascending by Client ID, the order is ab1, ab2, ab3, xy; starting at 1 and
            // taking 2 rows gives ab2 and ab3.
            final List<TopicSubscription> page = clientStore.queryClients(1, 2, "Client ID", SortDirection.ASCENDING, Map.of());
            assertEquals(List.of("ab2", "ab3"), page.stream().map(TopicSubscription::getClientId).collect(Collectors.toList()));

            // The prefix ab matches ab1, ab2 and ab3; adding Yes drops the disconnected ab2 and
            // leaves two.
            assertEquals(3, clientStore.countClients(Map.of("Client ID", "ab")));
            assertEquals(2, clientStore.countClients(Map.of("Client ID", "ab", "Connection Status", "Yes")));
            // No matches only ab2, while Any applies no status filter and counts all four.
            assertEquals(1, clientStore.countClients(Map.of("Connection Status", "No")));
            assertEquals(4, clientStore.countClients(Map.of("Connection Status", "Any")));
        } finally {
            // Closes the store even when an assertion fails.
            store.close();
        }
    }
}
