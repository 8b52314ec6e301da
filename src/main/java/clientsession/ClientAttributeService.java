package clientsession;

import annotations.NotNull3;
import annotations.Nullable3;
import app.keyindex.Payload;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Asynchronous per-client attribute operations. Every method returns a future immediately, and
 * results or failures arrive through that future rather than by blocking.
 */
public interface ClientAttributeService {

    @NotNull3
    ListenableFuture<Boolean> setAttribute(@NotNull3 String clientId, @NotNull3 String attributeName, @NotNull3 byte[] attributeValue);

    @NotNull3
    ListenableFuture<Payload> setAttributeWithExpiry(@NotNull3 String clientId, @NotNull3 String attributeName, @NotNull3 byte[] attributeValue, long ttl, boolean resetExpiryForExisting);

    @NotNull3
    ListenableFuture<byte[]> getAttribute(@NotNull3 String clientId, @NotNull3 String attributeName);

    @NotNull3
    ListenableFuture<ImmutableMap<String, byte[]>> getAttributes(@NotNull3 String clientId);

    // a null attribute name removes all attributes of the client
    @NotNull3
    ListenableFuture<byte[]> removeAttribute(@NotNull3 String clientId, @Nullable3 String attributeName);

    @NotNull3
    ListenableFuture<Void> clearAttributes(@NotNull3 String clientId);
}
