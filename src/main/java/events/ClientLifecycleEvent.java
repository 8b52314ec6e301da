package events;

import annotations.NotNull;

import classloader.ExtensionClassLoader;

/**
 * Events about client lifecycle listeners, fired as user events into the pipelines of the
 * connected clients.
 */
public final class ClientLifecycleEvent {

    private ClientLifecycleEvent() {
    }

    /**
     * The lifecycle listener provider of an extension was removed; the pipelines drop the listeners
     * it made.
     */
    public static class ProviderRemovedEvent {

        private final @NotNull ExtensionClassLoader classLoader;
        private final @NotNull String extensionId;

        public ProviderRemovedEvent(final @NotNull ExtensionClassLoader classLoader, final @NotNull String extensionId) {
            this.classLoader = classLoader;
            this.extensionId = extensionId;
        }

        public @NotNull ExtensionClassLoader getClassLoader() {
            return classLoader;
        }

        public @NotNull String getExtensionId() {
            return extensionId;
        }
    }
}
