/*
 * Checks that SessionAttributeStoreImpl.put throws IllegalArgumentException at call time for a key
 * or value one unit past its limit, before the availability check is consulted. It also checks
 * that a put exactly at both limits gets past those checks and fails later, through its returned
 * future. The store gets an availability service that always reports unavailable and an attribute
 * service whose every method throws AssertionError, so a put that reached the attribute service
 * would fail differently.
 */
package session.store;

import availability.AvailabilityService;
import clientsession.ClientAttributeService;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import app.keyindex.Payload;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SessionAttributeStoreImplTest {

    /** Never reached: the calls below stop at the limits or at the availability check. */
    private final ClientAttributeService unreachable = new ClientAttributeService() {
        public ListenableFuture<Boolean> setAttribute(String c, String n, byte[] v) { throw new AssertionError(); }
        public ListenableFuture<Payload> setAttributeWithExpiry(String c, String n, byte[] v, long t, boolean r) { throw new AssertionError(); }
        public ListenableFuture<byte[]> getAttribute(String c, String n) { throw new AssertionError(); }
        public ListenableFuture<ImmutableMap<String, byte[]>> getAttributes(String c) { throw new AssertionError(); }
        public ListenableFuture<byte[]> removeAttribute(String c, String n) { throw new AssertionError(); }
        public ListenableFuture<Void> clearAttributes(String c) { throw new AssertionError(); }
    };

    /**
     * Reporting unavailable makes a put within the limits end with AvailabilityService.UNAVAILABLE
     * rather than go on to the attribute service.
     */
    private final SessionAttributeStoreImpl store = new SessionAttributeStoreImpl(unreachable, null, new AvailabilityService() {
        @Override
        public boolean isUnavailable() {
            return true;
        }
    });

    @Test
    void key_and_value_limits_are_checked_before_the_node_unavailable_error() {
        // A key of 65535 characters passes and one more character is refused; likewise a value of
        // 5 * 1024 * 1024 = 5,242,880 bytes passes and 5,242,881 is refused.
        final String longestKey = Strings.repeat("k", 65535);
        final ByteBuffer largestValue = ByteBuffer.allocate(5 * 1024 * 1024);

        assertThrows(IllegalArgumentException.class, () -> store.put("c", longestKey + "k", ByteBuffer.wrap(new byte[1])));
        assertThrows(IllegalArgumentException.class, () -> store.put("c", "k", ByteBuffer.allocate(5 * 1024 * 1024 + 1)));

        final CompletableFuture<Void> atLimits = store.put("c", longestKey, largestValue);
        // The at-limits put returns a future instead of throwing, so the unavailable error shows
        // up as the cause of the ExecutionException from get.
        final ExecutionException failure = assertThrows(ExecutionException.class, atLimits::get);
        assertSame(AvailabilityService.UNAVAILABLE, failure.getCause());
    }
}
