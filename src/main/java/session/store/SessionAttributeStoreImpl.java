/*
 * Exposes per-client session attributes as asynchronous operations over a ClientAttributeService
 * backend. Each public method first validates its arguments with Preconditions, which throw
 * synchronously. It then returns an already failed future if AvailabilityService reports
 * unavailability, and only then calls the backend. Backend ListenableFutures are adapted to
 * CompletableFutures through FutureConverter, with callbacks and transforms run on the injected
 * CallbackExecutor, and stored byte arrays come back wrapped in read-only ByteBuffers.
 */
package session.store;

import annotations.NotNull;

import extensions.FutureConverter;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.services.session.SessionAttributeStore;

import availability.AvailabilityService;

import clientsession.ClientAttributeService;

import callback.CallbackExecutor;

import util.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class SessionAttributeStoreImpl implements SessionAttributeStore {

    /**
     * Upper bound on the value's byte count: 5 * 1024 * 1024 = 5,242,880, so a value of exactly
     * that size is accepted and one byte more is rejected.
     */
    private static final long MAX_VALUE_LENGTH = 5 * 1024 * 1024; //5MB
    /**
     * Compared against String.length(), which counts UTF-16 code units, so a key of 65535 units
     * passes and 65536 throws IllegalArgumentException.
     */
    private static final long MAX_KEY_LENGTH = 65535; //65535 characters

    @NotNull
    private final ClientAttributeService store;

    @NotNull
    private final CallbackExecutor executor;

    @NotNull
    private final AvailabilityService availability;

    @Inject
    SessionAttributeStoreImpl(@NotNull final ClientAttributeService store, @NotNull final CallbackExecutor executor, @NotNull final AvailabilityService availability) {
        this.store = store;
        this.executor = executor;
        this.availability = availability;
    }

    @Override

    public @NotNull CompletableFuture<Void> put(@NotNull final String clientId, @NotNull final String key, @NotNull final ByteBuffer value) {
        Preconditions.checkNotNull(clientId, "clientId must not be null");
        Preconditions.checkNotNull(key, "key must not be null");
        Preconditions.checkNotNull(value, "value must not be null");
        // Argument checks run before the availability check, so bad input throws at once even
        // while the service is unavailable.
        Preconditions.checkArgument(key.length() <= MAX_KEY_LENGTH, "Key length must not exceed '" + MAX_KEY_LENGTH + "' characters, but has '" + key.length() + "' characters");
        // The buffer becomes a byte array first so its size can be checked against
        // MAX_VALUE_LENGTH before anything reaches the backend.
        final byte[] valueAsBytes = ByteUtils.toBytes(Optional.of(value));
        Preconditions.checkNotNull(valueAsBytes, "valueAsBytes must not be null");
        Preconditions.checkArgument(valueAsBytes.length <= MAX_VALUE_LENGTH, "Value length must not exceed '" + MAX_VALUE_LENGTH + "' bytes, but has '" + valueAsBytes.length + "' bytes");

        // Unavailability is reported through the returned future rather than thrown, and the
        // backend is not called.
        if (availability.isUnavailable()) {
            return CompletableFuture.failedFuture(AvailabilityService.UNAVAILABLE);
        }

        final ListenableFuture<Boolean> future = store.setAttribute(clientId, key, valueAsBytes);

        // The backend reports success as a Boolean, so the callback below turns it into a Void
        // outcome before conversion.
        final SettableFuture<Void> result = SettableFuture.create();
        Futures.addCallback(future, new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final Boolean result0) {
                // A null or false result means the write was not done and becomes a
                // RuntimeException naming the client and key.
                if (result0 == null || !result0) {
                    result.setException(new RuntimeException("failed to put session attribute for client " + clientId + " with key " + key));
                    return;
                }
                result.set(null);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                result.setException(throwable);
            }
        }, executor);

        return FutureConverter.toCompletableFuture(result, executor);
    }

    @Override

    public @NotNull CompletableFuture<Optional<ByteBuffer>> get(@NotNull final String clientId, @NotNull final String key) {
        Preconditions.checkNotNull(clientId, "clientId must not be null");
        Preconditions.checkNotNull(key, "key must not be null");

        if (availability.isUnavailable()) {
            return CompletableFuture.failedFuture(AvailabilityService.UNAVAILABLE);
        }

        // A null array means the key has no value and maps to Optional.empty(); otherwise the
        // array is wrapped in a read-only view, so callers cannot write into it through the
        // buffer.
        return FutureConverter.transformToCompletableFuture(store.getAttribute(clientId, key), bytes -> {
            if (bytes == null) {
                return Optional.empty();
            } else {
                return Optional.of(ByteBuffer.wrap(bytes).asReadOnlyBuffer());
            }
        }, false, executor);
    }

    @Override

    public @NotNull CompletableFuture<Optional<ByteBuffer>> remove(@NotNull final String clientId, @NotNull final String key) {
        Preconditions.checkNotNull(clientId, "clientId must not be null");
        Preconditions.checkNotNull(key, "key must not be null");

        if (availability.isUnavailable()) {
            return CompletableFuture.failedFuture(AvailabilityService.UNAVAILABLE);
        }

        // Returns the removed value the same way get does: empty when the backend yields null,
        // otherwise a read-only buffer.
        return FutureConverter.transformToCompletableFuture(store.removeAttribute(clientId, key), bytes -> {
            if (bytes == null) {
                return Optional.empty();
            } else {
                return Optional.of(ByteBuffer.wrap(bytes).asReadOnlyBuffer());
            }
        }, false, executor);
    }

    @Override

    public @NotNull CompletableFuture<Map<String, ByteBuffer>> getAll(@NotNull final String clientId) {
        Preconditions.checkNotNull(clientId, "clientId must not be null");

        if (availability.isUnavailable()) {
            return CompletableFuture.failedFuture(AvailabilityService.UNAVAILABLE);
        }

        // A null map from the backend yields an empty immutable map; otherwise each array is
        // wrapped read-only, with the transform run on the executor.
        return FutureConverter.toCompletableFuture(Futures.transform(store.getAttributes(clientId), map -> {
            if (map == null) {
                return ImmutableMap.of();
            } else {
                final ImmutableMap.Builder<String, ByteBuffer> builder = new ImmutableMap.Builder<>();

                for (final Map.Entry<String, byte[]> entry : map.entrySet()) {
                    builder.put(entry.getKey(), ByteBuffer.wrap(entry.getValue()).asReadOnlyBuffer());
                }

                return builder.build();
            }
        }, executor), executor);
    }

    @Override

    public @NotNull CompletableFuture<Void> clear(@NotNull final String clientId) {
        Preconditions.checkNotNull(clientId, "clientId must not be null");

        if (availability.isUnavailable()) {
            return CompletableFuture.failedFuture(AvailabilityService.UNAVAILABLE);
        }

        // The backend's future is converted unchanged, so its completion or failure reaches the
        // caller directly.
        return FutureConverter.toCompletableFuture(store.clearAttributes(clientId), executor);
    }
}
