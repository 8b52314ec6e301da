/*
 * Stand-in for the extension SDK's interface of the same name (the SDK is the maker's published
 * artifact and is not used): only what this project's code calls.
 */
package com.hivemq.extension.sdk.api.services.session;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Attributes that extensions keep per client session, as key and bytes.
 */
public interface SessionAttributeStore {

    @NotNull CompletableFuture<Void> put(@NotNull String clientId, @NotNull String key, @NotNull ByteBuffer value);

    @NotNull CompletableFuture<Optional<ByteBuffer>> get(@NotNull String clientId, @NotNull String key);

    @NotNull CompletableFuture<Optional<ByteBuffer>> remove(@NotNull String clientId, @NotNull String key);

    @NotNull CompletableFuture<Map<String, ByteBuffer>> getAll(@NotNull String clientId);

    @NotNull CompletableFuture<Void> clear(@NotNull String clientId);
}
