/*
 * Checks how ClientScope gives each key one owner node and a set of replica nodes, and how
 * ownership changes when nodes close and open. Keys are generated in loops of 100 or 300, so each
 * property is checked over many keys, not one.
 */
package scope;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientScopeTest {

    @Test
    void lone_node_owns_every_key_and_has_no_replicas() {
        final ClientScope scope = new ClientScope(ImmutableList.of("a"));
        for (int i = 0; i < 100; i++) {
            assertEquals("a", scope.getOwner("key" + i));
            // A lone node has no other node to replicate to, even when two replicas are asked for.
            assertTrue(scope.getReplicas("key" + i, 2).isEmpty());
        }
        scope.close("a");
        // Once the only node is closed, no node owns the key and getOwner returns null.
        assertNull(scope.getOwner("key"));
    }

    @Test
    void replicas_follow_the_owner_and_exclude_it() {
        final ClientScope scope = new ClientScope(ImmutableList.of("a", "b", "c"));
        final Map<String, Integer> owned = new HashMap<>();
        for (int i = 0; i < 300; i++) {
            final String key = "client-" + i;
            final String owner = scope.getOwner(key);
            final ImmutableSet<String> replicas = scope.getReplicas(key, 1);
            assertEquals(1, replicas.size());
            assertFalse(replicas.contains(owner));
            // Asking for 5 replicas among three nodes yields 2: every node except the owner.
            assertEquals(2, scope.getReplicas(key, 5).size());
            owned.merge(owner, 1, Integer::sum);
        }
        // Over 300 keys, each of the three nodes must own at least one.
        assertEquals(3, owned.size(), "every node owns some keys");
    }

    @Test
    void a_leaving_node_moves_only_its_own_keys() {
        final ClientScope scope = new ClientScope(ImmutableList.of("a", "b", "c"));
        final Map<String, String> before = new HashMap<>();
        for (int i = 0; i < 300; i++) {
            before.put("client-" + i, scope.getOwner("client-" + i));
        }
        scope.close("c");
        // Closing c gives new owners only to the keys c held, and none of them goes back to c.
        // Every other key keeps its owner.
        before.forEach((key, owner) -> {
            if (!owner.equals("c")) {
                assertEquals(owner, scope.getOwner(key));
            } else {
                assertFalse(scope.getOwner(key).equals("c"));
            }
        });
        scope.open("c");
        // Opening c again gives every key its owner from before c left.
        before.forEach((key, owner) -> assertEquals(owner, scope.getOwner(key)));
    }
}
