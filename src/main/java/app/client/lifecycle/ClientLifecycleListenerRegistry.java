package app.client.lifecycle;

import annotations.NotNull3;

import classloader.ExtensionClassLoader;

import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import java.util.Map;

/**
 * The client lifecycle listener providers of the extensions, one per extension id.
 */
public interface ClientLifecycleListenerRegistry {

    void register(@NotNull3 ClientLifecycleEventListenerProvider provider);

    void unregister(@NotNull3 ExtensionClassLoader classLoader, @NotNull3 String extensionId);

    @NotNull3 Map<@NotNull3 String, @NotNull3 ClientLifecycleEventListenerProvider> getProviders();
}
