/*
 * Asynchronous contract for reading, writing and removing named byte-array attributes of a client;
 * every method returns a Guava ListenableFuture instead of blocking.
 */
package clientsession;

import annotations.NotNull;
import annotations.Nullable;
import app.keyindex.Payload;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

public interface ClientAttributeService {

    @NotNull
    ListenableFuture<Boolean> setAttribute(@NotNull String clientId, @NotNull String attributeName, @NotNull byte[] attributeValue);

    /**
     * Also takes a ttl and a flag for resetting the expiry of an existing entry, and completes
     * with a Payload rather than a success flag.
     */
    @NotNull
    ListenableFuture<Payload> setAttributeWithExpiry(@NotNull String clientId, @NotNull String attributeName, @NotNull byte[] attributeValue, long ttl, boolean resetExpiryForExisting);

    @NotNull
    ListenableFuture<byte[]> getAttribute(@NotNull String clientId, @NotNull String attributeName);

    @NotNull
    ListenableFuture<ImmutableMap<String, byte[]>> getAttributes(@NotNull String clientId);

    // a null attribute name removes all attributes of the client
    @NotNull
    ListenableFuture<byte[]> removeAttribute(@NotNull String clientId, @Nullable String attributeName);

    @NotNull
    ListenableFuture<Void> clearAttributes(@NotNull String clientId);
}
