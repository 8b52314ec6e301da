package app.client.lifecycle;

import annotations.NotNull;

import classloader.ExtensionClassLoader;

import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import java.util.Map;

/**
 * The client lifecycle listener providers of the extensions, one per extension id.
 */
public interface ClientLifecycleListenerRegistry {

    void register(@NotNull ClientLifecycleEventListenerProvider provider);

    void unregister(@NotNull ExtensionClassLoader classLoader, @NotNull String extensionId);

    @NotNull Map<@NotNull String, @NotNull ClientLifecycleEventListenerProvider> getProviders();
}
